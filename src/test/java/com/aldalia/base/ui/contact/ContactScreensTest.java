/*
 * Covers the contact hub and its four screens against the local card service, which start() resets
 * before each test. The hub test follows each button to the screen it starts and opens the info
 * screen with the first intent. The other tests send a message, change newsletter data and the
 * push setting, and read the results back from the service's memory or from a fresh load,
 * comparing each dialog that nextDialog waits for.
 */
package com.aldalia.base.ui.contact;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;

import cardservice.CardServiceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private CardServiceServer server;

    @Before
    public void setUp() {
        // start() reloads the data file and clears messages and push flags, so changes from an
        // earlier test never show here.
        server = CardServiceServer.start();
        loggedIn();
    }

    /** Runs the action and returns the text of the next dialog it leads to. */
    private static String nextDialog(Runnable action) throws Exception {
        // Captured first, so the wait below passes only for a dialog shown after the action.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return dialogText(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Starts the screen and blocks until its loading view is GONE, the sign these tests use that
     * the load has ended.
     */
    private static <T extends Activity> T loaded(Class<T> screen, int loadingView) throws Exception {
        T activity = start(screen);
        waitFor(() -> activity.findViewById(loadingView).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void hubOpensTheFourScreensAndInfoShowsContactText() {
        ContactActivity hub = start(ContactActivity.class);
        int[] buttons = {R.id.contact_button_info, R.id.contact_button_message, R.id.contact_button_newsletter, R.id.contact_button_push};
        Class<?>[] screens = {ContactInfoActivity.class, ContactMessageActivity.class, ContactNewsletterActivity.class, ContactPushActivity.class};
        Intent info = null;
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted(hub);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Keeps only the first intent, the one for the info screen, to start that screen
            // below.
            if (info == null) info = intent;
        }
        TextView text = start(ContactInfoActivity.class, info).findViewById(R.id.contact_info_text);
        assertEquals(context().getString(R.string.contact_info_text), text.getText().toString());
    }

    @Test
    public void messageIsSentWithTypeTwoAndEmptyTextShowsServerError() throws Exception {
        ContactMessageActivity activity = start(ContactMessageActivity.class);
        EditText text = activity.findViewById(R.id.contact_message_editText);
        // Umlauts, &, = and % all need form encoding; the server splits on & and = before
        // URL-decoding, so the exact match below shows the text arrived whole.
        text.setText("Grüße & Dank = 100%");
        activity.findViewById(R.id.contact_message_radioButton_2).performClick();
        assertFalse(((RadioButton) activity.findViewById(R.id.contact_message_radioButton_1)).isChecked());
        assertEquals("Nachricht gesendet\n", nextDialog(() -> shadowOf(activity).clickMenuItem(R.id.action_send)));
        assertEquals(1, server.messages().size());
        // Each stored message is {pan, typ, txt}; typ "2" comes from the second radio button.
        assertEquals(Arrays.asList(CARD, "2", "Grüße & Dank = 100%"), Arrays.asList(server.messages().get(0)));

        text.setText("");
        // The server rejects a blank txt with error 4 before storing it, so the count stays at
        // one.
        String error = nextDialog(() -> shadowOf(activity).clickMenuItem(R.id.action_send));
        assertTrue(error, error.startsWith("Fehler\n") && error.contains("(Die Nachricht darf nicht leer sein)"));
        assertEquals(1, server.messages().size());
    }

    @Test
    public void newsletterLoadsSavesAndShowsNewValuesOnNextLoad() throws Exception {
        ContactNewsletterActivity activity = loaded(ContactNewsletterActivity.class, R.id.contact_newsletter_loading_view);
        EditText email = activity.findViewById(R.id.contact_newsletter_editText);
        Switch newsletter = activity.findViewById(R.id.contact_newsletter_switch);
        assertEquals("anna.schmitz@example.de", email.getText().toString());
        assertTrue(newsletter.isChecked());

        email.setText("anna@example.org");
        newsletter.setChecked(false);
        // act=7 writes Email and Newsletter into the service's in-memory customer, which the next
        // load returns.
        assertEquals("Änderung gespeichert\n", nextDialog(() -> activity.findViewById(R.id.contact_newsletter_button).performClick()));

        ContactNewsletterActivity again = loaded(ContactNewsletterActivity.class, R.id.contact_newsletter_loading_view);
        assertEquals("anna@example.org", ((EditText) again.findViewById(R.id.contact_newsletter_editText)).getText().toString());
        assertFalse(((Switch) again.findViewById(R.id.contact_newsletter_switch)).isChecked());
    }

    @Test
    public void pushSettingSavesAndSecondLongPressShowsToken() throws Exception {
        // Push flags are kept per dtk value and start() cleared them, so the first load reports
        // the switch off.
        StorageManager.setPushToken(context(), "token-42");
        ContactPushActivity activity = loaded(ContactPushActivity.class, R.id.contact_push_loading_view);
        Switch push = activity.findViewById(R.id.contact_push_switch);
        assertFalse(push.isChecked());
        push.setChecked(true);
        Button button = activity.findViewById(R.id.contact_push_button);
        assertEquals("Änderung gespeichert\n", nextDialog(button::performClick));
        assertTrue(((Switch) loaded(ContactPushActivity.class, R.id.contact_push_loading_view).findViewById(R.id.contact_push_switch)).isChecked());

        // Kept so the check below can show that the first long press opens no new dialog; idling
        // the looper lets any posted dialog appear first.
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Push Notification Token\ntoken-42", nextDialog(button::performLongClick));
        Button copy = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Kopieren", copy.getText().toString());
        // The copy button must put the bare token on the clipboard; the idle lets the click's
        // posted work finish.
        copy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
