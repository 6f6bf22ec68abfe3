/*
 * Shared helpers for the Robolectric screen tests. loggedIn stores the login data and flag, and
 * start drives an activity through its lifecycle. waitFor then pumps the main looper until a
 * condition holds, since AsyncTask results are delivered there. The remaining helpers read what
 * ended up on screen: the latest dialog, a list's rows, or the text of a view tree.
 */
package com.aldalia.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.manager.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Shared steps of the screen tests: login state, waiting for background work, reading views. */
public final class TestSupport {

    /**
     * Login values that other tests log in with and compare server answers against.
     */
    public static final String CARD = "9276000000000011";
    public static final String PLZ = "52525";
    public static final String BIRTHDAY = "1980-05-17";

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the first customer of the stand-in's data file as logged in. */
    public static void loggedIn() {
        StorageManager.setData(context(), CARD, PLZ, BIRTHDAY);
        StorageManager.setLoggedIn(context(), true);
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through creation and start to a resumed, visible state before
        // it is returned.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(context(), activityClass));
    }

    /** Runs the main looper until the condition holds; AsyncTask results are posted there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10000 ms deadline. Once it passes while the condition is still false, the assertion
        // fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs queued main-thread work such as onPostExecute. The 20 ms sleep gives
            // background threads real time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        // One last idle runs work that was posted after the condition became true, such as view
        // updates that follow a result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog waitForDialog() throws Exception {
        // Returns the newest dialog as soon as any dialog has been shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogText(AlertDialog dialog) {
        // Title and message on two lines, for example "Fehler" followed by the error text, as
        // StorageManagerTest compares.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** All text shown by the views of the list's rows, one row a line. */
    public static String listText(ListView listView) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no view to reuse, and every row ends
            // with a newline.
            text.append(viewText(listView.getAdapter().getView(i, null, listView))).append('\n');
        }
        return text.toString();
    }

    public static String viewText(View view) {
        // Each TextView adds its text plus one space, so a row holding "a" and "b" reads "a b ".
        // Views that are neither text nor group add nothing, and children are visited depth-first
        // in order.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(viewText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
