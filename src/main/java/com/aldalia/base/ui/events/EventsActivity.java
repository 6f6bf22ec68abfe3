/*
 * Displays stored events as rows of a bold title over a date, and passes a tapped event's fields
 * to EventsDetailActivity as intent extras. onCreateOptionsMenu starts a load with true once the
 * refresh item exists, and the refresh item starts one with false. A single NetworkOperation
 * writes its result into data on the UI thread. After every load, successful or not, the refresh
 * item is re-enabled, the list redrawn, the drawer and toolbar icon rebuilt, and the
 * Veranstaltungen view timestamp stored again.
 */
package com.aldalia.base.ui.events;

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

/**
 * Lists the events from StorageManager.getEvents; a row opens EventsDetailActivity.
 */
public class EventsActivity extends AppCompatActivity {

    /**
     * Null until a load succeeds; the adapter counts it as zero rows.
     */
    private JSONArray data;
    private ListAdapter adapter;
    private Toolbar toolbar;
    private MenuController menuController;
    /**
     * Available only after onCreateOptionsMenu, which is why loading starts there.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        // Marks the events feed as viewed as soon as the screen opens.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.Veranstaltungen);

        toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Veranstaltungen");
        setSupportActionBar(toolbar);

        menuController = new MenuController(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuController.openMenu();
            }
        });
        // First icon from the current unread state; the task replaces it after loading.
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        ListView listView = findViewById(R.id.events_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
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
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press; otherwise the activity handles it.
        if (!menuController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_events, menu);
        this.menu = menu;
        Utilities.enableRefreshMenuItem(this, menu);
        // Passes true; the refresh item below passes false.
        loadData(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (menuController.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_refresh) {
            loadData(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData(boolean loadCached) {
        // Re-enabled only in onPostExecute, once this load has finished.
        Utilities.disableRefreshMenuItem(menu);

        NetworkOperation op = new NetworkOperation();
        op.context = this;
        op.execute(loadCached);
    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray> {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {
            try {
                // params[0] is the flag given to execute in loadData.
                return StorageManager.getEvents(context, params[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                // Kept for onPostExecute; the null return marks the failure.
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray events) {
            super.onPostExecute(events);

            if (events == null) {
                // Without an ErrorException a generic message is shown.
                String errorMessage = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(EventsActivity.this).setTitle("Fehler").setMessage(errorMessage).setPositiveButton("Schließen", null).show();
                }
            }
            else {
                // On failure data keeps the previous list, so the rows stay visible.
                data = events;
            }

            Utilities.enableRefreshMenuItem(context, menu);
            adapter.notifyDataSetChanged();
            // Rebuilt before the timestamp below is stored.
            menuController.refreshMenu();
            toolbar.setNavigationIcon(menuController.getNavigationIcon(context));

            StorageManager.setTimestampViewOpened(context, AdvancedNetworkManager.Action.Veranstaltungen);
        }
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;

        public ListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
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
            // Inflated only when no recycled view is given; all content below is rewritten either
            // way.
            if (view == null) {
                view = inflater.inflate(R.layout.events_row, null);
            }

            // Even and odd positions get alternating backgrounds.
            if (i % 2 == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            }
            else {
                view.setBackgroundColor(getResources().getColor(R.color.list_background_odd));
            }

            TextView textView = view.findViewById(R.id.events_row_text);
            try {
                JSONObject event = data.getJSONObject(i);
                String title = event.getString("Titel");
                // Title and date sit on two lines and only the title is bold. For the title
                // "Fest", indices 0 to 4 are bold and the date after the newline stays regular.
                SpannableString spannableString = new SpannableString(title + "\n" + Utilities.dateString(event));
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
                textView.setText(spannableString);
            }
            catch (JSONException e) {
                // If the item lacks Titel, the recycled view keeps its previous text.
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long l) {
            Intent intent = new Intent(EventsActivity.this, EventsDetailActivity.class);
            try {
                JSONObject event = data.getJSONObject(row);
                intent.putExtra("Titel", event.getString("Titel"));
                intent.putExtra("Text", event.getString("Text"));
                // optString yields an empty string when Veranstalter is missing, whereas getString
                // for Titel and Text throws.
                intent.putExtra("Veranstalter", event.optString("Veranstalter"));
                intent.putExtra("Datum", Utilities.dateString(event));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Starts even if reading the event failed, carrying the extras put so far.
            startActivity(intent);
        }
    }
}
