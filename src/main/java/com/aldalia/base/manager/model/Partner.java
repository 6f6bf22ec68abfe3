/*
 * Builds an immutable, serializable partner record from one JSON object. Only "id" is required;
 * name and address fall back to empty strings, and the remaining fields are marked nullable and
 * read through the Utilities helpers. The nested "Branche" and "Loc" objects supply the category
 * and the coordinates, and all of their fields are null when the nested object is absent.
 * getGeoCodeAdress joins the address parts into one line, and getLocation turns the coordinates
 * into a map position.
 */
package com.aldalia.base.manager.model;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.aldalia.base.manager.Utilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Partner implements Serializable
{
	public final int id;
	public final String name;
	public final String strasse;
	public final String plz;
	public final String ort;
	@Nullable
	public final  String telefon;
	@Nullable
	public final String webseite;
	@Nullable
	public final String rabattsatz;
	@Nullable
	public final String öffnungszeiten;

	@Nullable
	public final String brancheName;
	@Nullable
	public final Integer brancheId;
	@Nullable
	private final Double locationLat;
	@Nullable
	private final Double locationLong;

	public Partner(JSONObject json) throws JSONException
	{
		// The id is the only required key: getInt throws JSONException when it is missing or not
		// numeric, so construction fails instead of producing a partner with no id.
		this.id = json.getInt("id");
		this.name = json.optString("Name", "");
		this.strasse = json.optString("Strasse", "");
		this.plz = json.optString("PLZ", "");
		this.ort = json.optString("Ort", "");

		this.telefon = Utilities.jsonOptString(json, "Telefon");
		this.webseite = Utilities.jsonOptString(json, "Webseite");
		this.rabattsatz = Utilities.jsonOptString(json, "Rabattsatz");
		this.öffnungszeiten = Utilities.jsonOptString(json, "Oeffnungszeiten");

		JSONObject brancheObj = json.optJSONObject("Branche");
		if(brancheObj != null)
		{
			this.brancheName = Utilities.jsonOptString(brancheObj, "Name");
			this.brancheId = Utilities.jsonOptInteger(brancheObj, "Id");
		}
		else
		{
			this.brancheName = null;
			this.brancheId = null;
		}

		JSONObject loc = json.optJSONObject("Loc");
		if(loc != null)
		{
			this.locationLat = Utilities.jsonOptDouble(loc, "Latitude");
			this.locationLong = Utilities.jsonOptDouble(loc, "Longitude");
		}
		else
		{
			this.locationLat = null;
			this.locationLong = null;
		}
	}

	public String getGeoCodeAdress()
	{
		// Example: strasse "Hauptstr. 1", plz "12345", ort "Stadt" gives "Hauptstr. 1, 12345
		// Stadt"; empty parts still keep the comma and the spaces.
		return String.format("%s, %s %s", this.strasse, this.plz, this.ort);
	}

	public LatLng getLocation()
	{
		// Both coordinates must be present, so a "Loc" object missing either one still yields
		// null, and callers must check for it.
		if(this.locationLat != null && this.locationLong != null)
			return new LatLng(this.locationLat, this.locationLong);
		else
			return null;
	}
}
