/*
 * Shows a single event whose title, organizer, date and body arrive as intent extras, with the
 * title also used as the toolbar title. showText joins these into one text and styles it. The
 * title is bold, the title, organizer and date block is centred, and the body is left-aligned.
 */
package com.aldalia.base.ui.events;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.aldalia.base.R;

public class EventsDetailActivity extends AppCompatActivity {

    /**
     * Filled from the intent in onCreate before showText reads them.
     */
    private String titel = "";
    private String text = "";
    private String veranstalter = "";
    private String datum = "";
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_detail);

        titel = getIntent().getStringExtra("Titel");
        text = getIntent().getStringExtra("Text");
        veranstalter = getIntent().getStringExtra("Veranstalter");
        datum = getIntent().getStringExtra("Datum");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textView = findViewById(R.id.events_detail_text);

        showText();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The local text shadows the field. Below, text.length() is the combined length and
     * this.text.length() is the body length, so their difference is where the body starts.
     * Example: title "Fest", organizer "Club", date "Mai" and body "Hallo" give "Fest\n" plus
     * "Club\n" plus "Mai\n\n" plus "Hallo", 20 characters in all. Bold covers 0 to 4, centring
     * covers 0 to 15 and left alignment covers 15 to 20.
     */
    private void showText() {
        String text = "";

        text += this.titel + "\n";
        text += this.veranstalter + "\n";
        text += this.datum + "\n\n";
        text += this.text;

        SpannableString string = new SpannableString(text);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        string.setSpan(styleBold, 0, this.titel.length(), 0);
        AlignmentSpan.Standard alignmentSpanCenter = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        string.setSpan(alignmentSpanCenter, 0, text.length() - this.text.length(), 0);
        AlignmentSpan.Standard alignmentSpanLeft = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        string.setSpan(alignmentSpanLeft, text.length() - this.text.length(), text.length(), 0);

        textView.setText(string);
    }

}
