/*
 * Wires an activity's drawer list to the app's top-level screens and keeps the entries and the
 * toolbar icon marked when stored feeds have unread data. The host activity forwards its
 * lifecycle, back and options calls here. onPostCreate and onConfigurationChanged rebuild the
 * entries, while onBackPressed and onOptionsItemSelected close or toggle the drawer. A click
 * starts the screen at the same index in SCREENS, or logs out. Unread state is read from
 * StorageManager on each call, so callers refresh after loading data.
 */
package com.aldalia.base.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.ui.account.AccountActivity;
import com.aldalia.base.ui.campaigns.CampaignsActivity;
import com.aldalia.base.ui.card.CardActivity;
import com.aldalia.base.ui.contact.ContactActivity;
import com.aldalia.base.ui.events.EventsActivity;
import com.aldalia.base.ui.login.LoginActivity;
import com.aldalia.base.ui.news.NewsActivity;
import com.aldalia.base.ui.partner.PartnerActivity;
import com.aldalia.base.ui.perks.PerksActivity;

/**
 * The navigation drawer of the top screens. The activity's layout holds a DrawerLayout
 * (drawer_layout) with the menu list (menu_drawer_list); the last entry logs out.
 */
public class MenuController implements AdapterView.OnItemClickListener {

    /**
     * Appended to a title that has unread data; only this suffix gets the unread colour.
     */
    private static final String UNREAD_MARKER = " \u25cf";

    /**
     * Index-aligned with SCREENS and the unread array in refreshMenu. TITLES has one more entry
     * than SCREENS, the final logout item, which onItemClick detects as position ==
     * SCREENS.length.
     */
    private static final String[] TITLES = {"meine Karte", "mein Konto", "Angebote", "Standardvorteile",
            "News", "Veranstaltungen", "meine Partner", "Kontakt", "Abmelden"};
    private static final Class<?>[] SCREENS = {CardActivity.class, AccountActivity.class, CampaignsActivity.class,
            PerksActivity.class, NewsActivity.class, EventsActivity.class, PartnerActivity.class, ContactActivity.class};

    private final AppCompatActivity activity;
    private final DrawerLayout drawerLayout;
    private final ArrayAdapter<CharSequence> adapter;

    /**
     * The activity's content view must already be set, because both views are looked up here.
     */
    public MenuController(AppCompatActivity activity) {
        this.activity = activity;
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView listView = activity.findViewById(R.id.menu_drawer_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void openMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Closes an open drawer. Returns true when it did, so that the back press goes no further.
     */
    public boolean onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * The toolbar's home item toggles the drawer; any other item is left to the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            openMenu();
        }
        return true;
    }

    public void onPostCreate() {
        refreshMenu();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        refreshMenu();
    }

    /**
     * Rebuilds the entries, marking those whose feed has data that changed since it was opened.
     */
    public void refreshMenu() {
        // Positions follow TITLES, so only campaigns, perks, news and events can be marked. The
        // array is indexed up to TITLES.length and must be at least that long.
        boolean[] unread = {false, false, StorageManager.hasUnreadCampaigns(activity), StorageManager.hasUnreadPerks(activity),
                StorageManager.hasUnreadNews(activity), StorageManager.hasUnreadEvents(activity), false, false, false};
        // Clearing first keeps entries from piling up when this runs again after a load or
        // configuration change.
        adapter.clear();
        for (int i = 0; i < TITLES.length; i++) {
            if (unread[i]) {
                SpannableString title = new SpannableString(TITLES[i] + UNREAD_MARKER);
                // The span starts where the title ends. For "News", 4 characters plus the
                // 2-character marker, it covers indices 4 to 6, so only the marker is coloured.
                title.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.menu_unread)),
                        TITLES[i].length(), title.length(), 0);
                adapter.add(title);
            } else {
                adapter.add(TITLES[i]);
            }
        }
    }

    public int getNavigationIcon(Context context) {
        // Any of the four feeds being unread selects the unread icon variant; the nav_darkmode
        // resource picks the light or the dark set.
        boolean unread = StorageManager.hasUnreadCampaigns(context) || StorageManager.hasUnreadPerks(context)
                || StorageManager.hasUnreadNews(context) || StorageManager.hasUnreadEvents(context);
        if (context.getResources().getBoolean(R.bool.nav_darkmode)) {
            return unread ? R.drawable.ic_menu_unread_light : R.drawable.ic_menu_light;
        }
        return unread ? R.drawable.ic_menu_unread_dark : R.drawable.ic_menu_dark;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes on every click, even for the screen already shown.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (position == SCREENS.length) {
            logout();
        } else if (SCREENS[position] != activity.getClass()) {
            activity.startActivity(new Intent(activity, SCREENS[position]));
        }
    }

    private void logout() {
        StorageManager.setLoggedIn(activity, false);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ShowLogoutMessage", true);
        // Clearing the task removes every screen behind the login, so back cannot return to them;
        // the ShowLogoutMessage extra is set for the login screen to read.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
