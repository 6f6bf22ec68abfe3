/*
 * Shows a scrollable list of news entries loaded on a background task through StorageManager, with
 * a side menu run by MenuController. onCreate builds the toolbar, the menu controller and a list
 * whose adapter also handles row clicks, but the first load waits for onCreateOptionsMenu, because
 * loading needs the menu to toggle the refresh item. NetworkOperation writes each successful
 * result into the shared data field, and the adapter reads that field for its row count and row
 * text. Tapping a row opens NewsDetailActivity with the entry's title and text.
 */
package com.aldalia.base.ui.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.Utilities;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.MenuController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    /**
     * News objects from the last successful load, read directly by the adapter; null until then.
     * Each entry is read for the keys "Titel", "Teaser" and "Text".
     */
    private JSONArray data;
    private ListAdapter adapter;
    private Toolbar toolbar;
    private MenuController menuController;
    /**
     * Set in onCreateOptionsMenu and passed to Utilities by loadData and onPostExecute to disable
     * and re-enable the refresh item.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Stamps the News view as opened; onPostExecute stamps it again after every load.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.News);

        toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("News");
        setSupportActionBar(toolbar);

        // setup menu controller
        menuController = new MenuController(this);

        // The navigation button opens the menu controller's menu instead of navigating up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuController.openMenu();
            }
        });
        // The icon comes from the menu controller and is fetched again after each load.
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        // setup list view
        ListView listView = findViewById(R.id.news_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // The same adapter instance serves as the row click listener, so clicks read the same data
        // as the rows.
        listView.setOnItemClickListener(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // notify menu controller
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The menu controller gets the back press first; the activity handles it only when the
        // controller reports it unhandled.
        boolean handled = menuController.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    // MARK: - Toolbar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news, menu);
        this.menu = menu;
        Utilities.enableRefreshMenuItem(this, menu);
        // The first load starts here with true, the cache flag; `menu` has just been assigned, so
        // loadData can disable its refresh item.
        loadData(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items the menu controller consumes never reach the refresh check below.
        boolean handled = menuController.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A manual refresh passes false, whereas the first load passes true.
                loadData(false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // MARK: - Data

    private void loadData(boolean loadCached) {
        // The refresh item stays disabled until onPostExecute re-enables it, on success and on
        // failure alike.
        Utilities.disableRefreshMenuItem(menu);

        // A fresh task is built for every load, because an AsyncTask instance can be executed only
        // once.
        NetworkOperation op = new NetworkOperation();
        op.context = this;
        op.execute(loadCached);
    }

    /**
     * Takes the cache flag as params[0] and returns the news array, or null after storing the
     * caught error for the UI thread.
     */
    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {
            try {
                return StorageManager.getNews(context, params[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray news) {
            super.onPostExecute(news);

            // On failure the old data is kept, so the list still shows the previously loaded
            // entries. The dialog shows the exception's message, or a fixed fallback text when no
            // exception was recorded.
            if (news == null) {
                String errorMessage = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                // Skips the dialog while the activity is finishing.
                if (!isFinishing()) {
                    new AlertDialog.Builder(NewsActivity.this).setTitle("Fehler").setMessage(errorMessage).setPositiveButton("Schließen", null).show();
                }
            }
            else {
                data = news;
            }

            // Runs on both paths: re-enables refresh, redraws the rows, refreshes the menu
            // controller and its icon, then stamps the view time.
            Utilities.enableRefreshMenuItem(context, menu);
            adapter.notifyDataSetChanged();
            menuController.refreshMenu();
            toolbar.setNavigationIcon(menuController.getNavigationIcon(context));

            StorageManager.setTimestampViewOpened(context, AdvancedNetworkManager.Action.News);
        }
    }

    // MARK: - List Adapter

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater = null;
        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero rows until data has been loaded once.
            return data != null ? data.length() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = inflater.inflate(R.layout.news_row, null);
            }

            // Rows alternate background colours by index: row 0 gets the even colour, row 1 the
            // odd colour, row 2 the even colour again.
            if (i % 2 == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            }
            else {
                view.setBackgroundColor(getResources().getColor(R.color.list_background_odd));
            }

            TextView textView = view.findViewById(R.id.news_row_text);
            try {
                String title = data.getJSONObject(i).getString("Titel");
                String subtitle = data.getJSONObject(i).getString("Teaser");

                // Title and teaser are joined by a space and only the title is bold. Example:
                // title "Sale" and teaser "today only" give "Sale today only", with characters 0
                // to 4 in bold.
                SpannableString spannableString = new SpannableString(title + " " + subtitle);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
                textView.setText(spannableString);
            }
            catch (JSONException e) {
                // When a key is missing, setText is skipped and the row keeps whatever text its
                // view already had.
                e.printStackTrace();
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long l) {
            // The intent is built before parsing, so a JSONException still starts the detail
            // screen, with only the extras added before the failure.
            Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
            try {
                JSONObject news = data.getJSONObject(row);
                intent.putExtra("Titel", news.getString("Titel"));
                intent.putExtra("Text", news.getString("Text"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }
}
