/*
 * Wraps one HTTPS response. The constructor reads the status, reads the first body line from the
 * input or error stream, and keeps it as a JSONTokener. On a non-2xx status it also tries to read
 * ERROR.NUMBER and ERROR.MESSAGE into errorCode and errorMessage. The tokener is shared state that
 * is consumed as it is parsed, so each response supports a single read, either through
 * toJSONObject or through toJSONString.
 */
package com.aldalia.base.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class APIResponse
{
	protected JSONTokener json;
	int errorCode;
	String errorMessage;
	private int status;

	APIResponse(HttpsURLConnection connection) throws IOException
	{
		this.status = connection.getResponseCode();

		InputStream in = this.isSuccess() ? connection.getInputStream() : connection.getErrorStream();

		// Only the first line of the body is parsed. No body (getErrorStream may give null) is read
		// as an empty one.
		String line = null;
		if(in != null)
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			line = r.readLine();
		}

		this.json = new JSONTokener(line == null ? "" : line);

		if(!this.isSuccess())
		{
			try
			{
				// This parse consumes the tokener. A malformed body or one without ERROR leaves
				// errorCode at 0 and errorMessage null, and sendRequest then reports
				// NoServerResponse.
				JSONObject json = new JSONObject(this.json).getJSONObject("ERROR");

				this.errorCode = json.getInt("NUMBER");
				this.errorMessage = json.getString("MESSAGE");
			}
			catch(JSONException ignored)
			{
			}
		}
	}

	boolean isSuccess()
	{
		// Any 2xx status counts as success; for example, 204 picks the input stream and 404 picks
		// the error stream.
		return this.status >= 200 && this.status <= 299;
	}

	JSONObject toJSONObject() throws AdvancedNetworkManager.ErrorException
	{
		try
		{
			return new JSONObject(this.json);
		}
		catch(JSONException e)
		{
			throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
		}
	}

	String toJSONString() throws AdvancedNetworkManager.ErrorException
	{
		try
		{
			// Only a bare quoted JSON string is accepted: a body "\"OK\"" returns OK, while a
			// number, an object or an empty body ends in InvalidJSON.
			Object str = this.json.nextValue();
			if(str.getClass() != String.class)
			{
				throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
			}
			return (String)str;
		}
		catch(JSONException e)
		{
			throw new AdvancedNetworkManager.ErrorException(AdvancedNetworkManager.ErrorType.Default, AdvancedNetworkManager.DefaultError.InvalidJSON.value);
		}
	}
}
