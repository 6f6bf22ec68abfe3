/*
 * Shows and edits the customer's newsletter settings, an email field and an on/off switch. On
 * creation a loading view covers the form while the customer is fetched; a successful fetch fills
 * both fields and hides the cover, and a failed one offers a dialog that either schedules the
 * fetch again or closes the screen. The save button sends the card number, the email and the
 * switch as 1 or 0 through AdvancedNetworkManager.newsletter in a second AsyncTask, with the
 * button disabled until the reply arrives. Both tasks turn ErrorException into a null result and
 * show dialogs only while the activity is not finishing.
 */
package com.aldalia.base.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager;

import java.util.Timer;
import java.util.TimerTask;

public class ContactNewsletterActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText editText;
    private Switch newsletterSwitch;
    private Button button;
    /**
     * Covers the form until customer data arrives, and is hidden only after a successful load.
     */
    private RelativeLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_newsletter);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Newsletter verwalten");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        loadingView = findViewById(R.id.contact_newsletter_loading_view);
        // Focus goes to the loading view at the start instead of the email field.
        loadingView.requestFocus();

        editText = findViewById(R.id.contact_newsletter_editText);
        newsletterSwitch = findViewById(R.id.contact_newsletter_switch);

        button = findViewById(R.id.contact_newsletter_button);
        button.setOnClickListener(this);

        // The first load uses the short 1 ms delay.
        loadData(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The flag only picks the delay before the request: 500 ms when retrying, 1
     * ms otherwise.
     */
    private void loadData(boolean retry) {
        // A new Timer is created on each call, so a retry never reuses a timer that was already
        // cancelled.
        final Timer timer = new Timer();
        final Context context = this;
        timer.schedule(new TimerTask() {
            @Override public void run() {
                timer.cancel(); // one task only, so its thread ends after it
                NetworkCustomerOperation networkOperation = new NetworkCustomerOperation();
                networkOperation.context = context;
                networkOperation.execute();
            }
        }, retry ? 500 : 1);
    }

    @Override
    public void onClick(View v) {
        // The button is disabled here and re-enabled in onPostExecute for every outcome, so only
        // one save runs at a time.
        button.setEnabled(false);
        NetworkNewsletterOperation networkOperation = new NetworkNewsletterOperation();
        networkOperation.context = this;
        // The card number, email and switch state are read on the main thread before the task
        // starts.
        networkOperation.kartennummer = StorageManager.getData(this).cardnumber;
        networkOperation.email = editText.getText().toString();
        networkOperation.newsletter = newsletterSwitch.isChecked();
        networkOperation.execute();
    }

    private class NetworkNewsletterOperation extends AsyncTask<Void, Void, String> {
        public Context context;
        public String kartennummer;
        public String email;
        public boolean newsletter;
        private AdvancedNetworkManager.ErrorException ex;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The switch state is sent as 1 when on and 0 when off.
                return (new AdvancedNetworkManager()).newsletter(context, kartennummer, email, newsletter ? 1 : 0);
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
                        new AlertDialog.Builder(ContactNewsletterActivity.this)
                                .setTitle("Änderung gespeichert")
                                .setPositiveButton("Schließen", null)
                                .show();
                }
                else {
                    if ( ! isFinishing() )
                        new AlertDialog.Builder(ContactNewsletterActivity.this)
                            .setTitle("Fehler")
                            .setMessage("Ihre Änderung konnte nicht ausgeführt werden." +
                                    "\nBitte versuchen Sie es erneut.")
                            .setPositiveButton("Schließen", null)
                            .show();
                }
            }
            else {
                // A null result with no stored exception gets a generic message.
                String errorMessage = (ex == null) ? "Ein unbekannter Fehler ist aufgetreten" : ex.errorMessage;
                if ( ! isFinishing() )
                    new AlertDialog.Builder(ContactNewsletterActivity.this)
                            .setTitle("Fehler")
                            .setMessage("Ihre Änderung konnte nicht ausgeführt werden." +
                                    "\nBitte versuchen Sie es erneut." +
                                    "\n\n(" + errorMessage + ")")
                            .setPositiveButton("Schließen", null)
                            .show();
            }
            button.setEnabled(true);
        }
    }

    /**
     * Fetches the customer to fill the form; the result is null when ErrorException is thrown, and
     * the exception is kept in ex.
     */
    private class NetworkCustomerOperation extends AsyncTask<Void, Void, StorageManager.Customer> {
        public Context context;
        private AdvancedNetworkManager.ErrorException ex;

        @Override
        protected StorageManager.Customer doInBackground(Void... params) {
            try {
                // CardActivity passes its useCache flag in this position; here it is always false.
                return StorageManager.getCustomer(context, false);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                ex = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(StorageManager.Customer customer) {
            super.onPostExecute(customer);
            if (customer == null) {
                // A null customer with no stored exception gets a generic message.
                String errorMessage = (ex == null) ? "Ein unbekannter Fehler ist aufgetreten" : ex.errorMessage;
                if ( ! isFinishing() ) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ContactNewsletterActivity.this);
                    alert.setTitle("Fehler");
                    alert.setMessage("Die Daten konnten nicht geladen werden." +
                            "\nBitte versuchen Sie es erneut." +
                            "\n\n(" + errorMessage + ")");
                    // Retry calls loadData(true), so the next attempt waits 500 ms, and the
                    // loading view stays visible in the meantime.
                    alert.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadData(true);
                        }
                    });
                    // The back choice finishes the screen instead of leaving it open with no data.
                    alert.setNegativeButton("Zurück", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }
            }
            else {
                // Both fields are filled before the cover is removed, so the form is never shown
                // empty after a successful load.
                editText.setText(customer.email);
                newsletterSwitch.setChecked(customer.newsletter);
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
