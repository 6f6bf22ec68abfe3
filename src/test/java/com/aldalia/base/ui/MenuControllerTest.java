/*
 * Tests the navigation drawer on ContactActivity. It checks opening from the toolbar icon, closing
 * with back, entries that start screens or log out, and the unread marker for news. setUp logs in,
 * starts the screen and keeps the drawer and entry list in fields. changedFeedIsMarkedUnread calls
 * setUp again so those fields point at a freshly built menu.
 */
package com.aldalia.base.ui;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.ui.contact.ContactActivity;
import com.aldalia.base.ui.login.LoginActivity;
import com.aldalia.base.ui.news.NewsActivity;

import cardservice.CardServiceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {

    private ContactActivity activity;
    private DrawerLayout drawer;
    private ListView entries;

    @Before
    public void setUp() {
        loggedIn();
        activity = start(ContactActivity.class);
        drawer = activity.findViewById(R.id.drawer_layout);
        entries = activity.findViewById(R.id.menu_drawer_list);
    }

    /** Runs the drawer's slide animation, which Robolectric advances only when it draws. */
    private void settle() {
        // Sixty steps of 16 ms, about 960 ms of looper time. computeScroll after each step moves
        // the drawer's scroller forward.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private View navigationButton() {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child of the toolbar is taken to be the navigation icon.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    private Intent tapEntry(String title) {
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by prefix, because a title can carry a trailing marker such as
            // the dot on News.
            if (entries.getAdapter().getItem(i).toString().startsWith(title)) {
                // The click passes the row view with position and id both i. The result is null
                // when the entry starts nothing.
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                return nextStarted(activity);
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void toolbarIconOpensDrawerAndBackClosesIt() {
        navigationButton().performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open only closes the drawer. The activity must not finish.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void entriesOpenTheirScreens() {
        assertEquals(NewsActivity.class.getName(), tapEntry("News").getComponent().getClassName());
        // Tapping Kontakt while already on ContactActivity starts no screen.
        assertNull(tapEntry("Kontakt"));
    }

    @Test
    public void logoutOpensLoginWithMessage() {
        // Logout clears the login flag, finishes the screen and starts LoginActivity. Started with
        // that intent, LoginActivity shows a dialog titled with the logout message.
        Intent login = tapEntry("Abmelden");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(StorageManager.isLoggedIn(activity));
        assertTrue(activity.isFinishing());
        start(LoginActivity.class, login);
        assertEquals("Sie haben sich erfolgreich abgemeldet",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void changedFeedIsMarkedUnread() throws Exception {
        CardServiceServer.start();
        NewsActivity news = start(NewsActivity.class);
        ListView list = news.findViewById(R.id.news_listView);
        // Waits until rows are shown and then checks that the news count as read.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertFalse(StorageManager.hasUnreadNews(news));

        // The 5 ms pause makes anything recorded after this later than the earlier time stamps.
        // The push extras are then delivered to LoginActivity.
        SystemClock.sleep(5);
        Bundle push = new Bundle();
        push.putString("notification_title", "Neu");
        push.putString("news_id", "7");
        start(LoginActivity.class, new Intent(context(), LoginActivity.class).putExtras(push));

        // Rebuilds the contact screen so that its drawer reads the new unread state.
        setUp();
        // Entry 4 is News and must carry the dot, entry 5 must not, and the toolbar icon must
        // switch to the unread drawable.
        assertTrue(entries.getAdapter().getItem(4).toString().startsWith("News \u25cf"));
        assertFalse(entries.getAdapter().getItem(5).toString().contains("\u25cf"));
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        assertEquals(R.drawable.ic_menu_unread_light, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }
}
