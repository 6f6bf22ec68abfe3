/*
 * Logs a customer in with card number, plz and birthday, or skips the form when already logged in.
 * In that case onCreate forwards to a screen chosen from notification extras, or to the card
 * screen, and finishes. Otherwise it builds the form. The login button is enabled only when a date
 * is set and both text fields are non-empty, and this is rechecked from the text watcher and the
 * date callback. NetworkOperation calls StorageManager.login in the background. On success it
 * stores the login state and entered data and opens the card screen; on failure it shows an error
 * dialog.
 */
package com.aldalia.base.ui.login;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.campaigns.CampaignsActivity;
import com.aldalia.base.ui.card.CardActivity;
import com.aldalia.base.ui.events.EventsActivity;
import com.aldalia.base.ui.news.NewsActivity;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private EditText cardnumberEditText;
    private EditText plzEditText;
    private Button dateButton;
    private DatePickerDialog datePickerDialog;
    private Button loginButton;
    /**
     * Date parts as delivered by the picker; month is stored unchanged and shown plus one.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Empty until a date is picked, which keeps the login button disabled.
     */
    private String dateString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        if (StorageManager.isLoggedIn(this)) {
            Intent intent = null;
            Bundle bundle = getIntent().getExtras();
            // Extras count as a notification only when notification_title is present. The ids are
            // checked in order event, promotion, news, and the first present one wins. A
            // notification without any of them opens the card screen flagged to show it.
            if (bundle != null && bundle.getString("notification_title") != null) {
                if (bundle.getString("event_id") != null) {
                    StorageManager.setTimestampDataChanged(this, AdvancedNetworkManager.Action.Veranstaltungen);
                    intent = new Intent(LoginActivity.this, EventsActivity.class);
                } else if (bundle.getString("promotion_id") != null) {
                    StorageManager.setTimestampDataChanged(this, AdvancedNetworkManager.Action.Angebote);
                    intent = new Intent(LoginActivity.this, CampaignsActivity.class);
                } else if (bundle.getString("news_id") != null) {
                    StorageManager.setTimestampDataChanged(this, AdvancedNetworkManager.Action.News);
                    intent = new Intent(LoginActivity.this, NewsActivity.class);
                } else {
                    intent = new Intent(LoginActivity.this, CardActivity.class);
                    intent.putExtra("ShowNotification", true);
                }
                // All notification extras are passed on so the target screen can read them.
                intent.putExtras(bundle);
            } else {
                intent = new Intent(LoginActivity.this, CardActivity.class);
                intent.putExtra("AppJustStarted", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, and the return skips
            // building the form.
            finish();
            return;
        }

        dateButton = findViewById(R.id.login_choose_date_button);
        datePickerDialog = new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .build();
        datePickerDialog.setTitle("Geburtsdatum auswählen");

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A single watcher instance is shared by both text fields, so editing either one
                // re-runs this check.
                loginButton.setEnabled(dateString.length() > 0 && cardnumberEditText.getText().length() > 0 && plzEditText.getText().length() > 0);
            }
        };
        cardnumberEditText = findViewById(R.id.login_cardnumber_edittext);
        // The prefix is added before the watcher is attached and already makes the card field
        // non-empty, so that part of the check passes without further typing.
        cardnumberEditText.append(getResources().getString(R.string.login_card_prefix));
        cardnumberEditText.addTextChangedListener(textWatcher);

        plzEditText = findViewById(R.id.login_plz_edittext);
        plzEditText.addTextChangedListener(textWatcher);

        // The logout confirmation takes precedence; the welcome dialog appears only when it is
        // absent and the resource flag is set.
        if (getIntent().getBooleanExtra("ShowLogoutMessage", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sie haben sich erfolgreich abgemeldet");
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (getResources().getBoolean(R.bool.login_welcome_msg)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.login_welcome_msg_title));
            builder.setMessage(getResources().getString(R.string.login_welcome_msg_content));
            if (getResources().getBoolean(R.bool.login_welcome_msg_email)) {
                builder.setNegativeButton(getResources().getString(R.string.login_welcome_msg_email_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.login_welcome_msg_email_recipients));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.login_welcome_msg_email_subject));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        // Without any app that can handle the send intent, a toast is shown
                        // instead of failing.
                        try {
                            startActivity(Intent.createChooser(emailIntent, "E-Mail senden…"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(LoginActivity.this, "Es sind keine Apps für E-Mails installiert.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            builder.setPositiveButton("Anmelden", null);
            // The welcome dialog cannot be dismissed by back or outside taps, only through its
            // buttons.
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void showDatePickerDialog(View v) {
        datePickerDialog.show();
    }

    private void updateDateButton() {
        // Example: day 5 with month index 2 shows "05.03." followed by the year.
        String monthString = String.valueOf(month + 1);
        if (month + 1 < 10) {
            monthString = "0" + monthString;
        }

        String dayString = String.valueOf(day);
        if (day < 10) {
            dayString = "0" + dayString;
        }

        dateButton.setText(dayString + "." + monthString + "." + year);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            // Prevents a second login request; onPostExecute re-enables the button.
            loginButton.setEnabled(false);

            NetworkOperation networkOperation = new NetworkOperation();
            networkOperation.context = this;
            networkOperation.cardnumber = cardnumberEditText.getText().toString();
            networkOperation.plz = plzEditText.getText().toString();
            networkOperation.birthday = dateString;
            networkOperation.execute();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The field day is set here; the local day declared below is a separate padded string.
        day = dayOfMonth;
        this.month = month;
        this.year = year;
        updateDateButton();

        String mon = String.valueOf(month + 1);
        if (month + 1 < 10) {
            mon = "0" + mon;
        }
        String day = String.valueOf(dayOfMonth);
        if (dayOfMonth < 10) {
            day = "0" + day;
        }
        // Builds a zero-padded year-month-day string for the request. Example: month 0 with
        // dayOfMonth 7 gives the year followed by "-01-07".
        dateString = year + "-" + mon + "-" + day;

        loginButton.setEnabled(dateString.length() > 0 && cardnumberEditText.getText().length() > 0 && plzEditText.getText().length() > 0);
    }

    /**
     * Runs StorageManager.login in the background. A caught ErrorException is kept in a field and
     * false is returned, so onPostExecute can build the error text from it.
     */
    private class NetworkOperation extends AsyncTask<Void, Void, Boolean> {
        public Context context;
        public String cardnumber;
        public String plz;
        public String birthday;
        private AdvancedNetworkManager.ErrorException exception;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                StorageManager.login(context, cardnumber, plz, birthday);
                return true;
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // Marks the session as logged in and stores the entered card number, plz and
                // birthday before moving to the card screen.
                StorageManager.setLoggedIn(context, true);
                StorageManager.setData(context, cardnumber, plz, birthday);

                Intent intent = new Intent(LoginActivity.this, CardActivity.class);
                intent.putExtra("AppJustStarted", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // The message stays empty when the login failed without a recorded exception.
                String error = "";
                if (exception != null) {
                    error = exception.errorMessage;
                    // For errors of type Message, a note that the entered data does not match is
                    // appended to the server's text.
                    if (exception.errorType == AdvancedNetworkManager.ErrorType.Message) {
                        error = error + "\n\nDie eingegebenen Daten stimmen nicht mit den hinterlegten Daten überein.";
                    }
                }
                // After a rotation this screen is already destroyed and its window gone.
                if (!isFinishing() && !isChangingConfigurations()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Fehler");
                    builder.setMessage(error);
                    builder.setPositiveButton("Schließen", null);
                    builder.show();
                }
            }

            // Runs on both paths; after success the activity is already finishing.
            loginButton.setEnabled(true);
        }
    }

}
