/*
 * Reads one place from a server JSON object and turns it into MarkerOptions. The title is the
 * name, the snippet is "address, telefon" and the position comes from the coordinates read in the
 * constructor.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMapMarker {
    LatLng position;
    String name;
    String address;
    String telefon;
    String db_name;
    int druh;

    public MainMapMarker(JSONObject obj){
        // Fields are read in order. A missing key stops the reading, and the fields after it keep
        // their defaults: null for Strings and 0 for druh. For example, if druh_rest is missing,
        // druh stays 0 and db_name stays null.
        try {
            position = new LatLng(obj.getDouble("Longitude"), obj.getDouble("Latitude"));
            name = obj.getString("name");
            address = obj.getString("adress");
            telefon = obj.getString("telefon");
            druh = obj.getInt("druh_rest");
            db_name = obj.getString("DB_NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public MarkerOptions parseMarker(){
        MarkerOptions mOptions= new MarkerOptions()
                .snippet(address + ", "
                        + telefon);
        mOptions.title(name);
        mOptions.position(position);
        return mOptions;
    }
}
