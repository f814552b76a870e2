/*
 * One venue on the map, read from a server JSON row and given to the clusterer through a position
 * fixed at construction.
 */
package com.taldaren.mobilrestaurace.pivovar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.taldaren.mobilrestaurace.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class pivomarker_class implements ClusterItem
{

	/**
	 * All nine keys are required; a missing or mistyped one throws JSONException to the caller,
	 * which skips that row. The field names must match these keys because the cached list is
	 * written by Gson under field names.
	 */
	public pivomarker_class(JSONObject json) throws JSONException
	{
		Latitude = json.getDouble("Latitude");
		Longitude = json.getDouble("Longitude");
		db_name = json.getString("db_name");
		pivovar_id = json.getInt("pivovar_id");
		name = json.getString("name");
		telefon = json.getString("telefon");
		adress = json.getString("adress");
		pivo = json.getInt("pivo");
		druh_rest = json.getInt("druh_rest");
	
		// The position is built once, and getPosition returns this same object on each call.
		pos = new LatLng(Latitude, Longitude);
		
		Log.log(pivovar_id + " ::__:: " + pivo);
		
	}

	
	public MarkerOptions parseMarker(GoogleMap map)
	{
		// Builds marker options at the venue, with its name as the title.
		return new MarkerOptions().position(new LatLng(Latitude, Longitude)).title(name).snippet("tst");
	}
		


	private double Latitude;
	private double Longitude;
	String db_name;
	public int pivovar_id;
	public String name;
	public String telefon;
	public String adress;
	public int pivo;
	public int druh_rest;
	LatLng pos;


	@Override
	public LatLng getPosition()
	{
		return pos;
	}


}
