/*
 * Shows a single news entry, using the "Titel" extra as the toolbar title and the "Text" extra as
 * the body; both are filled in by NewsActivity's row click handler.
 */
package com.aldalia.base.ui.news;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.aldalia.base.R;

public class NewsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        String titel = getIntent().getStringExtra("Titel");
        String text = getIntent().getStringExtra("Text");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enabled only when the support action bar exists after setSupportActionBar.
            ab.setDisplayHomeAsUpEnabled(true);
        }

        TextView textView = findViewById(R.id.news_detail_text);
        textView.setText(text);
    }
}
