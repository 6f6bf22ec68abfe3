/*
 * Keeps the app's local state for one card account: the credentials, the logged-in flag and the
 * push token in SharedPreferences, plus one cached JSON response per Action in a private file.
 * Each getter for server data works the same way: if useCache is set and shouldRefreshCache
 * reports an entry under an hour old, the cached JSON is read back; otherwise, or when that file
 * cannot be read, the network manager is called and storeJSON saves the reply and its timestamps.
 * The getter then extracts its fields or array and turns any JSONException into an ErrorException
 * of type Default carrying the InvalidJSON value. Three timestamps per action (loaded, data
 * changed, view opened) drive the cache-age check and the hasUnread checks.
 */
package com.aldalia.base.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.annotation.Nullable;

import com.aldalia.base.manager.model.Partner;
import com.aldalia.base.network.AdvancedNetworkManager;
import com.aldalia.base.network.AdvancedNetworkManager.Action;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An enum with no constants cannot be instantiated, so every member here is used statically.
 */
public enum StorageManager {

    ;

    private static final String PREF_FILE = "";

    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Returns false until a true value has been stored through setLoggedIn.
        return prefs.getBoolean("loggedIn", false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        // apply() writes to disk in the background, but the in-memory value is visible to
        // isLoggedIn at once.
        editor.putBoolean("loggedIn", loggedIn).apply();
    }

    public static DataObject getData(Context context) {
        String cardnumber;
        String plz;
        String birthday;

        // Each missing key falls back to "", so a DataObject built here never holds null fields.
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        cardnumber = prefs.getString("cardnumber", "");
        plz = prefs.getString("plz", "");
        birthday = prefs.getString("birthday", "");

        return new DataObject(cardnumber, plz, birthday);
    }

