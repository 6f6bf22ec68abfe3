/*
 * Exercises the login screen: the welcome dialog, enabling the login button only when card number,
 * PLZ and date are all set, and a real login against the local card service. A correct login
 * finishes the screen and opens the card screen; a wrong PLZ leaves the user logged out with the
 * server's message, and after a rotation the old screen shows no error. When already logged in,
 * the screen forwards at once, choosing the target by the push notification's extras.
 */
package com.aldalia.base.ui.login;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.ui.campaigns.CampaignsActivity;
import com.aldalia.base.ui.card.CardActivity;
import com.aldalia.base.ui.events.EventsActivity;
import com.aldalia.base.ui.news.NewsActivity;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import cardservice.CardServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Kept so a test can recreate the activity, as a rotation would.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity launch() {
        // The package's launch intent gives the activity the same start as one from the launcher.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void startShowsWelcomeAndEnablesLoginOnlyWithAllData() {
        LoginActivity activity = launch();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.login_welcome_msg_title), shadowOf(welcome).getTitle().toString());

        EditText card = activity.findViewById(R.id.login_cardnumber_edittext);
        assertEquals(context().getString(R.string.login_card_prefix), card.getText().toString());
        Button login = activity.findViewById(R.id.login_button);
        ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText(PLZ);
        // Card prefix and PLZ alone, with no date yet, must leave the button disabled.
        assertFalse(login.isEnabled());

        Button dateButton = activity.findViewById(R.id.login_choose_date_button);
        dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the button reads 07.05.1980.
        picker.getDatePicker().updateDate(1980, 4, 7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07.05.1980", dateButton.getText().toString());
        assertTrue(login.isEnabled());

        // Emptying the card field disables the button again, so the check runs on each change.
        card.setText("");
        assertFalse(login.isEnabled());
    }

    private LoginActivity fillIn(String plz) {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.login_cardnumber_edittext)).setText(CARD);
        ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText(plz);
        // Sets the date without the picker; month 4 again means May. The date and PLZ must match
        // the customer's data in the service for the login to pass.
        activity.onDateSet(null, 1980, 4, 17);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void loginWithCustomerDataOpensCard() throws Exception {
        CardServiceServer.start();
        LoginActivity activity = fillIn(PLZ);
        // A successful login finishes this screen before the card screen's intent is read.
        waitFor(activity::isFinishing);
        Intent card = nextStarted(activity);
        assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("AppJustStarted", false));
        assertTrue(StorageManager.isLoggedIn(activity));
        assertEquals(CARD, StorageManager.getData(activity).cardnumber);
        assertEquals(BIRTHDAY, StorageManager.getData(activity).birthday);
    }

    @Test
    public void loginWithWrongPlzShowsServerMessage() throws Exception {
        CardServiceServer.start();
        // The service compares PLZ and Geburtsdatum and answers 403 with "PLZ oder Geburtsdatum
        // falsch" when either differs.
        LoginActivity activity = fillIn("99999");
        waitFor(() -> dialogText(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Fehler"));
        String text = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text, text.contains("PLZ oder Geburtsdatum falsch") && text.contains("stimmen nicht mit den hinterlegten Daten"));
        assertFalse(StorageManager.isLoggedIn(activity));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void loginRejectedAfterRotationShowsNoDialogOnTheOldScreen() throws Exception {
        CardServiceServer.start();
        LoginActivity old = fillIn("99999");
        // Recreates while the request is pending; the old instance gets the rejection, and the
        // latest dialog must still not be an error.
        controller.recreate();
        waitFor(() -> old.findViewById(R.id.login_button).isEnabled());
        assertFalse(dialogText(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Fehler"));
    }

    private Intent startLoggedIn(Bundle extras) {
        loggedIn();
        Intent intent = new Intent(context(), LoginActivity.class);
        if (extras != null) intent.putExtras(extras);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // A logged-in start finishes during setup() and only forwards.
        assertTrue(activity.isFinishing());
        return nextStarted(activity);
    }

    /**
     * A notification bundle titled "Neu" with the given id key set to "1"; a null key gives no id
     * at all.
     */
    private Bundle push(String key) {
        Bundle bundle = new Bundle();
        bundle.putString("notification_title", "Neu");
        if (key != null) bundle.putString(key, "1");
        return bundle;
    }

    @Test
    public void loggedInStartForwardsByPushExtras() throws Exception {
        Intent plain = startLoggedIn(null);
        assertEquals(CardActivity.class.getName(), plain.getComponent().getClassName());
        assertTrue(plain.getBooleanExtra("AppJustStarted", false));

        assertEquals(EventsActivity.class.getName(), startLoggedIn(push("event_id")).getComponent().getClassName());
        assertEquals(CampaignsActivity.class.getName(), startLoggedIn(push("promotion_id")).getComponent().getClassName());
        assertEquals(NewsActivity.class.getName(), startLoggedIn(push("news_id")).getComponent().getClassName());

        // With no id key the card screen opens and shows the notification title in a dialog.
        Intent other = startLoggedIn(push(null));
        assertEquals(CardActivity.class.getName(), other.getComponent().getClassName());
        // The card screen loads from the service, so the server runs before it starts.
        CardServiceServer.start();
        CardActivity card = start(CardActivity.class, other);
        assertEquals("Neu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TextView balance = card.findViewById(R.id.card_guthaben_text);
        waitFor(() -> !balance.getText().toString().contains("?"));
    }
}
