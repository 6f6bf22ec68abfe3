/*
 * Tests AccountActivity's transaction list, grouped under date headers, together with the balance
 * text and the refresh action. The data comes either from the local server or from a stored answer
 * written straight to the cache file. open starts the screen and waits for the timestamp text,
 * which serves as the signal that loading is done. sections renders the list compactly so that
 * grouping and order can be compared as one string.
 */
package com.aldalia.base.ui.account;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;

import cardservice.CardServiceServer;

import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private AccountActivity activity;

    private ListView open() throws Exception {
        activity = start(AccountActivity.class);
        // The timestamp text is only filled in once the data is shown, so it marks the end of
        // loading.
        waitFor(() -> text(R.id.account_text_timestamp).startsWith("Guthabenstand am "));
        return activity.findViewById(R.id.account_listView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Headers as |Datum, rows as their partner. */
    private static String sections(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Header rows are plain TextViews, written as "|" plus the date. Transaction rows are
            // layouts read through their title view. Each entry is followed by a space.
            s.append(v instanceof TextView ? "|" + ((TextView) v).getText() : ((TextView) v.findViewById(R.id.account_row_text_title)).getText()).append(' ');
        }
        return s.toString();
    }

    @Test
    public void showsTransactionsByDateWithBalanceAndRefreshes() throws Exception {
        CardServiceServer.start();
        loggedIn();
        ListView list = open();
        String shown = "|12.12.2026 Bäckerei Jansen Café am Markt |05.12.2026 Buchhandlung Lesezeichen |28.11.2026 Bäckerei Jansen Optik Hansen ";
        assertEquals(shown, sections(list));
        // The header at position 0 is disabled, so it cannot be clicked.
        assertFalse(list.getAdapter().isEnabled(0));
        // A row reads the partner, the amount with the euro sign, and the points on the next line.
        assertTrue(listText(list).contains("Optik Hansen 120,00 €\n120 P"));
        assertEquals("Guthaben: 178 Punkte", text(R.id.account_text_points));
        assertTrue(text(R.id.account_text_timestamp).matches("Guthabenstand am \\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));

        ((TextView) activity.findViewById(R.id.account_text_timestamp)).setText("");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(R.id.account_text_timestamp).startsWith("Guthabenstand am "));
        assertEquals(shown, sections(list));
    }

    @Test
    public void equalDatesShareOneHeaderInOrderOfFirstAppearanceUndatedStayApart() throws Exception {
        CardServiceServer.start();
        loggedIn();
        Context c = context();
        // This first load records the timestamp, so the cache file written next counts as fresh.
        StorageManager.getTransactions(c, false);
        // the stored answer of act=1, read within the hour
        String t = "{Datum:'A',Partner:'a1'},{Datum:'B',Partner:'b1'},{Datum:'A',Partner:'a2'},{Datum:'',Partner:'x'},{Datum:'B',Partner:'b2'},{Partner:'y'},{Datum:'',Partner:'z'}";
        try (ObjectOutputStream out = new ObjectOutputStream(c.openFileOutput("cache-1", Context.MODE_PRIVATE))) {
            // The replace gives each record Umsatz and Punkte fields, and the list is wrapped in
            // an extra array level.
            out.writeObject("{KUNDE:{Kontostand:{Punkte:12345}},TRANSAKTIONEN:[[" + t.replace("}", ",Umsatz:'1',Punkte:1}") + "]]}");
        }
        ListView list = open();
        // Trace: A is seen first and collects a1 and a2, then B collects b1 and b2. An empty Datum
        // and a missing Datum each get their own header with an empty date, shown as "| ", so x, y
        // and z stay apart.
        assertEquals("|A a1 a2 |B b1 b2 | x | y | z ", sections(list));
        // 12345 is shown with German grouping as 12.345.
        assertEquals("Guthaben: 12.345 Punkte", text(R.id.account_text_points));
    }
}
