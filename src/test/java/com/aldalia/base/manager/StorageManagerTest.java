/*
 * Tests StorageManager's stored answers against the local CardServiceServer. While the server is
 * down, an answer stored within the hour is used only when the boolean argument is true. A stale
 * or refused answer surfaces as the German no-internet message. It also checks when news count as
 * unread. Each test that stops the server starts it again in finally, so later tests find it
 * running.
 */
package com.aldalia.base.manager;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.aldalia.base.network.AdvancedNetworkManager.Action;
import com.aldalia.base.network.AdvancedNetworkManager.ErrorException;
import com.aldalia.base.ui.news.NewsActivity;

import cardservice.CardServiceServer;

import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private static final String NO_INTERNET = "Es besteht keine Verbindung zum Internet";
    private final Context c = context();

    /**
     * Passes only if the call throws ErrorException with exactly the no-internet text. Returning
     * normally makes the test fail.
     */
    private static void assertNoInternet(Callable<?> call) throws Exception {
        try {
            call.call();
            fail("no error");
        } catch (ErrorException e) {
            assertEquals(NO_INTERNET, e.errorMessage);
        }
    }

    @Test
    public void storedDataAnswersWithinTheHourWithoutServer() throws Exception {
        CardServiceServer server = CardServiceServer.start();
        // These first calls, made while the server is up, store the answers that are read back
        // after the server stops.
        loggedIn();
        assertEquals("Anna", StorageManager.getCustomer(c, true).vorname);
        assertEquals(2, StorageManager.getNews(c, true).length());
        server.stop();
        try {
            // With true, the customer, news and transactions all come from stored data even though
            // the server is gone.
            StorageManager.Customer customer = StorageManager.getCustomer(c, true);
            assertEquals("Schmitz 178 9276000000000011", customer.nachname + " " + customer.punkte + " " + customer.qrcode);
            assertEquals(2, StorageManager.getNews(c, true).length());
            assertEquals(5, StorageManager.getTransactions(c, true).transactions.length());
            // With false the stored data is ignored, so the missing server shows as the
            // no-internet error.
            assertNoInternet(() -> StorageManager.getCustomer(c, false));
            assertNoInternet(() -> StorageManager.getNews(c, false));
            // an hour after loading the stored data is no longer used
            c.getSharedPreferences("", Context.MODE_PRIVATE).edit().putLong("timestamp-action-1", new Date().getTime() - 3600000).commit();
            assertNoInternet(() -> StorageManager.getCustomer(c, true));
        } finally {
            // Restarts the server whatever the outcome, so that tests running after this one can
            // reach it.
            CardServiceServer.start();
        }
    }

    @Test
    public void screenWithoutServerShowsNoInternet() throws Exception {
        // Starting and stopping at once leaves no server running. NewsActivity must then show the
        // error dialog instead of rows.
        CardServiceServer.start().stop();
        try {
            loggedIn();
            start(NewsActivity.class);
            assertEquals("Fehler\n" + NO_INTERNET, dialogText(waitForDialog()));
        } finally {
            CardServiceServer.start();
        }
    }

    @Test
    public void newsAreUnreadOnlyWhenTheyGrowAfterTheViewWasOpened() throws Exception {
        CardServiceServer.start();
        JSONArray news = StorageManager.getNews(c, false);
        // No view-open time has been recorded yet, so the first load leaves nothing unread.
        assertFalse(StorageManager.hasUnreadNews(c));
        StorageManager.setTimestampViewOpened(c, Action.News);
        // The 5 ms pause makes the next load later than the view-open time. That load returns the
        // same number of items, so news stay read.
        Thread.sleep(5);
        StorageManager.getNews(c, false);
        assertFalse(StorageManager.hasUnreadNews(c));
        // Replaces the stored news answer with a list holding only its first item. The next server
        // load is then larger than what was stored, and that growth marks the news unread.
        try (ObjectOutputStream out = new ObjectOutputStream(c.openFileOutput("cache-4", Context.MODE_PRIVATE))) {
            out.writeObject("{NEWS:[" + news.get(0) + "]}");
        }
        StorageManager.getNews(c, false);
        assertTrue(StorageManager.hasUnreadNews(c));
    }
}
