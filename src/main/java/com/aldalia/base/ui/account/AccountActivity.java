/*
 * Shows the customer's transactions as a list grouped into one section per date, together with the
 * current balance and the time the data was loaded. The first load starts in onCreateOptionsMenu
 * with the cache flag set to true, and the refresh item reloads with it set to false. Each load
 * disables the refresh item and runs NetworkOperation in the background. Its onPostExecute
 * rebuilds the shared data list that ListAdapter reads, updates the labels, re-enables refresh and
 * notifies the adapter. On failure an error dialog appears and the previous data stays in place.
 */
package com.aldalia.base.ui.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.Utilities;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.ListAdapterSections;
import com.aldalia.base.ui.MenuController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"DefaultLocale", "SetTextI18n"})
public class AccountActivity extends AppCompatActivity {

    private MenuController menuController;

    private ListAdapter adapter;
    // Outer list holds one section per date and each inner list holds that section's transaction
    // rows. It is written only in onPostExecute on the main thread, and the adapter reads it
    // directly, so every change must be followed by notifyDataSetChanged.
    private ArrayList<ArrayList<JSONObject>> data = new ArrayList<>();
    private TextView pointsTextView;
    private TextView timestampTextView;

    // Kept so loadData and onPostExecute can toggle the refresh item. It is null until
    // onCreateOptionsMenu runs, which is also where the first load starts.
    private Menu menu;

    //	----------------------------------------
    //	Activity life cycle
    //	----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Records that this view was opened for the CardAndAccount action.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.CardAndAccount);

        // toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("mein Konto");
        setSupportActionBar(toolbar);

