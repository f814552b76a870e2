/*
 * Fills its public fields from one JSON object. The address is read from the key "adress", and
 * methods.parseDistance turns the numeric distance into text.
 */
package com.taldaren.mobilrestaurace.MainPager.filter;

import com.taldaren.mobilrestaurace.utils.methods;

import org.json.JSONException;
import org.json.JSONObject;

public class class_hospoda {
	public int 	  id;
	public String db_name;
	public String name;
	public String address;
	public String description;
	public String distance;
	public class_hospoda(JSONObject json) {

		try {
			
			this.id = json.getInt("id");
			this.db_name = json.getString("db_name");
			this.name = json.getString("name");
			this.address = json.getString("adress");
			this.description = json.getString("description");
			this.distance = methods.parseDistance(json.getDouble("distance"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
