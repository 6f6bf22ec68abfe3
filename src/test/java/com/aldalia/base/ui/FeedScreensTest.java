/*
 * Tests the campaign, perk, news and event screens against the local server. tapRow starts a list
 * screen, waits for the expected row texts, taps a row and checks that the matching detail screen
 * is started. That intent then starts the detail screen, whose text, and for campaigns and perks a
 * partner button, is checked. detailAfterPartnerLoad holds off the checks until the detail
 * screen's partner load has finished.
 */
package com.aldalia.base.ui;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.ui.campaigns.CampaignsActivity;
import com.aldalia.base.ui.campaigns.CampaignsDetailActivity;
import com.aldalia.base.ui.events.EventsActivity;
import com.aldalia.base.ui.events.EventsDetailActivity;
import com.aldalia.base.ui.news.NewsActivity;
import com.aldalia.base.ui.news.NewsDetailActivity;
import com.aldalia.base.ui.partner.PartnerDetailActivity;
import com.aldalia.base.ui.perks.PerksActivity;
import com.aldalia.base.ui.perks.PerksDetailActivity;

import cardservice.CardServiceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    @Before
    public void setUp() {
        // Each test needs the server running and a logged-in user so that the lists can load.
        CardServiceServer.start();
        loggedIn();
    }

    /** Starts the list screen, waits until its rows show all texts, taps row pos and returns the intent it starts. */
    private Intent tapRow(Class<? extends Activity> screen, int listId, int pos, String... texts) throws Exception {
        Activity activity = start(screen);
        ListView list = activity.findViewById(listId);
        waitFor(() -> {
            String shown = listText(list);
            // Every text must appear somewhere in the joined row text. Their order is not checked.
            for (String t : texts) if (!shown.contains(t)) return false;
            return true;
        });
        // Clicking through the shadow fires the list's item listener, and the intent is then read
        // from the activity's started intents.
        shadowOf(list).performItemClick(pos);
        Intent intent = nextStarted(activity);
        // The expected class name is derived by text replacement, so CampaignsActivity must start
        // CampaignsDetailActivity.
        assertEquals(screen.getName().replace("Activity", "DetailActivity"), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts a detail screen and waits for its partner load: AsyncTasks run one after another, so a later one ends after it. */
    private Activity detailAfterPartnerLoad(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity detail = start(screen, intent);
        // A one-element array, because the anonymous task and the lambda can only capture
        // effectively final locals.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { done[0] = true; }
        }.execute();
        waitFor(() -> done[0]);
        return detail;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertOpensPartner(Activity detail, int buttonId, int partnerId) {
        View button = detail.findViewById(buttonId);
        // The button must be visible before it is clicked, and the click must start
        // PartnerDetailActivity with the expected partner id.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = nextStarted(detail);
        assertEquals(PartnerDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(partnerId, ((Partner) intent.getSerializableExtra("partner")).id);
    }

    @Test
    public void campaignsListAndDetailWithPartner() throws Exception {
        Intent intent = tapRow(CampaignsActivity.class, R.id.campaigns_listView, 1,
                "Frühstück für zwei", "Café am Markt", "Brötchen-Aktion", "Bäckerei Jansen",
                "Doppelte Punkte auf Bücher", "Buchhandlung Lesezeichen", "18.12.2026 bis 09.01.2027");
        // Row 1, the second row, carries its title, date and partner reference 101 as extras.
        assertEquals("Brötchen-Aktion", intent.getStringExtra("Titel"));
        assertEquals("14.12.2026 bis 24.12.2026", intent.getStringExtra("Datum"));
        assertEquals(101, intent.getIntExtra("AkzeptanzstelleRef", -1));

        Activity detail = detailAfterPartnerLoad(CampaignsDetailActivity.class, intent);
        // The detail shows the title, the date, a blank line and the text, then two blank lines
        // before the partner's name and address lines.
        assertEquals("Brötchen-Aktion\n14.12.2026 bis 24.12.2026\n\n"
                + "Zu jedem Einkauf ab 5 Euro gibt es ein Körnerbrötchen gratis.\n\n\n"
                + "Bäckerei Jansen\nHochstraße 12\n52525 Heinsberg", text(detail, R.id.campaigns_detail_text));
        assertOpensPartner(detail, R.id.campaigns_detail_button, 101);
    }

    @Test
    public void perksListAndDetailWithPartner() throws Exception {
        Intent intent = tapRow(PerksActivity.class, R.id.perks_listView, 1,
                "Kostenloser Sehtest", "Optik Hansen", "Schuhpflege gratis", "Schuhhaus Peters");
        Activity detail = detailAfterPartnerLoad(PerksDetailActivity.class, intent);
        assertEquals("Schuhpflege gratis\n01.12.2026 bis 28.02.2027\n\n"
                + "Beim Kauf eines Paares Schuhe gibt es ein Pflegeset dazu.\n\n\n"
                + "Schuhhaus Peters\nSittarder Straße 8\n52538 Gangelt", text(detail, R.id.perks_detail_text));
        assertOpensPartner(detail, R.id.perks_detail_button, 105);
    }

    @Test
    public void detailWithoutMatchingPartnerShowsNoPartnerOrButton() throws Exception {
        // Reference 999 matches no partner, so the partner block stays empty. The text still ends
        // in three newlines, and the button is GONE.
        Intent campaign = new Intent(context(), CampaignsDetailActivity.class)
                .putExtra("Titel", "A").putExtra("Text", "B").putExtra("Datum", "C").putExtra("AkzeptanzstelleRef", 999);
        Activity detail = detailAfterPartnerLoad(CampaignsDetailActivity.class, campaign);
        assertEquals("A\nC\n\nB\n\n\n", text(detail, R.id.campaigns_detail_text));
        assertEquals(View.GONE, detail.findViewById(R.id.campaigns_detail_button).getVisibility());

        // This perk has no partner reference extra at all and must end the same way.
        Intent perk = new Intent(context(), PerksDetailActivity.class)
                .putExtra("Titel", "A").putExtra("Beschreibung", "B").putExtra("Datum", "C");
        detail = detailAfterPartnerLoad(PerksDetailActivity.class, perk);
        assertEquals("A\nC\n\nB\n\n\n", text(detail, R.id.perks_detail_text));
        assertEquals(View.GONE, detail.findViewById(R.id.perks_detail_button).getVisibility());
    }

    @Test
    public void newsListAndDetail() throws Exception {
        Intent intent = tapRow(NewsActivity.class, R.id.news_listView, 1,
                "Neue Akzeptanzstelle in Gangelt Das Schuhhaus Peters ist jetzt dabei.",
                "Öffnungszeiten zwischen den Jahren Die Kundenhotline");
        Activity detail = start(NewsDetailActivity.class, intent);
        // The news detail shows its title in the action bar and its body in the text view.
        assertEquals("Öffnungszeiten zwischen den Jahren", ((NewsDetailActivity) detail).getSupportActionBar().getTitle().toString());
        assertEquals("Vom 24.12. bis zum 01.01. ist unsere Kundenhotline nicht besetzt. "
                + "Nachrichten über die App beantworten wir ab dem 02.01.", text(detail, R.id.news_detail_text));
    }

    @Test
    public void eventsListAndDetail() throws Exception {
        // Row 0 is tapped. Each event row shows the title and the date range on two lines.
        Intent intent = tapRow(EventsActivity.class, R.id.events_listView, 0,
                "Weihnachtsmarkt Heinsberg\n27.11.2026 bis 23.12.2026", "Lesung: Winterabend\n19.12.2026 bis 19.12.2026");
        Activity detail = start(EventsDetailActivity.class, intent);
        assertEquals("Weihnachtsmarkt Heinsberg\nStadtmarketing Heinsberg\n27.11.2026 bis 23.12.2026\n\n"
                + "Glühwein, Kunsthandwerk und Musik rund um den Markt.", text(detail, R.id.events_detail_text));
    }
}
