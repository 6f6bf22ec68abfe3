/*
 * Lets the user filter the full partner list by typing, matching each partner's name or branch
 * name, and opens the detail screen for a tapped row. The partner list is loaded once by a
 * background task started in onCreate, so until it arrives the search runs over an empty list.
 * Each text change calls searchFor, which rebuilds searchResults from partner, and the adapter
 * reads only searchResults. Both the typing path and the load path therefore go through searchFor
 * to update the screen, and lastSearchText carries the current query over to the moment the load
 * finishes.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PartnerSearchActivity extends AppCompatActivity
{
    /**
     * Serves as the list's data source and as its click handler, reading searchResults from the
     * activity.
     */
    private ListAdapter adapter;

    /**
     * Full, unfiltered list; empty before loading and replaced as a whole when the background load
     * succeeds.
     */
    private List<Partner> partner = new ArrayList<Partner>();
    /**
     * Filtered and sorted list shown on screen; list positions index directly into it.
     */
    private List<Partner> searchResults = new ArrayList<Partner>();

    /**
     * Already lower-cased query, kept so the filter can be applied again to freshly loaded data.
     */
    private String lastSearchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_search);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Suchen");
        setSupportActionBar(toolbar);

        // Show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        EditText searchText = findViewById(R.id.partner_search_editText);
        searchText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s)
            {
                // Lower-cases the query here, so searchFor and lastSearchText only ever see
                // lower-case text.
                searchFor(s.toString().toLowerCase());
            }
        });

        ListView listView = findViewById(R.id.partner_search_listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        // The flag true is handed unchanged to StorageManager.getPartner in the background.
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(true);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    /**
     * Works on a copy of partner, so removing non-matches never touches the loaded list. An empty
     * query keeps every partner. Otherwise a partner stays if its lower-cased name, or its branch
     * name when present, contains the query: the query "gastro" keeps a partner named "Café Rose"
     * whose branch is "Gastronomie", because the name misses but the branch hits.
     */
    private void searchFor(String searchText)
    {
        lastSearchText = searchText;

        List<Partner> results = new ArrayList<Partner>(partner);
        for (Iterator<Partner> it = results.iterator(); it.hasNext(); )
        {
            Partner item = it.next();

            if (!searchText.equals(""))
            {
                if (!item.name.toLowerCase().contains(searchText))
                {
                    // A null branch name counts as no match, so such a partner can survive only
                    // through its name.
                    if (item.brancheName == null || !item.brancheName.toLowerCase().contains(searchText))
                        it.remove();
                }
            }
        }

        // Compares names ignoring case, so "apfel" sorts before "Birne", although in a plain
        // comparison lower-case letters come after upper-case ones.
        Collections.sort(results, new Comparator<Partner>() {
            public int compare(Partner one, Partner other)
            {
                return one.name.compareToIgnoreCase(other.name);
            }
        });

        // Installed as a new list rather than edited in place, then the adapter is told to redraw.
        searchResults = results;

        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater=null;

        public ListAdapter(Activity activity)
        {
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() { return searchResults.size(); }
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return 0; }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            if (vi == null)
                vi = inflater.inflate(R.layout.partner_list_row, null);

            // Even positions, starting with row 0, get one color and odd positions the other; it
            // is set on every bind because recycled rows keep their previous color.
            if (position % 2 == 0)
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            else
                vi.setBackgroundColor(getResources().getColor(R.color.list_background_odd));

            TextView text1 = vi.findViewById(R.id.partner_list_row_text_1);
            TextView text2 = vi.findViewById(R.id.partner_list_row_text_2);
            TextView text3 = vi.findViewById(R.id.partner_list_row_text_3);

            Partner item = searchResults.get(position);

            text1.setText(item.name);
            text2.setText(item.strasse);
            text3.setText(item.plz + " " + item.ort);

            return vi;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent myIntent = new Intent(PartnerSearchActivity.this, PartnerDetailActivity.class);
            // This putExtra overload compiles only because Partner is Serializable or Parcelable;
            // the detail screen reads it under the key "partner".
            myIntent.putExtra("partner", searchResults.get(position));
            PartnerSearchActivity.this.startActivity(myIntent);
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
                // Runs off the main thread. An ErrorException is kept in the field and null is
                // returned, so onPostExecute can tell failure from success.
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

            // null marks failure. The stored exception's message is shown if there is one,
            // otherwise a generic text.
            if (partner == null)
            {
                String errorString = "Ein unbekannter Fehler ist aufgetreten";
                if (exception != null)
                    errorString = exception.errorMessage;

                // Skips the dialog when the activity is already finishing.
                if (!PartnerSearchActivity.this.isFinishing())
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PartnerSearchActivity.this)
                            .setTitle("Fehler")
                            .setMessage(errorString)
                            .setPositiveButton("Schließen", null);
                    alert.show();
                }
                // Returns early, so the existing partner list and results stay as they were.
                return;
            }

            PartnerSearchActivity.this.partner = partner;
            // Runs the filter again with whatever was typed during loading, so the list matches
            // the search box.
            searchFor(lastSearchText);
            adapter.notifyDataSetChanged();
        }
    }
}
