/*
 * Displays the stored campaign list, each row with title, text, date and partner name, and opens a
 * detail screen on tap. Loading starts in onCreateOptionsMenu because loadData needs the menu to
 * disable the refresh item. loadData then launches one AsyncTask for campaigns and one for
 * partners. Each task's onPostExecute writes into this activity's fields and notifies the shared
 * adapter. After a campaign load the drawer and toolbar icon are rebuilt from StorageManager's
 * unread state and the Angebote view timestamp is stored again.
 */
package com.aldalia.base.ui.campaigns;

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

/**
 * Shows the campaigns list. Campaigns and partners load in two independent tasks, and each row
 * names its partner once both have arrived.
 */
public class CampaignsActivity extends AppCompatActivity
{
    /**
     * Set in onCreateOptionsMenu; loadData and the campaign task use it to toggle the refresh
     * item.
     */
    private Menu menu;
    private MenuController menuController;
    private Toolbar toolbar;

    private ListAdapter adapter;
    /**
     * Null until the first campaign load succeeds; until then the adapter reports zero rows.
     */
    private JSONArray data;
    /**
     * Starts empty so rows can be drawn before partners arrive. Each successful partner load
     * replaces it rather than merging.
     */
    private List<Partner> partner = new ArrayList<Partner>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns);

        // Marks the campaign feed as viewed as soon as the screen opens.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.Angebote);

        toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Angebote");
        setSupportActionBar(toolbar);

        menuController = new MenuController(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menuController.openMenu();
            }
        });
        // First icon from the current unread state; the campaign task sets it again after loading.
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        ListView listView = findViewById(R.id.campaigns_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // The same adapter handles row clicks, reading from the same data array.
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
        if (!menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_campaigns, menu);
        this.menu = menu;
        Utilities.enableRefreshMenuItem(this, menu);
        // Passes true here, while the refresh item passes false. The flag reaches StorageManager
        // unchanged through both tasks.
        loadData(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer controller sees the toolbar home item before the refresh check.
        if (menuController.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == R.id.action_refresh)
        {
            loadData(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadData(boolean useCache)
    {
        // Re-enabled only by the campaign task; the partner task never touches the refresh item.
        Utilities.disableRefreshMenuItem(menu);

        CampaignNetworkOperation operation = new CampaignNetworkOperation();
        operation.context = this;
        // The Boolean arrives in doInBackground as params[0].
        operation.execute(useCache);

        PartnerNetworkOperation partnerOperation = new PartnerNetworkOperation();
        partnerOperation.context = this;
        // Runs independently of the campaign task and either may finish first. Each notify redraws
        // the rows with whatever the other has delivered so far.
        partnerOperation.execute(useCache);
    }

    private void showError(AdvancedNetworkManager.ErrorException exception)
    {
        // A null exception means the task failed without an ErrorException, so a generic message
        // is shown.
        String errorString = (exception != null) ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
        // No dialog is shown once the activity is finishing.
        if (!isFinishing())
        {
            new AlertDialog.Builder(this)
                    .setTitle("Fehler")
                    .setMessage(errorString)
                    .setPositiveButton("Schließen", null)
                    .show();
        }
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The row count follows the campaigns array only; partners only fill in names.
         */
        public int getCount() { return (data != null) ? data.length() : 0; }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.campaigns_row, null);

            // Alternating backgrounds: positions 0, 2, 4 use list_background_even, the others
            // list_background_odd.
            if (position % 2 == 0)
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            else
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_odd));

            TextView title = vi.findViewById(R.id.campaigns_row_text_title);
            TextView description = vi.findViewById(R.id.campaigns_row_text_description);
            TextView date = vi.findViewById(R.id.campaigns_row_text_date);
            TextView partnerText = vi.findViewById(R.id.campaigns_row_text_partner);
            // Reset first so a recycled row never keeps another campaign's partner. It stays "?"
            // while partners are missing or when none matches the ref.
            partnerText.setText("?");

            try
            {
                JSONObject item = data.getJSONObject(position);
                title.setText(item.getString("Titel"));
                description.setText(item.getString("Text"));
                date.setText(Utilities.dateString(item));

                // A missing AkzeptanzstelleRef becomes -1 before the lookup in the partner list
                // current at draw time.
                Partner matchingPartner = Utilities.getPartnerForRef(item.optInt("AkzeptanzstelleRef", -1), partner);
                if (matchingPartner != null)
                    partnerText.setText(matchingPartner.name);
            }
            catch (JSONException e)
            {
                // A missing key still returns the row; fields set before the failing lookup keep
                // their new text.
                e.printStackTrace();
            }
            return vi;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The detail screen gets plain extras; only the partner ref is sent, not the partner
            // name.
            Intent intent = new Intent(CampaignsActivity.this, CampaignsDetailActivity.class);
            try
            {
                JSONObject item = data.getJSONObject(position);
                intent.putExtra("Titel", item.getString("Titel"));
                intent.putExtra("Text", item.getString("Text"));
                intent.putExtra("Datum", Utilities.dateString(item));
                intent.putExtra("AkzeptanzstelleRef", item.optInt("AkzeptanzstelleRef", -1));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Starts even when reading the item failed, with whichever extras were already put.
            startActivity(intent);
        }
    }

    private class CampaignNetworkOperation extends AsyncTask<Boolean, Void, JSONArray>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params)
        {
            try {
                return StorageManager.getCampaigns(context, params[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e)
            {
                // Kept for onPostExecute, which runs on the UI thread; the null return below marks
                // the failure.
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray data)
        {
            super.onPostExecute(data);
            // On failure the previous list stays in place and an error dialog is shown.
            if (data == null)
                showError(exception);
            else
                CampaignsActivity.this.data = data;

            // The refresh item is re-enabled whether the load succeeded or failed.
            Utilities.enableRefreshMenuItem(context, menu);
            adapter.notifyDataSetChanged();
            menuController.refreshMenu();
            toolbar.setNavigationIcon(menuController.getNavigationIcon(context));

            // Stored after refreshMenu above, so the menu just built reflects the unread state
            // before this stamp.
            StorageManager.setTimestampViewOpened(context, AdvancedNetworkManager.Action.Angebote);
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
                return StorageManager.getPartner(context, params[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e)
            {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Partner> partner)
        {
            super.onPostExecute(partner);
            // A partner failure shows its own dialog and keeps the previous partner list.
            if (partner == null)
                showError(exception);
            else
                CampaignsActivity.this.partner = partner;

            // Redraws the rows so their "?" is replaced by partner names.
            adapter.notifyDataSetChanged();
        }
    }
}
