/*
 * Shows one perk's title, date and description, passed in as intent extras. Once the partner is
 * found, it adds that partner's address and a button that opens the partner's detail screen.
 * onCreate renders the text at once without partner, then starts a background task that loads the
 * partner list and picks the partner matching AkzeptanzstelleRef. When the task finishes, showText
 * runs again and appends the partner block only if a partner was found.
 */
package com.aldalia.base.ui.perks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.Utilities;
import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.partner.PartnerDetailActivity;

import java.util.Date;
import java.util.List;

public class PerksDetailActivity extends AppCompatActivity
{
    private String titel = "";
    private String text = "";
    private String datum = "";
    /**
     * Taken from the intent; -1 when the extra is absent.
     */
    private int partnerRef;

    private TextView textView;
    private Button button;

    /**
     * Null until the task finds a match; decides whether showText adds the partner block and the
     * button.
     */
    private Partner partner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perks_detail);

        titel = Utilities.removeCarriageReturn(getIntent().getStringExtra("Titel"));
        text = Utilities.removeCarriageReturn(getIntent().getStringExtra("Beschreibung"));
        datum = Utilities.removeCarriageReturn(getIntent().getStringExtra("Datum"));
        partnerRef = getIntent().getIntExtra("AkzeptanzstelleRef", -1);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);

        // Show back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        textView = findViewById(R.id.perks_detail_text);
        button = findViewById(R.id.perks_detail_button);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(PerksDetailActivity.this, PartnerDetailActivity.class);
                // The button is visible only while partner is non-null, so a tap passes a partner
                // that was found.
                myIntent.putExtra("partner", PerksDetailActivity.this.partner);
                startActivity(myIntent);
            }
        });

        showText();

        // Cached partner data is accepted if the perks were loaded within the last hour
        Date now = new Date();
        Date lastUpdateDate = StorageManager.getTimestampDataLoaded(this, AdvancedNetworkManager.Action.Angebote);
        // Compares the age in milliseconds against one hour, 3600000 ms. Data loaded 30 minutes
        // ago gives 1800000, which is below the limit, so useCache is true; the timestamp read
        // belongs to the Angebote action.
        boolean useCache = (now.getTime() - lastUpdateDate.getTime()) < 3600000L;

        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(useCache);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    private void showText()
    {
        // Hidden at the start of each call and shown again only when a partner is known.
        button.setVisibility(View.GONE);

        String headerString = titel + "\n" + datum;
        String contentString = "\n\n" + text + "\n\n\n";

        SpannableString string = new SpannableString(headerString + contentString);
        // Span offsets exclude the end. With a six-letter title the bold covers 0 to 6, center
        // alignment covers title, newline and date, and normal alignment covers everything after.
        string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, titel.length(), 0);
        string.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, headerString.length(), 0);
        string.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), headerString.length(), headerString.length() + contentString.length(), 0);
        textView.setText(string);

        if (partner != null)
        {
            button.setVisibility(View.VISIBLE);

            String partnerName = Utilities.removeCarriageReturn(partner.name);
            String partnerAddress = Utilities.removeCarriageReturn(partner.strasse + "\n" + partner.plz + " " + partner.ort);

            SpannableString partnerString = new SpannableString(partnerName + "\n" + partnerAddress);
            partnerString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, partnerName.length(), 0);

            // concat keeps the spans of both parts, so the title stays bold and the partner name
            // is bold after the perk text.
            textView.setText(TextUtils.concat(string, partnerString));
        }
    }

    private class NetworkOperation extends AsyncTask<Boolean, Void, Partner>
    {
        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected Partner doInBackground(Boolean... params)
        {
            try {
                List<Partner> partnerData = StorageManager.getPartner(context, params[0]);
                // A failed lookup and a caught exception both end as null; the stored exception is
                // not shown to the user.
                return Utilities.getPartnerForRef(partnerRef, partnerData);
            }
            catch(AdvancedNetworkManager.ErrorException e)
            {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Partner partner)
        {
            super.onPostExecute(partner);

            // Runs after success and after failure alike; a null partner just renders the text
            // again without the partner section.
            PerksDetailActivity.this.partner = partner;
            showText();
        }
    }
}
