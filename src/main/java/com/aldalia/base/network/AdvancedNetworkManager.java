/*
 * Client for a single HTTPS endpoint where every operation is a form-encoded POST, told apart by a
 * numeric action code. Each public method builds its own parameters. sendRequest then appends the
 * common ones (key, protocol version, action, app version, principal id from resources), encodes
 * them, posts them, and wraps the reply in APIResponse. A non-2xx reply or an I/O failure becomes
 * an ErrorException carrying a German user-facing text. Depending on the endpoint, callers get
 * either a parsed JSONObject or a bare JSON string. All calls do blocking network I/O on the
 * calling thread.
 */
package com.aldalia.base.network;

import android.content.Context;
import android.support.annotation.Nullable;

import com.aldalia.base.R;
import com.aldalia.base.manager.StorageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdvancedNetworkManager
{
	public JSONObject cardAndAccount(Context context, String pan, String plz, String dat, @Nullable String dtk) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("pan", pan));
		parameters.add(new BasicNameValuePair("plz", plz));
		parameters.add(new BasicNameValuePair("dat", dat));
		// "dtp" is always sent as "1", but "dtk" is only added when a value is given.
		parameters.add(new BasicNameValuePair("dtp", "1"));
		if(dtk != null)
			parameters.add(new BasicNameValuePair("dtk", dtk));

		APIResponse response = this.sendRequest(context, Action.CardAndAccount, parameters);
		return response.toJSONObject();
	}

	public JSONObject partner(Context context) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		APIResponse response = this.sendRequest(context, Action.Partner, parameters);
		return response.toJSONObject();
	}

	public JSONObject campaigns(Context context) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		APIResponse response = this.sendRequest(context, Action.Angebote, parameters);
		return response.toJSONObject();
	}

	public JSONObject news(Context context) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		APIResponse response = this.sendRequest(context, Action.News, parameters);
		return response.toJSONObject();
	}

	public JSONObject events(Context context) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		APIResponse response = this.sendRequest(context, Action.Veranstaltungen, parameters);
		return response.toJSONObject();
	}

	/**
	 * Returns the server's reply as a plain string, not as an object, so a reply that is not a
	 * quoted JSON string raises InvalidJSON.
	 */
	public String message(Context context, String pan, String txt, int typ) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("pan", pan));
		parameters.add(new BasicNameValuePair("txt", txt));
		parameters.add(new BasicNameValuePair("typ", String.valueOf(typ)));

		APIResponse response = this.sendRequest(context, Action.NachrichtSenden, parameters);
		return response.toJSONString();
	}

	public String newsletter(Context context, String pan, String ema, int nwl) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("pan", pan));
		parameters.add(new BasicNameValuePair("ema", ema));
		parameters.add(new BasicNameValuePair("nwl", String.valueOf(nwl)));

		APIResponse response = this.sendRequest(context, Action.Newsletter, parameters);
		return response.toJSONString();
	}

	public String pushNachrichten(Context context, @Nullable String dtk, int pun) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("dtp", "1"));
		parameters.add(new BasicNameValuePair("pun", String.valueOf(pun)));
		// Unlike cardAndAccount, a missing dtk is still sent, as an empty value, so the parameter
		// is always present here.
		if(dtk != null)
			parameters.add(new BasicNameValuePair("dtk", dtk));
		else
			parameters.add(new BasicNameValuePair("dtk", ""));

		APIResponse response = this.sendRequest(context, Action.Pushnachrichten, parameters);
		return response.toJSONString();
	}

	public JSONObject perks(Context context) throws ErrorException
	{
		List<NameValuePair> parameters = new ArrayList<>();
		APIResponse response = this.sendRequest(context, Action.Vorteile, parameters);
		return response.toJSONObject();
	}

	/**
	 * Appends the common parameters to the caller's list itself, so that list grows by five
	 * entries and should not be reused for a second request.
	 */
	private APIResponse sendRequest(Context context, Action action, List<NameValuePair> parameters) throws ErrorException
	{
		parameters.add(new BasicNameValuePair("key", "API_KEY_PLACEHOLDER"));
		parameters.add(new BasicNameValuePair("ver", "1"));
		parameters.add(new BasicNameValuePair("act", String.valueOf(action.value)));
		parameters.add(new BasicNameValuePair("apv", StorageManager.getAppVersion(context)));
		// The principal id comes from an integer resource, so each app build sends its own value
		// without any change here.
		parameters.add(new BasicNameValuePair("mandant", String.valueOf(context.getResources().getInteger(R.integer.principal_id))));

		try
		{
			byte[] postParameters = parametersToByteArray(parameters);
			URL url = new URL("https://api.cardservice.example/");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is taken from the already encoded UTF-8 bytes, which are exactly what is
			// written below.
			connection.setRequestProperty("Content-Length", String.valueOf(postParameters.length));
			connection.setRequestProperty("User-Agent", "BIB-Android-v" + StorageManager.getAppVersion(context));

			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();
			os.write(postParameters);

			connection.connect();

			// Constructing APIResponse reads the status code and the body, which completes the
			// exchange.
			APIResponse response = new APIResponse(connection);

			if(response.isSuccess())
			{
				return response;
			}
			else
			{
				// A message parsed from the server's ERROR object is preferred; without one, the
				// fixed NoServerResponse text is used.
				if(response.errorMessage != null)
					throw new ErrorException(ErrorType.Message, response.errorMessage);
				else
					throw new ErrorException(ErrorType.Default, DefaultError.NoServerResponse.value);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Every IOException, including one raised while reading the reply, is reported to the
			// user as missing internet.
			throw new ErrorException(ErrorType.Default, DefaultError.NoInternet.value);
		}
	}

	/**
	 * Example: pairs pan="12 34" and plz="1" become "pan=12+34&plz=1", because URLEncoder encodes
	 * a space as '+'.
	 */
	private byte[] parametersToByteArray(List<NameValuePair> parameters) throws UnsupportedEncodingException
	{
		final StringBuilder result = new StringBuilder();
		for(final NameValuePair parameter : parameters)
		{
			// The '&' goes only between pairs, so the body has no leading or trailing separator.
			if(result.length() != 0)
			{
				result.append('&');
			}
			result.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
			result.append('=');
			// String.valueOf turns a null value into the text "null" instead of failing.
			result.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
		}

		return result.toString().getBytes("UTF-8");
	}

	/**
	 * Default means errorMessage holds a fixed DefaultError text; Message means it holds the text
	 * sent by the server.
	 */
	public enum ErrorType
	{
		Default,
		Message
	}

	public enum DefaultError
	{
		InvalidJSON("Ungültige Antwort vom Server"),
		NoServerResponse("Der Server konnte nicht erreicht werden."),
		NoInternet("Es besteht keine Verbindung zum Internet");

		public final String value;

		DefaultError(String value)
		{
			this.value = value;
		}
	}

	/**
	 * Callers read the user-facing text from errorMessage and use errorType to tell fixed texts
	 * from server texts.
	 */
	public static class ErrorException extends Exception
	{
		public final AdvancedNetworkManager.ErrorType errorType;
		public final String errorMessage;

		public ErrorException(AdvancedNetworkManager.ErrorType errorType, String errorMessage)
		{
			this.errorType = errorType;
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * The number is sent as the "act" parameter and selects the server operation, so these values
	 * must match the server's codes.
	 */
	public enum Action
	{
		CardAndAccount(1),
		Partner(2),
		Angebote(3),
		News(4),
		Veranstaltungen(5),
		NachrichtSenden(6),
		Newsletter(7),
		Pushnachrichten(8),
		Vorteile(9);

		public final int value;

		Action(int value)
		{
			this.value = value;
		}
	}
}
