package com.taldaren.mobilrestaurace.pivovar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A brewery from the server: its beers and the picture its venues' markers show, sent as base64
 * in the JSON so that no picture is fetched on the UI thread.
 */
public class pivovar_class
{
	int id;
	String name;
	public ArrayList<pivo_class> pList = new ArrayList<pivo_class>();
	public Bitmap image;

	public pivovar_class(JSONObject json) throws JSONException
	{
		id = json.getInt("id");
		name = json.getString("name");
		JSONArray piva = json.getJSONArray("piva");
		for (int i = 0; i < piva.length(); i++)
		{
			pList.add(new pivo_class(piva.getJSONObject(i)));
		}
		byte[] png = Base64.decode(json.getString("image"), Base64.DEFAULT);
		image = BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