        // drawer
        menuController = new MenuController(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuController.openMenu();
            }
        });
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        ListView listView = findViewById(R.id.account_listView);
        adapter = new ListAdapter(this);
        adapter.useSectionHeaders = true;
        listView.setAdapter(adapter);

        pointsTextView = findViewById(R.id.account_text_points);
        timestampTextView = findViewById(R.id.account_text_timestamp);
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
        // The menu controller gets the back press first, and when it reports it as handled the
        // activity stays open.
        if (menuController.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    //	----------------------------------------
    //	options menu
    //	----------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        this.menu = menu;
        Utilities.enableRefreshMenuItem(this, menu);
        // Starting the first load here rather than in onCreate guarantees that menu is already set
        // when loadData disables the refresh item.
        loadData(true); // initial load
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle menu clicks
        if (menuController.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.action_refresh) {
            loadData(false); // refresh
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //	----------------------------------------
    //	load data
    //	----------------------------------------

    private void loadData(boolean useCache) {
        // The refresh item stays disabled until onPostExecute re-enables it, which happens on both
        // success and failure, so the menu cannot start a second load meanwhile.
        Utilities.disableRefreshMenuItem(menu);
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(useCache);
    }

    //	----------------------------------------
    //	list adapter
    //	----------------------------------------

    private class ListAdapter extends ListAdapterSections {

        ListAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getSectionCount() {
            // Counts come straight from data, and the grouping never adds an empty section, so
            // each section has at least one row, which getHeaderTitleForSection relies on.
            return data.size();
        }

        @Override
        protected int getRowCountForSection(int section) {
            return data.get(section).size();
        }

        @Override
        protected View getViewForRow(View convertView, int section, int row, int position) {
            // inflate view
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.account_row, null);
            }

            // row background
            if (position % 2 == 0) {
                // Stripes follow the position passed in by ListAdapterSections: position 0 gets
                // the even colour and 1 the odd one.
                view.setBackgroundColor(getResources().getColor(R.color.list_background_even));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.list_background_odd));
            }

            // update text
            TextView titleText = view.findViewById(R.id.account_row_text_title);
            TextView descriptionText = view.findViewById(R.id.account_row_text_description);

            // A missing Partner, Umsatz or Punkte key throws JSONException, and the row then keeps
            // whatever text the recycled view already had.
            try {
                JSONObject jsonObject = data.get(section).get(row);
                String name = jsonObject.getString("Partner");
                String umsatz = jsonObject.getString("Umsatz");
                String punkte = jsonObject.getString("Punkte");
                titleText.setText(name);
                // For example, Umsatz "12.50" and Punkte "25" give "12.50 €" on one line and "25
                // P" below it.
                descriptionText.setText(umsatz + " \u20ac\n" + punkte + " P");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        @Override
        protected String getHeaderTitleForSection(int section) {
            // The header is the Datum of the section's first row, and all rows in a section share
            // it. Entries without a Datum each form their own section with an empty header.
            return data.get(section).get(0).optString("Datum");
        }

        @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
        @Override
        protected void onItemClick(int section, int row) {
        }
    }

    //	----------------------------------------
    //	network operation
    //	----------------------------------------

    private class NetworkOperation extends AsyncTask<Boolean, Void, StorageManager.CustomerTransactions> {

        Context context;
        /**
         * Set on the background thread and read in onPostExecute to pick the error message.
         */
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected StorageManager.CustomerTransactions doInBackground(Boolean... arg0) {
            try {
                // arg0[0] is the useCache flag passed by loadData.
                return StorageManager.getTransactions(context, arg0[0]);
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(StorageManager.CustomerTransactions result) {
            super.onPostExecute(result);

            // A null result means the load failed. If no ErrorException was caught, a generic
            // German message is shown.
            if (result == null) {

                // show error
                String message = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";

                // Showing a dialog for a finishing activity can throw a window token error, so the
                // dialog is skipped then.
                if (!isFinishing()) {
                    new AlertDialog.Builder(AccountActivity.this)
                            .setTitle("Fehler")
                            .setMessage(message)
                            .setPositiveButton("Schlie\u00dfen", null)
                            .show();
                }

            } else {

                // group entries with equal date into sections
                data.clear();
                List<JSONObject> tempList = Utilities.jsonArrayToList(result.transactions);
                // Repeatedly takes the first remaining entry and moves every later entry with the
                // same non-empty Datum into its section, keeping order of first appearance. For
                // example, dates A, B, A, C become sections [A, A], [B], [C].
                while (tempList.size() > 0) {
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                    // before more rows are added.
                    List<JSONObject> values = Arrays.asList(tempList.remove(0));
                    ArrayList<JSONObject> value = new ArrayList<>(values);

                    String aDate = value.get(0).optString("Datum");
                    if (!aDate.isEmpty()) {
                        for (int i = 0; i < tempList.size(); i++) {
                            JSONObject obj = tempList.get(i);
                            String bDate = obj.optString("Datum");
                            if (bDate.equals(aDate)) {
                                value.add(tempList.remove(i));
                                // Removal shifts the following entries down by one, so the index
                                // is stepped back to avoid skipping the entry that moved into slot
                                // i.
                                i--;
                            }
                        }
                    }
                    data.add(value);
                }

                // update label with points
                if (getResources().getBoolean(R.bool.card_balance_is_euro)) {
                    // The same punkte value is formatted as euros or as points depending on a
                    // boolean resource.
                    pointsTextView.setText("Guthaben: " + Utilities.euroString(result.punkte));
                } else {
                    pointsTextView.setText("Guthaben: " + Utilities.pointsString(result.punkte));
                }

                Date timestamp = StorageManager.getTimestampDataLoaded(context, AdvancedNetworkManager.Action.CardAndAccount);
                // The format puts two spaces between the date and the time.
                timestampTextView.setText("Guthabenstand am " + DateFormat.format("dd.MM.yy  HH:mm", timestamp));
            }

            // update status
            Utilities.enableRefreshMenuItem(context, menu);
            // Runs after both branches, so the list is redrawn and refresh is available again even
            // after an error.
            adapter.notifyDataSetChanged();
            menuController.refreshMenu();
        }
    }
}
