/*
 * Tests the partner screens against the local card service: the hub's three buttons, the sorted
 * list, the map, a detail screen and the search. Lists are compared as text against SORTED, and
 * tapping a row must open PartnerDetailActivity with the right partner id in its "partner" extra.
 * The map fragment's view is read as a ListView whose first row gives the camera and each further
 * row one marker; in the map test Geocoder is shadowed so only one address resolves.
 */
package com.aldalia.base.ui.partner;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.model.Partner;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import cardservice.CardServiceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PartnerScreensTest {

    // compareToIgnoreCase orders by char code, so "Bä" comes after "Bu"
    private static final String SORTED = "Buchhandlung Lesezeichen Apfelstraße 5 52525 Heinsberg \n"
            + "Bäckerei Jansen Hochstraße 12 52525 Heinsberg \nCafé am Markt Markt 3 52525 Heinsberg \n"
            + "Optik Hansen Konrad-Adenauer-Straße 20 52511 Geilenkirchen \n"
            + "Schuhhaus Peters Sittarder Straße 8 52538 Gangelt \n";

    @Before
    public void setUp() {
        CardServiceServer.start();
        loggedIn();
    }

    /**
     * Asserts the next started intent targets the given screen and returns it so callers can read
     * its extras.
     */
    private static Intent opened(Activity activity, Class<?> screen) {
        Intent intent = nextStarted(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the row and returns the id of the partner of the detail screen it opened. */
    private static int tapToDetail(Activity activity, ListView list, int row) {
        // Builds the row's view from the adapter and clicks it with row as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return ((Partner) opened(activity, PartnerDetailActivity.class).getSerializableExtra("partner")).id;
    }

    /**
     * Finds the partner by id among the stored partners; an unknown id fails the test with that
     * id.
     */
    private static Partner partner(int id) throws Exception {
        for (Partner p : StorageManager.getPartner(context(), false)) {
            if (p.id == id) return p;
        }
        throw new AssertionError(id);
    }

    private static PartnerDetailActivity detail(Partner partner) {
        return start(PartnerDetailActivity.class, new Intent(context(), PartnerDetailActivity.class).putExtra("partner", partner));
    }

    private static String text(Activity detail) {
        return ((TextView) detail.findViewById(R.id.partner_detail_text)).getText().toString();
    }

    private static ListView mapRows(PartnerMapActivity map) throws Exception {
        ListView rows = (ListView) map.getSupportFragmentManager().findFragmentById(R.id.partner_map).getView();
        // More than one row means at least one marker has been added after the camera row.
        waitFor(() -> rows.getAdapter().getCount() > 1);
        return rows;
    }

    @Test
    public void hubButtonsOpenTheThreePartnerScreens() {
        PartnerActivity hub = start(PartnerActivity.class);
        hub.findViewById(R.id.partner_button_merchant).performClick();
        opened(hub, PartnerListActivity.class);
        hub.findViewById(R.id.partner_button_map).performClick();
        opened(hub, PartnerMapActivity.class);
        hub.findViewById(R.id.partner_button_search).performClick();
        opened(hub, PartnerSearchActivity.class);
    }

    @Test
    public void listShowsAllPartnersSortedAndOpensDetail() throws Exception {
        PartnerListActivity activity = start(PartnerListActivity.class);
        ListView list = activity.findViewById(R.id.partner_list_listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(SORTED, listText(list));
        // Row 1 of SORTED is Bäckerei Jansen, expected to carry id 101.
        assertEquals(101, tapToDetail(activity, list, 1));
    }

    /** SDK 35's Geocoder waits 60 s for a missing service; this one knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only the exact string "Sittarder Straße 8, 52538 Gangelt" resolves; any other name
            // gets an empty list, so only Schuhhaus Peters is geocoded.
            Address address = new Address(Locale.GERMANY);
            // 50.9917, 5.9967 show in the map rows rounded as 50.99, 6.00.
            address.setLatitude(50.9917);
            address.setLongitude(5.9967);
            return name.equals("Sittarder Straße 8, 52538 Gangelt") ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void mapShowsAMarkerPerPartnerAndOpensDetail() throws Exception {
        PartnerMapActivity map = start(PartnerMapActivity.class);
        ListView rows = mapRows(map);
        // Schuhhaus Peters has no Loc: placed at its geocoded address
        assertEquals("Karte um 51.01, 6.06 \nBäckerei Jansen\n51.06, 6.10 \nBuchhandlung Lesezeichen\n51.06, 6.10 \n"
                + "Café am Markt\n51.06, 6.10 \nOptik Hansen\n50.97, 6.12 \nSchuhhaus Peters\n50.99, 6.00 \n", listText(rows));
        // Row 0 is the camera, so row 5 is Schuhhaus Peters, id 105.
        assertEquals(105, tapToDetail(map, rows, 5));
    }

    @Test
    public void detailMapActionShowsOnlyThatPartner() throws Exception {
        PartnerDetailActivity detail = detail(partner(103));
        shadowOf(detail).clickMenuItem(R.id.action_map);
        Intent intent = opened(detail, PartnerMapActivity.class);
        // The map action asks for single mode and passes the partner itself.
        assertTrue(intent.getBooleanExtra("singleMode", false));
        assertEquals(103, ((Partner) intent.getSerializableExtra("singleLocationPartner")).id);
        // Waits until the detail's own load has shown its campaign.
        waitFor(() -> text(detail).contains("Angebot:"));

        PartnerMapActivity map = start(PartnerMapActivity.class, intent);
        // Single mode gives one marker, and the camera row equals Café am Markt's position.
        assertEquals("Karte um 51.06, 6.10 \nCafé am Markt\n51.06, 6.10 \n", listText(mapRows(map)));
        // The one-element array lets the lambda hand the position out; it is read right after
        // getMapAsync, so the callback must already have run.
        CameraPosition[] camera = new CameraPosition[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.partner_map))
                .getMapAsync(m -> camera[0] = m.getCameraPosition());
        // 51.0637, 6.0974 match the rounded 51.06, 6.10 of the rows; zoom 15 is the single-partner
        // view.
        assertEquals(51.0637, camera[0].target.latitude, 1e-9);
        assertEquals(6.0974, camera[0].target.longitude, 1e-9);
        assertEquals(15f, camera[0].zoom, 0f);
    }

    @Test
    public void searchFiltersByNameOrBrancheSortedAndOpensDetail() throws Exception {
        PartnerSearchActivity activity = start(PartnerSearchActivity.class);
        ListView list = activity.findViewById(R.id.partner_search_listView);
        EditText search = activity.findViewById(R.id.partner_search_editText);
        // typed before the load ends: applied when the partners arrive
        search.setText("EN");
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Case is ignored: rows 0, 1 and 3, Buchhandlung Lesezeichen, Bäckerei Jansen and Optik
        // Hansen, each have "en" in the name.
        assertEquals(rows(0, 1, 3), listText(list));
        search.setText("einzelHANDEL");
        // No name here contains "einzelhandel", so rows 0 and 4 match by branche; the list still
        // keeps SORTED's order.
        assertEquals(rows(0, 4), listText(list));
        // In the filtered list row 1 is Schuhhaus Peters, id 105.
        assertEquals(105, tapToDetail(activity, list, 1));
        search.setText("");
        // An empty search shows every partner again.
        assertEquals(SORTED, listText(list));
    }

    private static String rows(int... index) {
        // Joins the chosen SORTED lines in the given order, each with its '\n' restored.
        StringBuilder rows = new StringBuilder();
        for (int i : index) rows.append(SORTED.split("\n")[i]).append('\n');
        return rows.toString();
    }

    @Test
    public void detailShowsPartnerTextAndOnlyItsCampaigns() throws Exception {
        // AsyncTasks run one after another: once the second shows its campaign, the first has ended
        PartnerDetailActivity without = detail(partner(105));
        PartnerDetailActivity with = detail(partner(103));
        waitFor(() -> text(with).contains("Angebot:"));
        // Partner 105 has no campaign, so its text ends after the discount line.
        assertEquals("Schuhhaus Peters\n\nSittarder Straße 8\n52538 Gangelt\n\nTelefon: 02454 567890\n\n"
                + "Mo-Sa 9:30-18:00 Uhr\n\nRabattsatz: 4 %", text(without));
        // Only the campaign of partner 103 follows its discount line; no other partner's campaign
        // appears.
        assertEquals("Café am Markt\n\nMarkt 3\n52525 Heinsberg\n\nTelefon: 02452 345678\n\nwww.cafe-am-markt.example\n\n"
                + "Di-So 9:00-18:00 Uhr\n\nRabattsatz: 10 %\n\nAngebot: Frühstück für zwei\n01.12.2026 bis 31.12.2026\n\n"
                + "Zwei Frühstücke zum Preis von einem, jeden Sonntag im Dezember.", text(with));
    }
}
