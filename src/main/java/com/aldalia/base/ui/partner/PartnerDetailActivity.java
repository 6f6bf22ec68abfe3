/*
 * Shows one partner's address and contact details, followed by the campaigns that belong to that
 * partner. The partner comes from the "partner" intent extra and is shown at once with an empty
 * campaign list. A background task then loads all campaigns, using the cache when they were loaded
 * less than an hour ago, keeps those that belong to this partner and calls showText again. The map
 * menu item opens PartnerMapActivity focused on this partner.
 */
package com.aldalia.base.ui.partner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.Utilities;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerDetailActivity extends AppCompatActivity {

    /**
     * Must be present in the intent; onCreate and showText read its fields without a null check.
     */
    private Partner partner;
    private TextView textView;
    /**
     * Starts empty so the first showText call lists only the partner details; it is replaced only
     * after a successful load.
     */
    private List<JSONObject> campaigns = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_detail);

        partner = (Partner) getIntent().getSerializableExtra("partner");

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(partner.name);
        setSupportActionBar(toolbar);

        // enable back button
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // setup view
        textView = findViewById(R.id.partner_detail_text);
        // The details appear before the campaigns finish loading; onPostExecute re-renders them
        // with the campaigns.
        showText();

        // load data
        Date now = new Date();
        Date lastUpdate = StorageManager.getTimestampDataLoaded(this, AdvancedNetworkManager.Action.Angebote);
        // Example: a load 30 minutes ago gives 1,800,000 ms, which is under 3,600,000, so the
        // cache is used; a load two hours ago gives 7,200,000 ms, so false is passed.
        boolean useCache = now.getTime() - lastUpdate.getTime() < 3600 * 1000; // 1 hour

        NetworkOperation op = new NetworkOperation();
        op.context = this;
        op.execute(useCache);
    }

    // Toolbar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_partner_detail, menu);
        boolean isDark = getResources().getBoolean(R.bool.nav_darkmode);
        // In dark navigation mode the light place icon is used, otherwise the dark one.
        menu.findItem(R.id.action_map).setIcon(isDark ? R.drawable.ic_action_place_light : R.drawable.ic_action_place_dark);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map: {
                Intent intent = new Intent(this, PartnerMapActivity.class);
                // singleMode and the partner tell the map screen to show this one location; the
                // partner is passed as a Serializable extra, the same way this screen reads it.
                intent.putExtra("singleMode", true);
                intent.putExtra("singleLocationPartner", partner);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, returning to whichever screen opened this one.
        onBackPressed();
        return true;
    }

    // Data

    private class NetworkOperation extends AsyncTask<Boolean, Void, JSONArray>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected JSONArray doInBackground(Boolean... params) {
            try {
                return StorageManager.getCampaigns(context, params[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // On failure the previous campaigns stay, which are empty after the first load, and
            // showText still runs.
            if (result == null) {
                String errorMessage = exception != null ? exception.errorMessage : "Ein unbekannter Fehler ist aufgetreten";
                if (!isFinishing()) {
                    new AlertDialog.Builder(PartnerDetailActivity.this).setTitle("Fehler").setMessage(errorMessage).setPositiveButton("Schließen", null).show();
                }
            }
            else {
                // The full array is turned into a list, then narrowed by Utilities to the entries
                // for this partner.
                campaigns = Utilities.jsonArrayToList(result);
                campaigns = Utilities.getCampaignsForPartner(partner, campaigns);
            }

            showText();
        }
    }

    // View

    private void showText() {
        // The text is built as name, a blank line, street, then postcode and city; each optional
        // field is appended after a blank line only when it is non-null. The discount rate also
        // needs the resource flag to be true.
        String text = partner.name.trim() + "\n\n" + partner.strasse.trim() + "\n" + partner.plz.trim() + " " + partner.ort.trim();

        if (partner.telefon != null) {
            text += "\n\nTelefon: " + partner.telefon.trim();
        }
        if (partner.webseite != null) {
            text += "\n\n" + partner.webseite.trim();
        }
        if (partner.öffnungszeiten != null) {
            text += "\n\n" + partner.öffnungszeiten.trim();
        }
        if (partner.rabattsatz != null && getResources().getBoolean(R.bool.partner_details_show_rabattsatz)) {
            text += "\n\nRabattsatz: " + partner.rabattsatz.trim() + " %";
        }

        String titlePart = Utilities.removeCarriageReturn(partner.name);
        String textPart = Utilities.removeCarriageReturn(text);
        SpannableString partnerText = new SpannableString(textPart);
        // The bold span covers the first titlePart.length() characters of textPart, which begins
        // with the name. Example: name "Cafe", street "Main 1", postcode "12345" and city "Town"
        // give "Cafe\n\nMain 1\n12345 Town", with characters 0 to 4 in bold.
        partnerText.setSpan(new StyleSpan(Typeface.BOLD), 0, titlePart.length(), 0);
        // Concatenating through TextUtils keeps the spans, so the partner block and every campaign
        // keep their own bold ranges.
        CharSequence deals = TextUtils.concat(partnerText);
        for (JSONObject campaign : campaigns) {

            // optString returns an empty string for a missing key, so a campaign without a title
            // or text still gets an entry, with blank parts.
            String heading = campaign.optString("Titel");
            String subheading = campaign.optString("Text");
            if (heading != null && subheading != null) {
                String dealHeading = Utilities.removeCarriageReturn("\n\nAngebot: " + heading + "\n");
                // Each campaign block is the heading line, then the date string from Utilities, a
                // blank line and the campaign text. Only the heading part, including its two
                // leading newlines, is bold.
                String dealSubheading = Utilities.removeCarriageReturn(dealHeading + Utilities.dateString(campaign) + "\n\n" + subheading);

                SpannableString dealText = new SpannableString(dealSubheading);
                dealText.setSpan(new StyleSpan(Typeface.BOLD), 0, dealHeading.length(), 0);
                deals = TextUtils.concat(deals, dealText);
            }
        }
        textView.setText(deals);
    }
}
