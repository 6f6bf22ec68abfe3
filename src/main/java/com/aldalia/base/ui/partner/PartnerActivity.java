/*
 * Partner hub screen with three buttons that open the partner list, the partner map and the
 * partner search. It stamps the Partner view as opened, then sets up the same toolbar and
 * side-menu wiring as the news screen: the navigation button opens the MenuController menu, and
 * onPostCreate, configuration changes, back presses and menu items go to the controller first.
 * onClick maps the tapped button to the activity it starts.
 */
package com.aldalia.base.ui.partner;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.MenuController;

/**
 * Acts as the click listener for all three buttons, so onClick picks the target screen by view id.
 */
public class PartnerActivity extends AppCompatActivity implements View.OnClickListener {

    private MenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner);

        // Recorded on every creation, including recreation after a configuration change that is
        // not handled in place.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.Partner);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("meine Partner");
        setSupportActionBar(toolbar);

        // setup menu controller
        menuController = new MenuController(this);

        // The navigation button opens the side menu rather than navigating up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuController.openMenu();
            }
        });
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        // setup buttons
        Button merchantButton = findViewById(R.id.partner_button_merchant);
        Button mapButton = findViewById(R.id.partner_button_map);
        Button searchButton = findViewById(R.id.partner_button_search);
        // All three buttons share this activity as their listener; onClick tells them apart by
        // view id.
        merchantButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Forwarded after the superclass call so the menu controller sees the finished view setup.
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // notify menu controller
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        boolean handled = menuController.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only items the menu controller leaves unhandled reach the default handling.
        boolean handled = menuController.onOptionsItemSelected(item);
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Stays null for any view id not matched below, and then nothing is started.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.partner_button_merchant:
                intent = new Intent(this, PartnerListActivity.class);
                break;
            case R.id.partner_button_map:
                intent = new Intent(this, PartnerMapActivity.class);
                break;
            case R.id.partner_button_search:
                intent = new Intent(this, PartnerSearchActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
