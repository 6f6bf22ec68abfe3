/*
 * Tests the login call of NetworkManager and two calls of AdvancedNetworkManager against the local
 * CardServiceServer. It also tests how APIResponse treats an error status with no body. login
 * builds the parameter map and returns the server's JSON. loginError expects the call to fail and
 * returns the exception message, so each assertion compares only the German error text.
 */
package com.aldalia.base.network;

import static com.aldalia.base.TestSupport.*;
import static org.junit.Assert.*;

import com.aldalia.base.network.AdvancedNetworkManager.ErrorException;
import com.aldalia.base.network.AdvancedNetworkManager.ErrorType;
import com.aldalia.base.network.NetworkManager.ParameterInput;

import cardservice.CardServiceServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private static final String MISMATCH = "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten überein";
    private static final String RETRY = "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";

    private static JSONObject login(String pan, String pin, String plz) throws NetworkManager.NetworkManagerException {
        // The birthday is passed under the Birthday key even though the method parameter is called
        // pin.
        Map<ParameterInput, String> parameters = new EnumMap<>(ParameterInput.class);
        parameters.put(ParameterInput.PAN, pan);
        parameters.put(ParameterInput.Birthday, pin);
        parameters.put(ParameterInput.PLZ, plz);
        return NetworkManager.connect(NetworkManager.App.HeinsbergCard, NetworkManager.ConnectionType.Login, parameters);
    }

    private static String loginError(String pan, String pin, String plz) {
        try {
            // fail throws an AssertionError, not a NetworkManagerException, so an accepted login
            // escapes the catch and fails the test.
            fail("accepted: " + login(pan, pin, plz));
            return null;
        } catch (NetworkManager.NetworkManagerException e) {
            return e.getMessage();
        }
    }

    @Test
    public void loginReturnsJsonOrTheErrorCodeText() throws Exception {
        CardServiceServer server = CardServiceServer.start();
        JSONObject answer = login(CARD, BIRTHDAY, PLZ);
        // A successful login answers with Number 0 and the customer's data.
        assertEquals(0, answer.getInt("Number"));
        assertEquals("Anna", answer.getString("Vorname"));
        // An unknown card and a wrong birthday both give the mismatch text, while an empty
        // birthday gives the retry text.
        assertEquals(MISMATCH, loginError("9276000000000099", BIRTHDAY, PLZ));
        assertEquals(MISMATCH, loginError(CARD, "1980-05-18", PLZ));
        assertEquals(RETRY, loginError(CARD, "", PLZ));
        server.stop();
        try {
            // With the server stopped the message is also the retry text, so by message alone a
            // failed connection cannot be told apart from that answer.
            assertEquals(RETRY, loginError(CARD, BIRTHDAY, PLZ));
        } finally {
            CardServiceServer.start();
        }
    }

    @Test
    public void advancedManagerReportsServerMessageAndReadsBareString() throws Exception {
        CardServiceServer server = CardServiceServer.start();
        try {
            // A wrong PLZ must yield ErrorType.Message carrying the server's own text rather than
            // a generic error.
            new AdvancedNetworkManager().cardAndAccount(context(), CARD, "00000", BIRTHDAY, null);
            fail("wrong PLZ accepted");
        } catch (ErrorException e) {
            assertEquals(ErrorType.Message, e.errorType);
            assertEquals("PLZ oder Geburtsdatum falsch", e.errorMessage);
        }
        // The answer body is read as a bare string. The server records the card, the number as a
        // string and the text, in that order.
        assertEquals("OK", new AdvancedNetworkManager().message(context(), CARD, "Hallo", 1));
        assertEquals(Arrays.asList(CARD, "1", "Hallo"), Arrays.asList(server.messages().get(0)));
    }

    @Test
    public void errorStatusWithoutBodyIsNoServerResponse() throws Exception {
        // A hand-built connection that answers 503 and has no body. The other overrides only
        // satisfy abstract methods, and connect does nothing, so no network is used.
        HttpsURLConnection connection = new HttpsURLConnection(new URL("https://api.cardservice.example/")) {
            @Override public int getResponseCode() { return 503; }
            @Override public String getCipherSuite() { return null; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return null; }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        APIResponse response = new APIResponse(connection);
        // A non-success status without a body gives no error message, so errorMessage stays null.
        assertFalse(response.isSuccess());
        assertNull(response.errorMessage);
    }
}
