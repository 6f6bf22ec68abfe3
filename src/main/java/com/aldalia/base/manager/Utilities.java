/*
 * Static helpers for the manager layer: JSON accessors that return null or skip entries instead of
 * throwing, German-locale formatting of points and cent amounts, enabling and disabling the
 * refresh menu item, and lookups that join campaigns and partners through AkzeptanzstelleRef and
 * the partner id. StorageManager uses jsonArrayToList to turn the partner array into objects
 * before Partner parses them.
 */
package com.aldalia.base.manager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.aldalia.base.R;
import com.aldalia.base.manager.model.Partner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No constants, so this enum serves only as a holder for static methods.
 */
public enum Utilities {

    ;

    /**
     * Keeps only elements that are JSON objects, in order; e.g. [{...}, 5, null] gives a list of
     * one object.
     */
    public static List<JSONObject> jsonArrayToList(JSONArray jsonArray) {
        int length = jsonArray.length();
        List<JSONObject> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Null when the key is missing or its value cannot be read as an int, so callers can tell
     * "absent" from zero.
     */
    public static Integer jsonOptInteger(JSONObject obj, String key) {
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Double jsonOptDouble(JSONObject obj, String key) {
        try {
            return obj.getDouble(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when the key is missing; the text "null" is also turned into null, so a JSON null value
     * does not reach callers as a string.
     */
    public static String jsonOptString(JSONObject obj, String key) {
        String value = obj.optString(key, null);
        return ("null".equals(value)) ? null : value;
    }

    /**
     * Does nothing for a null menu; otherwise expects the menu to contain the action_refresh item.
     */
    public static void enableRefreshMenuItem(Context context, Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_refresh);
            // The light icon is used when the nav_darkmode resource is true, the dark one
            // otherwise; setting a fresh resource icon also drops the tint applied by
            // disableRefreshMenuItem.
            item.setIcon((context.getResources().getBoolean(R.bool.nav_darkmode)) ? R.drawable.ic_action_refresh_light : R.drawable.ic_action_refresh_dark);
            item.setEnabled(true);
        }
    }

    public static void disableRefreshMenuItem(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_refresh);
            Drawable drawable = item.getIcon();
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // users of the same icon resource.
            drawable.mutate().setColorFilter(0xffbbbbbb, PorterDuff.Mode.SRC_IN);
            item.setEnabled(false);
            item.setIcon(drawable);
        }
    }

    public static String removeCarriageReturn(String text) {
        return text.replace("\r", "");
    }

    /**
     * Both parts present gives "A bis B", only Von gives "A", and an empty or missing Von gives
     * the fixed text whatever Bis holds.
     */
    public static String dateString(JSONObject obj) {
        String von = obj.optString("Von");
        if (!von.isEmpty()) {
            String bis = obj.optString("Bis");
            if (!bis.isEmpty()) {
                return von + " bis " + bis;
            } else {
                return von;
            }
        } else {
            return "Kein Datum vorhanden";
        }
    }

    public static String pointsString(int points) {
        // German grouping uses a dot, e.g. 12345 gives "12.345 Punkte".
        return String.format(Locale.GERMANY, "%,d Punkte", points);
    }

    public static String euroString(int points) {
        // The amount is taken as cents: 123456 gives "1.234,56 Euro".
        return String.format(Locale.GERMANY, "%,.2f Euro", (double) points / 100);
    }

    /**
     * Returns def for null, empty or non-numeric text, e.g. ("12a", 0) gives 0.
     */
    public static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static List<JSONObject> getCampaignsForPartner(Partner partner, List<JSONObject> allCampaigns) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject obj : allCampaigns) {
            // Campaigns without AkzeptanzstelleRef are compared as -1.
            if (obj.optInt("AkzeptanzstelleRef", -1) == partner.id) {
                result.add(obj);
            }
        }
        return result;
    }

    public static Partner getPartnerForRef(int ref, List<Partner> allPartner) {
        // -1 means no reference and returns null at once; otherwise the first partner with that id
        // is returned, or null if none matches.
        if (ref != -1) {
            for (Partner partner : allPartner) {
                if (partner.id == ref) {
                    return partner;
                }
            }
        }
        return null;
    }

}
