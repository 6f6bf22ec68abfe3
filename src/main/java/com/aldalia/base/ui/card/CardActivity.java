/*
 * Shows the customer's card: a QR code and the stored card number, plus a balance line that starts
 * as a placeholder and is filled in once a background AsyncTask fetches the customer through
 * StorageManager. The fetch starts in onCreateOptionsMenu rather than onCreate, because loading
 * disables and re-enables the refresh item through the menu field, and that field exists only
 * after inflation. The refresh action repeats the fetch without the cache. Tapping the QR code
 * toggles a focus mode that animates the background colour and overrides window brightness. Drawer
 * and back events are forwarded to a MenuController first.
 */
package com.aldalia.base.ui.card;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.manager.Utilities;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.ui.MenuController;

import java.util.Date;

/**
 * The lint suppressions cover the string concatenation passed to setText and the default-locale
 * formatting used in this activity.
 */
@SuppressLint({"DefaultLocale", "SetTextI18n"})
public class CardActivity extends AppCompatActivity {
    // Kept from onCreateOptionsMenu and null before it; loadData and onPostExecute both use it to
    // toggle the refresh item.
    private Menu menu;
    private MenuController menuController;
    private TextView guthabenTextView;
    private TextView cardnumberTextView;
    private RelativeLayout backgroundView;
    // Whether the QR focus look is on; it starts off and flips on each tap.
    private boolean focusMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        // Records that this screen was opened, under the same CardAndAccount key that is later
        // used to read the load timestamp.
        StorageManager.setTimestampViewOpened(this, AdvancedNetworkManager.Action.CardAndAccount);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitle("meine Karte");
        setSupportActionBar(toolbar);
        menuController = new MenuController(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                menuController.openMenu();
            }
        });
        toolbar.setNavigationIcon(menuController.getNavigationIcon(this));

        backgroundView = findViewById(R.id.fragment_container);
        guthabenTextView = findViewById(R.id.card_guthaben_text);
        cardnumberTextView = findViewById(R.id.card_cardnumber_text);

        ImageView imageView = findViewById(R.id.card_qr_code);
        String cardnumber = StorageManager.getData(this).cardnumber;
        String euro = getResources().getString(R.string.card_balance_suffix);
        // The balance is unknown until the customer load finishes, so a question mark with the
        // currency suffix is shown first.
        guthabenTextView.setText("Guthaben: ? " + euro);
        // createQRCode returns null when encoding fails, which leaves the image view without a
        // bitmap.
        imageView.setImageBitmap(createQRCode(cardnumber));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapOnQrCode();
            }
        });
        cardnumberTextView.setText(cardnumber);

        // A launch intent can carry a notification to show at once: when ShowNotification is true,
        // its title and message extras, or empty text if absent, go into a dialog with a single
        // close button.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean("ShowNotification")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(bundle.getString("notification_title", ""));
            alert.setMessage(bundle.getString("notification_message", ""));
            alert.setPositiveButton("Schließen", null);
            alert.show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        menuController.onPostCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        menuController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (! menuController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        getMenuInflater().inflate(R.menu.menu_card, theMenu);
        menu = theMenu;
        Utilities.enableRefreshMenuItem(this, menu);

        // A true AppJustStarted extra forces a fresh fetch; any other launch lets the load use
        // cached data.
        boolean useCache = !(getIntent().getBooleanExtra("AppJustStarted", false));
        loadData(useCache);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The MenuController is asked first, so selections it consumes never reach the refresh
        // check.
        if (menuController.onOptionsItemSelected(item))
            return true;

        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            loadData(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadData(boolean useCache) {
        // The refresh item stays disabled until onPostExecute re-enables it, so repeated taps
        // cannot start overlapping loads.
        Utilities.disableRefreshMenuItem(menu);

        NetworkOperation networkOperation = new NetworkOperation();
        networkOperation.context = this;
        networkOperation.execute(useCache);
    }

    // Loads the customer off the main thread; the Boolean parameter is the useCache flag, read as
    // the first varargs element.
    private class NetworkOperation extends AsyncTask<Boolean, Void, StorageManager.Customer> {
        /**
         * Set only when the load throws ErrorException; its errorMessage is then shown in the
         * error dialog.
         */
        AdvancedNetworkManager.ErrorException ex;
        Context context;

        @Override
        protected StorageManager.Customer doInBackground(Boolean... useCache) {
            try {
                return StorageManager.getCustomer(context, useCache[0]);
            }
            catch (AdvancedNetworkManager.ErrorException e) {
                // The failure becomes a null result so that onPostExecute, on the main thread, can
                // report it.
                ex = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(StorageManager.Customer customer) {
            super.onPostExecute(customer);
            if (customer == null) {
                // A null customer with no stored exception gets a generic message.
                String errorMessage = (ex == null) ? "Ein unbekannter Fehler ist aufgetreten" : ex.errorMessage;
                // The dialog is skipped once the activity is finishing.
                if ( ! isFinishing() )
                    new AlertDialog.Builder(CardActivity.this)
                        .setTitle("Fehler")
                        .setMessage(errorMessage)
                        .setPositiveButton("Schließen", null)
                        .show();
            }
            else {
                // punkte is parsed with 0 passed as the default value.
                int points = Utilities.parseInt(customer.punkte, 0);
                // A boolean resource chooses the format, a euro string or a points string, after
                // the same Guthaben prefix.
                if (getResources().getBoolean(R.bool.card_balance_is_euro)) {
                    String pointsString = Utilities.euroString(points);
                    guthabenTextView.setText("Guthaben: " + pointsString);
                }
                else {
                    String pointsString = Utilities.pointsString(points);
                    guthabenTextView.setText("Guthaben: " + pointsString);
                }

                guthabenTextView.setTypeface(guthabenTextView.getTypeface(), Typeface.BOLD);

                // The card number gains a second line with the load time in dd.MM.yy HH:mm form,
                // but only when a timestamp for CardAndAccount is stored.
                String text = StorageManager.getData(CardActivity.this).cardnumber;
                Date timestamp = StorageManager.getTimestampDataLoaded(this.context, AdvancedNetworkManager.Action.CardAndAccount);
                if (timestamp != null) {
                    CharSequence timeString = DateFormat.format("dd.MM.yy  HH:mm", timestamp);
                    text += "\nStand: " + timeString;
                }
                cardnumberTextView.setText(text);
            }
            // This runs after both branches, so refresh becomes available again whether the load
            // succeeded or failed.
            Utilities.enableRefreshMenuItem(this.context, menu);
            menuController.refreshMenu();
        }
    }

    // Toggles a white background and full screen brightness to make the QR code easier to scan
    private void tapOnQrCode() {
        focusMode = !focusMode;
        int color = getResources().getColor(R.color.bs_text_color);
        // Entering focus mode animates from white to bs_text_color, and leaving animates from
        // bs_text_color back to white; ArgbEvaluator blends the colours over 200 ms instead of
        // jumping.
        ObjectAnimator backgroundAnim = ObjectAnimator.ofObject(backgroundView, "backgroundColor", new ArgbEvaluator(),
                focusMode ? Color.WHITE : color, !focusMode ? Color.WHITE : color);
        backgroundAnim.setDuration(200);
        backgroundAnim.start();

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A brightness of 1 forces full brightness; -1 hands brightness back to the user's
        // setting.
        if (focusMode) {
            layout.screenBrightness = 1;
        }
        else {
            layout.screenBrightness = -1;
        }
        // The modified attributes must be set on the window again for the change to apply.
        getWindow().setAttributes(layout);
    }

    // Renders s as a 512 by 512 QR bitmap, or returns null after printing the stack trace when
    // zxing throws WriterException.
    private Bitmap createQRCode(String s) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            final int MAX_SIZE = 512;
            BitMatrix bitMatrix = writer.encode(s, BarcodeFormat.QR_CODE, MAX_SIZE, MAX_SIZE);
            // The size is read back from the matrix rather than assumed to be MAX_SIZE.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for black and white modules.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Each set matrix cell becomes a black pixel and each clear cell a white one; at 512
            // by 512 that is 262,144 setPixel calls.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int color = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    bmp.setPixel(x, y, color);
                }
            }
            return bmp;
        }
        catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
