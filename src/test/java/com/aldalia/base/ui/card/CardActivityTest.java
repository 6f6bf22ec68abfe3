/*
 * Drives the card screen against the local card service: it waits for the card number with its
 * "Stand:" time, checks the balance and decodes the QR image back to the card number. A menu
 * refresh must then load from the service again, shown by a newer load timestamp, and two taps on
 * the QR code switch brightness and background on and back off.
 */
package com.aldalia.base.ui.card;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;
import com.aldalia.base.network.AdvancedNetworkManager.Action;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cardservice.CardServiceServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    /**
     * Clicks the QR code and checks the brightness at once, then advances the main looper 300 ms
     * so delayed background changes have run before the container's colour is read.
     */
    private static int afterTap(CardActivity activity, View qr, float brightness) {
        qr.performClick();
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return ((ColorDrawable) activity.findViewById(R.id.fragment_container).getBackground()).getColor();
    }

    @Test
    public void showsCardAndBalanceRefreshesAndTogglesBrightness() throws Exception {
        CardServiceServer.start();
        loggedIn();
        CardActivity activity = start(CardActivity.class);
        TextView number = activity.findViewById(R.id.card_cardnumber_text);
        waitFor(() -> number.getText().toString().contains("Stand:"));
        assertTrue(number.getText().toString().matches(CARD + "\nStand: \\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));
        assertEquals("Guthaben: 178 Punkte", ((TextView) activity.findViewById(R.id.card_guthaben_text)).getText().toString());

        ImageView qr = activity.findViewById(R.id.card_qr_code);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals(CARD, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());

        // refresh loads from the card service again, not from the cache
        long loaded = StorageManager.getTimestampDataLoaded(activity, Action.CardAndAccount).getTime();
        // Gives the clock time to move, so the refreshed timestamp in milliseconds can be strictly
        // greater.
        Thread.sleep(5);
        // Cleared so the wait below passes only once the refresh has written the text again.
        number.setText("");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> number.getText().toString().contains("Stand:"));
        assertTrue(StorageManager.getTimestampDataLoaded(activity, Action.CardAndAccount).getTime() > loaded);

        // First tap: full brightness (1) and the text colour; second tap: -1, the window's
        // no-override value, and opaque white.
        assertEquals(activity.getResources().getColor(R.color.bs_text_color), afterTap(activity, qr, 1));
        assertEquals(0xFFFFFFFF, afterTap(activity, qr, -1));
    }
}
