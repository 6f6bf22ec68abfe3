/*
 * Opens an HTTPS connection to the given link, reads the whole body as UTF-8 text and parses it
 * into one JSON object for NetworkManager's callers. Transport or parse failures become a
 * NetworkManagerException with no payload. A parsed answer with a nonzero Number becomes one that
 * carries the JSON.
 */
package com.aldalia.base.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the HTTPS GET for NetworkManager. The answer is one JSON object whose "Number" is the
 * server's error code; 0 or no number means success.
 */
class NetworkConnection {

    static JSONObject performConnection(String link) throws NetworkManager.NetworkManagerException {
        JSONObject json;
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(link).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, so the body is joined without them before
                    // parsing.
                    body.append(line);
                }
                reader.close();
                json = new JSONObject(body.toString());
            } finally {
                // Runs in finally, so the connection is released even when reading or parsing
                // throws.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            throw new NetworkManager.NetworkManagerException();
        }
        // Checked only after the connection is closed. For example, {"Number": 3} throws, while
        // {"Number": 0} or an object without Number is returned.
        if (json.optInt("Number", 0) != 0) {
            throw new NetworkManager.NetworkManagerException(json);
        }
        return json;
    }
}
