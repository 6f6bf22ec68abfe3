/*
 * Handles the login request over a GET URL. connect dispatches on ConnectionType, of which only
 * Login exists. login builds a query from the app code, PAN, birthday (sent under key "PIN") and
 * PLZ, with each value URL-encoded. NetworkConnection.performConnection runs the request, and the
 * resulting JSON is logged key by key before being returned. Failures travel as
 * NetworkManagerException, which maps the server's "Number" field to an ErrorCode whose text
 * becomes the German user message.
 */
package com.aldalia.base.network;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    //####################################
    //###             Enums            ###
    //####################################
    public enum ConnectionType {
        Login
    }

    /**
     * Each value is the query key sent to the server; note that Birthday is sent under "PIN".
     */
    public enum ParameterInput {
        PAN("PAN"),
        Birthday("PIN"),
        PLZ("PLZ"),
        APP("APP");

        private final String value;
        ParameterInput(String value) {
            this.value = value;
        }
    }

    /**
     * The three-letter code is sent as the APP parameter.
     */
    public enum App {
        HeinsbergCard("HSC"),
        BadHarzburgCard("BHG"),
        GuestrowCard("GUS"),
        SchatzkarteLennestadt("LEN");

        private final String value;
        App(String value) {
            this.value = value;
        }
    }

    /**
     * Numeric codes the server returns in "Number", plus 100 for the app's own no-connection case.
     */
    private enum ErrorCode {
        ERR_NONE                             (0),
        ERR_INVPARA                          (1),
        ERR_CARD_NOTFOUND                    (2),
        ERR_INVPASS                          (3),
                                             
                                             
        
        /////////////// BIB App ///////////////
        APP_NO_INTERNET_CONNECTION         (100);
        /////////////////////////////////////////
        
        public final int value;
        ErrorCode(int value) { this.value = value; }
        
        /**
         * Filled once in the static block after all constants exist, so fromInt can find any code
         * by its number.
         */
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, ErrorCode> intToTypeMap = new HashMap<>();
        static {
            for(ErrorCode errorCode : ErrorCode.values()) {
                intToTypeMap.put(errorCode.value, errorCode);
            }
        }
    
        public static ErrorCode fromInt(int i) {
            ErrorCode errorCode = intToTypeMap.get(i);
            // Unknown numbers fall back to ERR_NONE; for example, 42 maps to ERR_NONE and so to
            // the generic retry text.
            return (errorCode == null) ? ErrorCode.ERR_NONE : errorCode;
        }
    
        @Override
        public String toString() {
            // Codes 100, 0 and 1 give the retry message; every other code, such as 2 or 3, tells
            // the user the data did not match.
            switch(this) {
                case APP_NO_INTERNET_CONNECTION:
                case ERR_NONE:
                case ERR_INVPARA:
                    return "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";
                default:
                    // Alle anderen Fehler sollen dem User übermittelt werden
                    return "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten überein";
            }
        }
    }
    
    //####################################
    //###         Exceptions           ###
    //####################################
    
    public static class NetworkManagerException extends Exception {
        JSONObject json = null;
        final ErrorCode errorCode;
        
        /**
         * Used when there is no server reply to read, so the code is APP_NO_INTERNET_CONNECTION.
         */
        public NetworkManagerException() {
            super();
            errorCode = ErrorCode.APP_NO_INTERNET_CONNECTION;
        }
        
        public NetworkManagerException(JSONObject json_) {
            super();
            ErrorCode code;
            try {
                // A missing or non-integer "Number" falls back to ERR_NONE, and thus to the retry
                // message.
                code = ErrorCode.fromInt(json_.getInt("Number"));
            } catch (JSONException e) {
                code = ErrorCode.ERR_NONE;
            }
            errorCode = code;
            json = json_;
        }
        
        @Override
        public String getMessage() { return errorCode.toString(); }
        
    }
    
    //####################################
    //###            Main              ###
    //####################################
    
    public static JSONObject connect(App app, ConnectionType connectionType, Map<ParameterInput,String> parameters) throws NetworkManagerException {
        switch(connectionType){
            case Login:
                // A parameter missing from the map arrives as null and is sent as the text "null"
                // by encodeQueryValue.
                return login(app, parameters.get(ParameterInput.PAN), parameters.get(ParameterInput.Birthday), parameters.get(ParameterInput.PLZ));
            default:
                // Any other type returns null rather than throwing.
                return null;
        }
    }
    
    //####################################
    //###         Functionality        ###
    //####################################
    
    private static JSONObject login(App app, String PAN, String Birthday, String PLZ) throws NetworkManagerException {
        // Example result: "...?APP=HSC&PAN=123&PIN=01.01.1990&PLZ=12345", with each value
        // URL-encoded.
        String link = "https://app.cardservice.example/?";
        link += ParameterInput.APP.value + "=" + app.value + "&";
        link += ParameterInput.PAN.value + "=" + encodeQueryValue(PAN) + "&";
        link += ParameterInput.Birthday.value + "=" + encodeQueryValue(Birthday) + "&";
        link += ParameterInput.PLZ.value + "=" + encodeQueryValue(PLZ);
        return performConnection(link, ConnectionType.Login);
    }
    
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected; it is wrapped
            // so that callers need not declare the checked exception.
            throw new IllegalStateException(e);
        }
    }
    
    private static JSONObject performConnection(String link, ConnectionType connectionType) throws NetworkManagerException {
        JSONObject connectionResult = NetworkConnection.performConnection(link);
        // The result is logged before it is returned, so each response passes through printLogs.
        printLogs(connectionResult, connectionType);
        return connectionResult;
    }
    
    private static void printLogs(JSONObject json, ConnectionType connectionType) {
        // Make ConnectionType to String of length 8
        String connectionTypeString = connectionType.toString();
        // Pads the type name to 8 characters, so "Login" becomes "Login   " and log columns line
        // up.
        while (connectionTypeString.length() < 8)
            connectionTypeString = connectionTypeString + " ";
        
        // Figure out the longest length of keys
        int maxLengthKeys = 0;
        // The first pass only finds the widest key; the second pass prints, so every key is padded
        // to the same width.
        Iterator<String> keyIterator = json.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if (key.length() > maxLengthKeys)
                maxLengthKeys = key.length();
        }
        
        // Logging
        keyIterator = json.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Make key String of maxLengthKeys length
            String keyString = key;
            // Example: with keys "id" and "Name", "id" is padded to "id  ".
            while (keyString.length() < maxLengthKeys)
                keyString += " ";
            try {
                // Each line has the form "# Login    > Name - [S] value", where the bracket holds
                // classToShortString's type letter.
                Log.i("CardService-Kundenapp",
                        "# " + connectionTypeString +
                        " > " + keyString +
                        " - [" + classToShortString(json.get(key).getClass()) + "] " + json.getString(key));
            } catch (Exception e) {
                // A failure on one key is printed and the loop goes on with the remaining keys.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Maps a JSON value's class to a one-letter tag; any other class, such as the class of
     * JSONObject.NULL, gives "?".
     */
    private static String classToShortString(Class c) {
        if (c == JSONArray.class)
            return "A";
        else if (c == Boolean.class)
            return "B";
        else if (c == Double.class)
            return "D";
        else if (c == Integer.class)
            return "I";
        else if (c == Long.class)
            return "L";
        else if (c == JSONObject.class)
            return "O";
        else if (c == String.class)
            return "S";
        else
            return "?";
    }
    
}