    public static void setData(Context context, String cardnumber, String plz, String birthday) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cardnumber", cardnumber);
        editor.putString("plz", plz);
        editor.putString("birthday", birthday);
        editor.apply();
    }

    /**
     * Sends the given credentials plus the current push token, which may be null, and caches the
     * reply under CardAndAccount; if the request throws, nothing is cached. It does not save the
     * credentials or the logged-in flag itself, while later refreshes in getCustomer and
     * getTransactions read the credentials through getData, so those come from setData.
     */
    public static void login(Context context, String cardnumber, String plz, String birthday) throws AdvancedNetworkManager.ErrorException {
        JSONObject json = new AdvancedNetworkManager().cardAndAccount(context, cardnumber, plz, birthday, getPushToken(context));
        storeJSON(context, json, Action.CardAndAccount);
    }

    public static void setPushToken(Context context, String pushToken) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("push-token", pushToken).apply();
    }

    @Nullable
    public static String getPushToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Null when no token has been saved yet; callers pass it on to the network requests as is.
        return pref.getString("push-token", null);
    }


    /**
     * Builds the Customer from the CardAndAccount response, either cached or freshly fetched with
     * the stored credentials.
     */
    public static Customer getCustomer(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.CardAndAccount;
        // With useCache false, the && short-circuits, so shouldRefreshCache and its stale-data
        // fetches are skipped; null here means either the cache was bypassed or the cache file
        // could not be read.
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            DataObject data = getData(context);
            json = new AdvancedNetworkManager().cardAndAccount(context, data.cardnumber, data.plz, data.birthday, getPushToken(context));
            storeJSON(context, json, action);
        }
        try {
            JSONObject kunde = json.getJSONObject("KUNDE");
            String vorname = kunde.getString("Vorname");
            String nachname = kunde.getString("Nachname");
            boolean newsletter = kunde.getBoolean("Newsletter");
            JSONObject kontostand = kunde.getJSONObject("Kontostand");
            String euro = kontostand.getString("Euro");
            // Points are read as an int and handed on as decimal text, e.g. 1500 becomes "1500".
            int punkte = kontostand.getInt("Punkte");
            String qrcode = json.getJSONObject("KARTE").getString("QRCode");
            boolean push = json.getJSONObject("DEVICE").getBoolean("PushNachrichten");
            // Email is the only optional field; a missing name, balance, QR code or push flag
            // raises JSONException and ends in the InvalidJSON error.
            String email = kunde.optString("Email", "");
            return new Customer(vorname, nachname, email, newsletter, euro, String.valueOf(punkte), qrcode, push);
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    /**
     * Reads the same cached CardAndAccount response as getCustomer, so a fetch by either one also
     * refreshes the other's data.
     */
    public static CustomerTransactions getTransactions(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.CardAndAccount;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            DataObject data = getData(context);
            json = new AdvancedNetworkManager().cardAndAccount(context, data.cardnumber, data.plz, data.birthday, getPushToken(context));
            storeJSON(context, json, action);
        }
        try {
            // TRANSAKTIONEN is read as an array of arrays and only its first inner array is used;
            // an empty outer array raises JSONException and so the InvalidJSON error.
            JSONArray ja = json.getJSONArray("TRANSAKTIONEN").getJSONArray(0);
            JSONObject kunde = json.getJSONObject("KUNDE");
            JSONObject kontostand = kunde.getJSONObject("Kontostand");
            int punkte = kontostand.getInt("Punkte");
            return new CustomerTransactions(ja, punkte);
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    public static List<Partner> getPartner(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.Partner;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            json = new AdvancedNetworkManager().partner(context);
            storeJSON(context, json, action);
        }
        try {
            List<Partner> list = new ArrayList<>();
            // jsonArrayToList already drops elements that are not JSON objects, and the inner
            // catch drops objects that Partner cannot parse, so only a missing AKZEPTANZSTELLEN
            // array fails the whole call.
            for (JSONObject obj : Utilities.jsonArrayToList(json.getJSONArray("AKZEPTANZSTELLEN"))) {
                try {
                    list.add(new Partner(obj));
                } catch (JSONException e) {
                    // entries that cannot be parsed are skipped
                }
            }
            return list;
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    /**
     * Returns the raw VORTEILE array; since hasDataChanged has no branch for Vorteile, each store
     * of this action also sets its data-changed timestamp.
     */
    public static JSONArray getPerks(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.Vorteile;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            json = new AdvancedNetworkManager().perks(context);
            storeJSON(context, json, action);
        }
        try {
            return json.getJSONArray("VORTEILE");
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    public static boolean hasUnreadPerks(Context context) {
        Action action = Action.Vorteile;
        long lastDataChanged = StorageManager.getTimestampDataChanged(context, action).getTime();
        long lastOpened = StorageManager.getTimestampViewOpened(context, action).getTime();
        // False while either timestamp was never stored (value 0); otherwise unread means the data
        // changed after the view was last opened, e.g. changed at 5000 and opened at 4000 gives
        // true.
        return (lastDataChanged == 0 || lastOpened == 0) ? false : (lastDataChanged > lastOpened);
    }

    /**
     * Same cache-or-fetch path as getPerks, for the Angebote action and its ANGEBOTE array.
     */
    public static JSONArray getCampaigns(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.Angebote;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            json = new AdvancedNetworkManager().campaigns(context);
            storeJSON(context, json, action);
        }
        try {
            return json.getJSONArray("ANGEBOTE");
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    public static boolean hasUnreadCampaigns(Context context) {
        Action action = Action.Angebote;
        long lastDataChanged = StorageManager.getTimestampDataChanged(context, action).getTime();
        long lastOpened = StorageManager.getTimestampViewOpened(context, action).getTime();
        // Same rule as hasUnreadPerks, applied to the Angebote timestamps.
        return (lastDataChanged == 0 || lastOpened == 0) ? false : (lastDataChanged > lastOpened);
    }

    /**
     * Same cache-or-fetch path, for the News action and its NEWS array.
     */
    public static JSONArray getNews(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.News;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            json = new AdvancedNetworkManager().news(context);
            storeJSON(context, json, action);
        }
        try {
            return json.getJSONArray("NEWS");
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    public static boolean hasUnreadNews(Context context) {
        Action action = Action.News;
        long lastDataChanged = StorageManager.getTimestampDataChanged(context, action).getTime();
        long lastOpened = StorageManager.getTimestampViewOpened(context, action).getTime();
        return (lastDataChanged == 0 || lastOpened == 0) ? false : (lastDataChanged > lastOpened);
    }

    /**
     * Same cache-or-fetch path, for the Veranstaltungen action and its VERANSTALTUNGEN array.
     */
    public static JSONArray getEvents(Context context, boolean useCache) throws AdvancedNetworkManager.ErrorException {
        Action action = Action.Veranstaltungen;
        JSONObject json = (useCache && !shouldRefreshCache(context, action) ? getStoredData(context, action) : null);
        if (json == null) {
            json = new AdvancedNetworkManager().events(context);
            storeJSON(context, json, action);
        }
        try {
            return json.getJSONArray("VERANSTALTUNGEN");
        } catch (JSONException e) {
            throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
        }
    }

    public static boolean hasUnreadEvents(Context context) {
        Action action = Action.Veranstaltungen;
        long lastDataChanged = StorageManager.getTimestampDataChanged(context, action).getTime();
        long lastOpened = StorageManager.getTimestampViewOpened(context, action).getTime();
        return (lastDataChanged == 0 || lastOpened == 0) ? false : (lastDataChanged > lastOpened);
    }


    // some helper methods
    private static JSONObject getStoredData(Context context, Action action) {
        // Reads the cache file for the action and parses it; any failure, including a missing
        // file, is printed and yields null, which every caller treats as a cache miss.
        JSONObject json = null;
        String filename = "cache-" + action.value;
        FileInputStream in = null;
        try {
            in = context.openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(in);
            // The file holds one serialized String as written by storeJSON; any other content
            // throws here and ends in null.
            String rawString = (String) ois.readObject();
            json = new JSONObject(new JSONTokener(rawString));
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }
        return json;
    }

    private static void storeJSON(Context context, JSONObject json, Action action) {
        // The old response must be read before the file is overwritten, because hasDataChanged
        // compares it with the new one.
        JSONObject oldJSON = getStoredData(context, action);
        String filename = "cache-" + action.value;
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(json.toString());
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
        // The loaded timestamp is set on every store, while the data-changed timestamp moves only
        // when hasDataChanged reports a change.
        setTimestampDataLoaded(context, action);
        if (hasDataChanged(oldJSON, json, action)) setTimestampDataChanged(context, action);
    }

    /**
     * Decides whether a new response counts as changed: no previous response always does; for
     * Angebote, News and Veranstaltungen only a longer array does. E.g. 3 old and 3 new NEWS
     * entries give false, even if their contents differ.
     */
    private static boolean hasDataChanged(@Nullable JSONObject oldJSON, JSONObject newJSON, Action action) {
        if (oldJSON == null) return true;
        try {
            if (action == Action.Angebote) {
                JSONArray oldArray = oldJSON.getJSONArray("ANGEBOTE");
                JSONArray newArray = newJSON.getJSONArray("ANGEBOTE");
                return newArray.length() > oldArray.length();
            } else if (action == Action.News) {
                JSONArray oldArray = oldJSON.getJSONArray("NEWS");
                JSONArray newArray = newJSON.getJSONArray("NEWS");
                return newArray.length() > oldArray.length();
            } else if (action == Action.Veranstaltungen) {
                JSONArray oldArray = oldJSON.getJSONArray("VERANSTALTUNGEN");
                JSONArray newArray = newJSON.getJSONArray("VERANSTALTUNGEN");
                return newArray.length() > oldArray.length();
            }
            // Any other action, such as CardAndAccount, Partner or Vorteile, always counts as
            // changed.
            return true;
        } catch (JSONException e) {
            // A missing array in either response also counts as changed.
            return true;
        }
    }

    private static void setTimestampDataLoaded(Context context, Action action) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("timestamp-action-" + action.value, new Date().getTime()).apply();
    }

    public static Date getTimestampDataLoaded(Context context, Action action) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Date(0) when the action was never loaded, so any age check against it reports stale
        // data.
        return new Date(pref.getLong("timestamp-action-" + action.value, 0));
    }

    public static void setTimestampDataChanged(Context context, Action action) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("timestamp-datachanged-" + action.value, new Date().getTime()).apply();
    }

    public static Date getTimestampDataChanged(Context context, Action action) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return new Date(prefs.getLong("timestamp-datachanged-" + action.value, 0));
    }

    public static void setTimestampViewOpened(Context context, Action action) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("timestamp-lastopened-" + action.value, new Date().getTime()).apply();
    }

    public static Date getTimestampViewOpened(Context context, Action action) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return new Date(prefs.getLong("timestamp-lastopened-" + action.value, 0));
    }

    /**
     * Calls refreshDataIfStale first, so checking any one action may also fetch campaigns, news
     * and events. An entry is stale at an age of one hour or more: loaded 30 minutes ago gives
     * 1800000 < 3600000 and so false.
     */
    public static boolean shouldRefreshCache(Context context, Action action) {
        refreshDataIfStale(context);
        Date timestamp = StorageManager.getTimestampDataLoaded(context, action);
        long now = new Date().getTime();
        return (now - timestamp.getTime()) >= 3600000;
    }

    /**
     * Fetches each of Angebote, News and Veranstaltungen whose last load is at least a day old, or
     * that was never loaded.
     */
    public static boolean refreshDataIfStale(Context context) {
        boolean refreshed = false;
        long now = new Date().getTime();
        // one day in milliseconds
        long diff = 86400000L;
        long timestamp;

        timestamp = StorageManager.getTimestampDataLoaded(context, Action.Angebote).getTime();
        if ((now - timestamp) >= diff) {
            try {
                // useCache false forces the fetch and keeps this call from going back into
                // shouldRefreshCache.
                getCampaigns(context, false);
                refreshed = true;
            } catch (AdvancedNetworkManager.ErrorException e) {

            }
        }
        timestamp = StorageManager.getTimestampDataLoaded(context, Action.News).getTime();
        if ((now - timestamp) >= diff) {
            try {
                getNews(context, false);
                refreshed = true;
            } catch (AdvancedNetworkManager.ErrorException e) {
            }
        }
        timestamp = StorageManager.getTimestampDataLoaded(context, Action.Veranstaltungen).getTime();
        if ((now - timestamp) >= diff) {
            try {
                getEvents(context, false);
                refreshed = true;
            } catch (AdvancedNetworkManager.ErrorException e) {
            }
        }

        // True when at least one of the three fetches succeeded.
        return refreshed;
    }

    /**
     * Returns the package's versionName, or "" when the lookup throws.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Holds the credentials as read by getData; its fields are public and mutable.
     */
    public static class DataObject {
        public String cardnumber = "";
        public String plz = "";
        public String birthday = "";

        public DataObject(String cardnumber, String plz, String birthday) {
            this.cardnumber = cardnumber;
            this.plz = plz;
            this.birthday = birthday;
        }
    }

    /**
     * Values taken from one CardAndAccount response; punkte is kept as text and email is "" when
     * the response has none.
     */
    public static class Customer {
        public final String vorname;
        public final String nachname;
        public final String email;
        public final boolean newsletter;
        public final String euro;
        public final String punkte;
        public final String qrcode;
        public final boolean push;

        Customer(String vorname, String nachname, String email, boolean newsletter, String euro, String punkte, String qrcode, boolean push) {
            this.vorname = vorname;
            this.nachname = nachname;
            this.email = email;
            this.newsletter = newsletter;
            this.euro = euro;
            this.punkte = punkte;
            this.qrcode = qrcode;
            this.push = push;
        }
    }

    /**
     * transactions is the first inner array of TRANSAKTIONEN, and punkte the balance from the same
     * response.
     */
    public static class CustomerTransactions {
        public final JSONArray transactions;
        public final int punkte;

        CustomerTransactions(JSONArray transactions, int punkte) {
            this.transactions = transactions;
            this.punkte = punkte;
        }
    }

}
