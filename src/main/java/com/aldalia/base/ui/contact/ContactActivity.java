/*
 * Contact hub screen: four buttons, each opening its own contact sub-screen, share a single click
 * handler that dispatches on view id. Toolbar navigation and drawer lifecycle events go to a
 * MenuController, which gets the first chance to consume back presses and option selections before
 * the activity's default handling runs.
 */
package com.aldalia.base.ui.contact;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.aldalia.base.R;
import com.aldalia.base.ui.MenuController;

/**
 * The activity is its own click listener for all four buttons, so onClick must tell them apart by
 * id.
 */
public class ContactActivity extends AppCompatActivity implements View.OnClickListener {
    private MenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Kontakt");
        setSupportActionBar(toolbar);
        menuController = new MenuController(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                menuController.openMenu();
            }
        });
        // The icon comes from the controller, and the click listener above opens its menu.
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        Button btnInfo = findViewById(R.id.contact_button_info);
        Button btnMessage = findViewById(R.id.contact_button_message);
        Button btnNewsletter = findViewById(R.id.contact_button_newsletter);
        Button btnPush = findViewById(R.id.contact_button_push);
        btnInfo.setOnClickListener(this);
        btnMessage.setOnClickListener(this);
        btnNewsletter.setOnClickListener(this);
        btnPush.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after onCreate has finished, so the controller sees the toolbar that onCreate
        // set up.
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change, such as a rotation, is passed on so the controller can adjust to
        // it.
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The controller handles back first; the activity navigates back only when the controller
        // reports that it did not handle it.
        if (! menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuController.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the clicked button id to the activity to start; an id matching none of the four does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.contact_button_info) {
            Intent intent = new Intent(this, ContactInfoActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.contact_button_message) {
            Intent intent = new Intent(this, ContactMessageActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.contact_button_newsletter) {
            Intent intent = new Intent(this, ContactNewsletterActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.contact_button_push) {
            Intent intent = new Intent(this, ContactPushActivity.class);
            startActivity(intent);
        }
    }
}
