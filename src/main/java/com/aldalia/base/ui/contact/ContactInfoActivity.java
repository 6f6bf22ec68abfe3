/*
 * A static screen: its toolbar offers an up arrow, and its one text view is filled from resources
 * when the screen is created.
 */
package com.aldalia.base.ui.contact;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.aldalia.base.R;

/**
 * Shows the operator's contact details from the string resource contact_info_text.
 */
public class ContactInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("Info");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.contact_info_text);
        textView.setText(getResources().getString(R.string.contact_info_text));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts exactly like back, returning to whichever screen opened this one.
        onBackPressed();
        return true;
    }
}
