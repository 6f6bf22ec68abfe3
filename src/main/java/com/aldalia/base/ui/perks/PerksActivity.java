/*
 * Shows the standard perks as a list, labels each row with the name of its partner, and opens a
 * detail screen for a tapped perk. Loading starts from onCreateOptionsMenu rather than onCreate,
 * once the menu exists, because loadData disables the refresh item held in menu. loadData then
 * runs two independent background tasks, one for the perks JSON and one for the partner list.
 * Whichever task finishes first redraws the list, so rows may show "?" as partner until the
 * partner list arrives. The side menu is handled by MenuController, which receives the activity's
 * post-create, configuration, back and option events.
 */
package com.aldalia.base.ui.perks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.MenuController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerksActivity extends AppCompatActivity
{
    /**
     * Set in onCreateOptionsMenu and null before that, which is why loading waits until then.
     */
    private Menu menu;
    private MenuController menuController;
    private Toolbar toolbar;

    private ListAdapter adapter;
    /**
     * Raw perks array; null until the first successful load, and left as it is when a later load
     * fails.
     */
    private JSONArray data;

    /**
     * Used only to look up the partner name for each perk row by reference.
     */
    private List<Partner> partner = new ArrayList<Partner>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perks);

        // Marks the perks view as opened, here and again after each perks load completes.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.Vorteile);

        toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Standardvorteile");
        setSupportActionBar(toolbar);

        menuController = new MenuController(PerksActivity.this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menuController.openMenu();
            }
        });
        toolbar.setNavigationIcon(menuController.getNavigationIcon(PerksActivity.this));

        ListView listView = findViewById(R.id.perks_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // MenuController gets the back press first; only when it returns false does the activity
        // handle back in the normal way.
        if (!menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_perks, menu);

        this.menu = menu;
        Utilities.enableRefreshMenuItem(PerksActivity.this, menu);

        // true allows outdated data on first display; the refresh action passes false.
        loadData(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu controller gets the first chance at every item before the refresh action is
        // checked.
        if (menuController.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();
        if (id == R.id.action_refresh)
        {
            loadData(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadData(boolean acceptOutdatedPartnerData)
    {
        // The refresh item stays disabled until the perks task finishes; the partner task does not
        // enable it again.
        Utilities.disableRefreshMenuItem(menu);

        // Both tasks receive the same flag and run independently, so the order in which they
        // complete is not fixed.
        PerkNetworkOperation operation = new PerkNetworkOperation();
        operation.context = this;
        operation.execute(acceptOutdatedPartnerData);

        PartnerNetworkOperation partnerOperation = new PartnerNetworkOperation();
        partnerOperation.context = this;
        partnerOperation.execute(acceptOutdatedPartnerData);
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater=null;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Zero rows until perks data has loaded.
         */
        public int getCount() { return (data != null) ? data.length() : 0; }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.perks_row, null);

            if (position % 2 == 0)
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            else
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_odd));

            TextView titleText = vi.findViewById(R.id.perks_row_text_title);
            TextView descriptionText = vi.findViewById(R.id.perks_row_text_description);
            TextView datum = vi.findViewById(R.id.perks_row_text_date);
            TextView partnerText = vi.findViewById(R.id.perks_row_text_partner);
            // Reset to "?" on every bind, so a recycled row never keeps the previous perk's
            // partner name.
            partnerText.setText("?");

            try
            {
                JSONObject item = data.getJSONObject(position);
                titleText.setText(item.getString("Titel"));
                descriptionText.setText(item.getString("Beschreibung"));
                datum.setText(Utilities.dateString(item));

                // -1 stands in when the perk has no AkzeptanzstelleRef. The name is shown only
                // when getPartnerForRef finds a partner in the list loaded so far.
                Partner matchingPartner = Utilities.getPartnerForRef(item.optInt("AkzeptanzstelleRef", -1), partner);
                if (matchingPartner != null)
                    partnerText.setText(matchingPartner.name);
            }
            catch (JSONException e)
            {
                // On a missing field, texts set before the failure stay, and the rest keep
                // whatever the recycled row held.
                e.printStackTrace();
            }
            return vi;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent myIntent = new Intent(PerksActivity.this, PerksDetailActivity.class);

            // Reads the same fields with the same -1 default as the row. On a JSONException the
            // activity is still started, with whatever extras were added before the failure.
            try {
                JSONObject item = data.getJSONObject(position);

                myIntent.putExtra("Titel", item.getString("Titel"));
                myIntent.putExtra("Beschreibung", item.getString("Beschreibung"));
                myIntent.putExtra("Datum", Utilities.dateString(item));
                myIntent.putExtra("AkzeptanzstelleRef", item.optInt("AkzeptanzstelleRef", -1));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            PerksActivity.this.startActivity(myIntent);
        }
    }

    private class PerkNetworkOperation extends AsyncTask<Boolean, Void, JSONArray>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params)
        {
            try {
                // The flag is handed to StorageManager.getPerks; an ErrorException is stored and
                // null returned to mark failure.
                return StorageManager.getPerks(context, params[0]);
            }
            catch(AdvancedNetworkManager.ErrorException e)
            {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray data)
        {
            super.onPostExecute(data);

            // On failure the previous data stays, so a failed refresh keeps showing the old list.
            if (data == null)
            {
                String errorString = "Ein unbekannter Fehler ist aufgetreten";
                if (exception != null)
                    errorString = exception.errorMessage;

                if (!PerksActivity.this.isFinishing())
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PerksActivity.this)
                            .setTitle("Fehler")
                            .setMessage(errorString)
                            .setPositiveButton("Schließen", null);
                    alert.show();
                }
            }
            else
                PerksActivity.this.data = data;

            // Runs after success and after failure, so this task never leaves the refresh item
            // disabled.
            Utilities.enableRefreshMenuItem(context, menu);
            adapter.notifyDataSetChanged();
            // Rebuilds the menu and the navigation icon after loading, using context, which is
            // this activity.
            menuController.refreshMenu();
            toolbar.setNavigationIcon(menuController.getNavigationIcon(context));

            StorageManager.setTimestampViewOpened(context, AdvancedNetworkManager.Action.Vorteile);
        }
    }

    private class PartnerNetworkOperation extends AsyncTask<Boolean, Void, List<Partner>>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected List<Partner> doInBackground(Boolean... params)
        {
            try {
                // Same pattern as the perks task, but its completion leaves the refresh item
                // alone.
                return StorageManager.getPartner(context, params[0]);
            }
            catch(AdvancedNetworkManager.ErrorException e)
            {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Partner> partner)
        {
            super.onPostExecute(partner);

            if (partner == null)
            {
                String errorString = "Ein unbekannter Fehler ist aufgetreten";
                if (exception != null)
                    errorString = exception.errorMessage;

                if (!PerksActivity.this.isFinishing())
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PerksActivity.this)
                            .setTitle("Fehler")
                            .setMessage(errorString)
                            .setPositiveButton("Schließen", null);
                    alert.show();
                }
            }
            else
                PerksActivity.this.partner = partner;

            // Redraws the rows so partner names replace "?" once the list arrives.
            adapter.notifyDataSetChanged();
            menuController.refreshMenu();
            toolbar.setNavigationIcon(menuController.getNavigationIcon(context));
        }
    }
}
