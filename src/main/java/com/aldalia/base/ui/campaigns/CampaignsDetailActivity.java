/*
 * Shows one campaign's title, date and text taken from intent extras, then looks up the partner
 * whose reference came in as AkzeptanzstelleRef in a background task. showText builds the text
 * immediately with no partner and runs again when the task finishes. If a partner was found, it
 * appends the partner's name and address and reveals a button that opens the partner's detail
 * screen. The partner list is loaded from cache when the Angebote data was loaded less than an
 * hour ago.
 */
package com.aldalia.base.ui.campaigns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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

public class CampaignsDetailActivity extends AppCompatActivity {

    private TextView textView;
    private Button button;
    /**
     * Stays null until the task finds a match. The button is visible only when it is non-null, so
     * a click always passes a partner.
     */
    private Partner partner;

    private String titel = "";
    private String text = "";
    private String datum = "";
    private int partnerRef;

    //	----------------------------------------
    //	Activity life cycle
    //	----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns_detail);

        // get parameters
        titel = Utilities.removeCarriageReturn(getIntent().getStringExtra("Titel"));
        text = Utilities.removeCarriageReturn(getIntent().getStringExtra("Text"));
        datum = Utilities.removeCarriageReturn(getIntent().getStringExtra("Datum"));
        // Defaults to -1 when the extra is missing.
        partnerRef = getIntent().getIntExtra("AkzeptanzstelleRef", -1);

        // toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle(titel);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textView = findViewById(R.id.campaigns_detail_text);
        button = findViewById(R.id.campaigns_detail_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampaignsDetailActivity.this, PartnerDetailActivity.class);
                intent.putExtra("partner", partner);
                startActivity(intent);
            }
        });
        showText();

        // data loaded within the last hour
        Date currentDate = new Date();
        // 3600000 ms is one hour. For example, data loaded 30 minutes ago gives 1800000, which is
        // less than 3600000, so the cache is used.
        boolean useCache = (currentDate.getTime() - StorageManager.getTimestampDataLoaded(this, AdvancedNetworkManager.Action.Angebote).getTime()) < 3600000L;
        NetworkOperation operation = new NetworkOperation();
        operation.context = this;
        operation.execute(useCache);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void showText() {
        // Hidden on each rebuild and shown again below only when partner is set.
        button.setVisibility(View.GONE); // will be displayed once we have loaded the partner

        // build text
        SpannableString textTitle = new SpannableString(titel + "\n" + datum);
        SpannableString textMessage = new SpannableString("\n\n" + text + "\n\n\n");
        // Concatenating through a String drops any spans, so all styling is applied afterwards to
        // textDescription.
        SpannableString textDescription = new SpannableString(textTitle + "" + textMessage);

        final StyleSpan TITLE_FONT_STYLE = new StyleSpan(Typeface.BOLD);
        final AlignmentSpan.Standard TITLE_FONT_ALIGNMENT = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        final AlignmentSpan.Standard MESSAGE_FONT_ALIGNMENT = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);

        // Bold covers only titel, centring covers the title and date, and normal alignment covers
        // the message. For example, a titel of length 4 and a datum of length 5 give textTitle
        // length 10: bold spans 0–4, centring 0–10, and the message starts at 10.
        textDescription.setSpan(TITLE_FONT_STYLE, 0, titel.length(), 0);
        textDescription.setSpan(TITLE_FONT_ALIGNMENT, 0, textTitle.length(), 0);
        textDescription.setSpan(MESSAGE_FONT_ALIGNMENT, textTitle.length(), textTitle.length() + textMessage.length(), 0);
        textView.setText(textDescription);

        // show partner info if available
        if (partner != null) {
            button.setVisibility(View.VISIBLE);

            String name = Utilities.removeCarriageReturn(partner.name);
            String address = Utilities.removeCarriageReturn(partner.strasse + "\n" + partner.plz + " " + partner.ort);

            SpannableString spannablePartnerName = new SpannableString(name + "\n" + address);
            spannablePartnerName.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
            // TextUtils.concat keeps the spans of both parts, and setText replaces the text set
            // above.
            textView.setText(TextUtils.concat(textDescription, spannablePartnerName));
        }
    }

    //	----------------------------------------
    //	network operation
    //	----------------------------------------

    private class NetworkOperation extends AsyncTask<Boolean, Void, Partner> {

        Context context;
        AdvancedNetworkManager.ErrorException exception;

        @Override
        protected Partner doInBackground(Boolean... arg0) {

            try {
                List<Partner> values = StorageManager.getPartner(context, arg0[0]);
                // An ErrorException ends in null just like a reference with no match, so both show
                // only the campaign text.
                return Utilities.getPartnerForRef(partnerRef, values);
            } catch (AdvancedNetworkManager.ErrorException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Partner result) {
            super.onPostExecute(result);

            // errors are not shown; without a partner only the text is displayed

            // update content view
            partner = result;
            // showText rebuilds the whole text and replaces it with setText, so a second call does
            // not duplicate content.
            showText();
        }

    }
}
