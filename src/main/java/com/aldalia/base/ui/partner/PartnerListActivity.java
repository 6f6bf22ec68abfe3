/*
 * Fetches partners once in onCreate through a background task that passes true to
 * StorageManager.getPartner. The result is sorted by name, ignoring case, and swapped into the
 * field the adapter reads. Each row shows name, street, and postcode with town. A tap hands the
 * whole Partner object to PartnerDetailActivity. A failed load shows a dialog and leaves the
 * current list as it was.
 */
package com.aldalia.base.ui.partner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists all partners sorted by name; a row opens PartnerDetailActivity.
 */
public class PartnerListActivity extends AppCompatActivity
{
    private ListAdapter adapter;
    /**
     * Starts empty so getCount is 0 before the load; it is replaced by the sorted result.
     */
    private List<Partner> partner = new ArrayList<Partner>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_list);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Händlerliste");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.partner_list_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        // Loaded directly in onCreate; this screen defines no options menu or refresh item.
        operation.execute(true);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() { return partner.size(); }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.partner_list_row, null);

            if (position % 2 == 0)
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            else
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_odd));

            // Positions follow the sorted order, so position 0 is the first name alphabetically.
            Partner item = partner.get(position);
            ((TextView) vi.findViewById(R.id.partner_list_row_text_1)).setText(item.name);
            ((TextView) vi.findViewById(R.id.partner_list_row_text_2)).setText(item.strasse);
            ((TextView) vi.findViewById(R.id.partner_list_row_text_3)).setText(item.plz + " " + item.ort);
            return vi;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent intent = new Intent(PartnerListActivity.this, PartnerDetailActivity.class);
            // The Partner object itself is put as an extra, so putExtra only accepts it as a
            // Serializable or Parcelable.
            intent.putExtra("partner", partner.get(position));
            startActivity(intent);
        }
    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, List<Partner>>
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
                // Kept for onPostExecute; the null return below marks the failure.
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Partner> result)
        {
            super.onPostExecute(result);
            if (result == null)
            {
                String errorString = (exception != null) ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing())
                {
                    new AlertDialog.Builder(PartnerListActivity.this)
                            .setTitle("Fehler")
                            .setMessage(errorString)
                            .setPositiveButton("Schließen", null)
                            .show();
                }
                // Returns early, so the current list is neither sorted nor replaced.
                return;
            }

            // Sorted on the UI thread before assignment. compareToIgnoreCase orders "apfel" before
            // "Birne", for example.
            Collections.sort(result, new Comparator<Partner>() {
                public int compare(Partner one, Partner other)
                {
                    return one.name.compareToIgnoreCase(other.name);
                }
            });
            // The adapter sees the new list only from here on, and the notify below redraws with
            // it.
            partner = result;
            adapter.notifyDataSetChanged();
        }
    }
}
