/*
 * Lets the customer write a message, pick one of two kinds with a pair of radio buttons, and send
 * it with the stored card number from a toolbar action. Sending runs in an AsyncTask through
 * AdvancedNetworkManager.message; the action item is disabled and blanked while the request runs
 * and restored when it ends. The reply decides the dialog: "OK" means sent, any other text means a
 * plain failure, and null means a failure that includes the caught error's message.
 */
package com.aldalia.base.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager;

public class ContactMessageActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private EditText editText;
    /**
     * Set in onCreateOptionsMenu; the send handler and onPostExecute both reach the send item
     * through it.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_message);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(getResources().getString(R.string.contact_message_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onSupportNavigateUp turns into a back press.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        radioButton1 = findViewById(R.id.contact_message_radioButton_1);
        radioButton2 = findViewById(R.id.contact_message_radioButton_2);
        // Both buttons report to onCheckedChanged, which keeps at most one of them checked.
        radioButton1.setOnCheckedChangeListener(this);
        radioButton2.setOnCheckedChangeListener(this);

        editText = findViewById(R.id.contact_message_editText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        getMenuInflater().inflate(R.menu.menu_contact_message, theMenu);
        menu = theMenu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            // Disabling the item and clearing its title stops it from being tapped again until
            // onPostExecute restores it.
            menu.findItem(R.id.action_send).setEnabled(false).setTitle("");
            NetworkOperation networkOperation = new NetworkOperation();
            networkOperation.context = this;
            // All inputs are read here on the main thread before the task starts, so the
            // background thread touches no views.
            networkOperation.kartennummer = StorageManager.getData(this).cardnumber;
            networkOperation.message = editText.getText().toString();
            // The type is 1 when the first radio button is checked and 2 otherwise, including when
            // neither is checked.
            networkOperation.type = radioButton1.isChecked() ? 1 : 2;
            networkOperation.execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The result is the server's reply text, or null when message throws ErrorException, which is
     * kept in ex.
     */
    private class NetworkOperation extends AsyncTask<Void, Void, String> {
        public Context context;
        public String kartennummer;
        public String message;
        public int type;
        private AdvancedNetworkManager.ErrorException ex;

        @Override
        protected String doInBackground(Void... params) {
            try {
                return (new AdvancedNetworkManager()).message(context, kartennummer, message, type);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                ex = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Only the exact text "OK" counts as success; any other reply gets a failure
                // dialog without the server text.
                if (result.equals("OK")) {
                    if ( ! isFinishing() )
                        new AlertDialog.Builder(ContactMessageActivity.this)
                                .setTitle("Nachricht gesendet")
                                .setPositiveButton("Schließen", null)
                                .show();
                }
                else {
                    if ( ! isFinishing() )
                        new AlertDialog.Builder(ContactMessageActivity.this)
                                .setTitle("Fehler")
                                .setMessage("Ihre Nachricht konnte nicht gesendet werden." +
                                        "\nBitte versuchen Sie es erneut.")
                                .setPositiveButton("Schließen", null)
                                .show();
                }
            }
            else {
                // A null result with no stored exception gets a generic message.
                String errorMessage = (ex == null) ? "Ein unbekannter Fehler ist aufgetreten" : ex.errorMessage;
                if ( ! isFinishing() )
                    new AlertDialog.Builder(ContactMessageActivity.this)
                            .setTitle("Fehler")
                            .setMessage("Ihre Nachricht konnte nicht gesendet werden." +
                                    "\nBitte versuchen Sie es erneut." +
                                    "\n\n(" + errorMessage + ")")
                            .setPositiveButton("Schließen", null)
                            .show();
            }
            // Runs for every outcome, so the send action always comes back with its title.
            menu.findItem(R.id.action_send).setEnabled(true).setTitle("Senden");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Checking one button unchecks the other; unchecking triggers nothing here, so the
        // setChecked(false) calls do not cascade.
        if (isChecked) {
            if (radioButton1 == v)
                radioButton2.setChecked(false);
            if (radioButton2 == v)
                radioButton1.setChecked(false);
        }
    }
}
