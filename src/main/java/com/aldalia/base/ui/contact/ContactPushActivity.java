/*
 * Shows whether push messages are enabled for the customer and lets the customer change that
 * setting. On creation, loadData starts NetworkCustomerOperation from a one-shot Timer. That task
 * either sets the switch and hides the loading overlay, or shows an error dialog that can retry
 * through loadData(true). Pressing the button sends the switch state and the stored push token
 * through NetworkPushOperation. The button stays disabled until the result has been handled. Long
 * presses on the same button can reveal the stored push token.
 */
package com.aldalia.base.ui.contact;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager;

import java.util.Timer;
import java.util.TimerTask;

public class ContactPushActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Covers the screen until customer data has loaded. Only a successful load hides it, so it
     * stays visible behind the error dialog and during retries.
     */
    private RelativeLayout loadingView;
    private Switch pushSwitch;
    /**
     * Set by the first long press and never reset here, so every later long press shows the token
     * dialog.
     */
    private boolean hiddenButtonActionActive = false;
    /**
     * Disabled while a push update request is running, and re-enabled when that request's result
     * is handled.
     */
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_push);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Push-Nachrichten verwalten");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = findViewById(R.id.contact_push_loading_view);
        pushSwitch = findViewById(R.id.contact_push_switch);
        button = findViewById(R.id.contact_push_button);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        loadData(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Runs the customer fetch after a short delay: 1 ms for the first load from onCreate, 500 ms
     * when retry is true (chosen from the error dialog). The activity is captured in a final local
     * so the anonymous TimerTask can hand it to the task.
     */
    private void loadData(boolean retry) {
        final Timer timer = new Timer();
        final ContactPushActivity context = this;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel(); // one task only, so its thread ends after it
                NetworkCustomerOperation networkCustomerOperation = new NetworkCustomerOperation();
                networkCustomerOperation.context = context;
                networkCustomerOperation.execute();
            }
        };
        timer.schedule(timerTask, retry ? 500 : 1);
    }

    @Override
    public void onClick(View v) {
        // Blocks a second request until NetworkPushOperation.onPostExecute re-enables the button.
        button.setEnabled(false);
        NetworkPushOperation networkPushOperation = new NetworkPushOperation();
        networkPushOperation.context = this;
        networkPushOperation.token = StorageManager.getPushToken(this);
        // The switch state is sent as it is at the moment of the press; doInBackground turns true
        // into 1 and false into 0.
        networkPushOperation.push = pushSwitch.isChecked();
        networkPushOperation.execute();
    }

    // The first long press arms the hidden action, later long presses show the push token
    @Override
    public boolean onLongClick(View v) {
        // In the armed state the long press is consumed by returning true and shows the token with
        // a copy button. In the unarmed state false is returned, leaving the press unconsumed.
        if (hiddenButtonActionActive) {
            final String pushToken = StorageManager.getPushToken(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Push Notification Token");
            builder.setMessage(pushToken);
            builder.setNeutralButton("Kopieren", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // getSystemService can return null; copying is then skipped silently and the
                    // dialog still closes.
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("biberCard Push Token", pushToken);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            });
            builder.setPositiveButton("Schließen", null);
            builder.show();

            return true;
        } else {
            hiddenButtonActionActive = true;
            return false;
        }
    }

    /**
     * Loads the customer through StorageManager.getCustomer. An ErrorException is kept in a field
     * and null is returned, so onPostExecute treats a null customer as failure and can show the
     * exception's message.
     */
    private class NetworkCustomerOperation extends AsyncTask<Void, Void, StorageManager.Customer> {
        public Context context;
        private AdvancedNetworkManager.ErrorException exception;

        @Override
        protected StorageManager.Customer doInBackground(Void... params) {
            try {
                return StorageManager.getCustomer(context, false);
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(StorageManager.Customer c) {
            super.onPostExecute(c);

            if (c != null) {
                pushSwitch.setChecked(c.push);
                loadingView.setVisibility(View.GONE);
            } else {
                // A generic message is used when the customer is null but no exception was
                // recorded.
                String error = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                // No dialog is shown on an activity that is already finishing.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContactPushActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage("Die Daten konnten nicht geladen werden.\nBitte versuchen Sie es erneut.\n\n(" + error + ")");
                    builder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retrying waits 500 ms before the fetch and keeps the loading overlay
                            // in place.
                            loadData(true);
                        }
                    });
                    builder.setNegativeButton("Zurück", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContactPushActivity.this.finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Sends the token and flag through AdvancedNetworkManager.pushNachrichten. The returned string
     * decides the outcome: "OK" is success, any other string is a failure without detail, and null
     * means an ErrorException was caught and stored.
     */
    private class NetworkPushOperation extends AsyncTask<Void, Void, String> {
        public Context context;
        public String token;
        public boolean push;
        private AdvancedNetworkManager.ErrorException exception;

        @Override
        protected String doInBackground(Void... params) {
            try {
                return new AdvancedNetworkManager().pushNachrichten(context, token, push ? 1 : 0);
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The three branches are ordered as null check first, then an exact comparison against
            // "OK".
            if (result != null) {
                if (result.equals("OK")) {
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactPushActivity.this);
                        builder.setTitle("Änderung gespeichert");
                        builder.setPositiveButton("Schließen", null);
                        builder.show();
                    }
                } else {
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactPushActivity.this);
                        builder.setTitle("Fehler");
                        builder.setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.");
                        builder.setPositiveButton("Schließen", null);
                        builder.show();
                    }
                }
            } else {
                String error = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContactPushActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage("Ihre Änderung konnte nicht ausgeführt werden.\nBitte versuchen Sie es erneut.\n\n(" + error + ")");
                    builder.setPositiveButton("Schließen", null);
                    builder.show();
                }
            }

            // Runs after every outcome, so the button is usable again whether the change was saved
            // or not.
            button.setEnabled(true);
        }
    }

}
