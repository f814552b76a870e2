/*
 * Centres the map on the lat/lon extras and picks one of two modes from the service extra. Without
 * a service it places a single marker and stops. With a service it chooses that service's list
 * URL, fills the shared params map and calls load(0). Each answer adds markers and records their
 * db_name in markers, and a non-empty page starts the next load. The info window listener looks a
 * marker up in markers, so only list markers open Activity_restaurace.
 */
package com.taldaren.mobilrestaurace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places of one service (slevy, mega, pivo) near lat/lon on a map, loaded page by page from
 * the list the service's screen shows; a marker's info window opens the restaurant. Without a
 * service it shows one marker at mlat/mlon titled name.
 */
public class Activity_map extends BaseActivity {

    GoogleMap map;
    HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Written only by load; the marker from the single-place mode is never put here, so its info
     * window click returns at the null check.
     */
    HashMap<Marker, String> markers = new HashMap<Marker, String>();
    String url;

    @Override
    protected String getServiceName() {
        // The same extra that later picks the list URL; "mapa" stands in only when the Intent has
        // no service.
        return getIntent().hasExtra("service") ? getIntent().getStringExtra("service") : "mapa";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        double lat = i.getDoubleExtra("lat", 0);
        double lon = i.getDoubleExtra("lon", 0);

        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_map)).getMap();
        map.setMyLocationEnabled(true);
        // Missing lat or lon extras default to 0, so the camera then centres on 0,0 at zoom 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 13));
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (markers.get(marker) == null) return;
                Intent rest = new Intent(Activity_map.this, Activity_restaurace.class);
                rest.putExtra("db_name", markers.get(marker));
                startActivity(rest);
            }
        });

        Button back = (Button) findViewById(R.id.map_button1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String service = i.getStringExtra("service");
        if (service == null) {
            map.addMarker(new MarkerOptions().position(new LatLng(i.getDoubleExtra("mlat", 0), i.getDoubleExtra("mlon", 0))).title(i.getStringExtra("name")));
            return;
        }
        // Anything other than mega or pivo, slevy included, falls through to the deals list.
        if (service.equals("mega")) url = getBaseUrl() + "client/mega/getMega.php";
        else if (service.equals("pivo")) url = getBaseUrl() + "client/pivo/getPivo.php";
        else url = getBaseUrl() + "client/slevy/getSlevyWithPrefer.php";
        // These entries stay in params across every page; load only overwrites loaded before each
        // request.
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        // Both query fields are sent as the string "null" rather than being left out.
        params.put("q_restaurace", "null");
        params.put("q_jidlo", "null");
        load(0);
    }

    /**
     * Loads the page from the loaded-th place on and asks for the next one until an empty page.
     * The lists carry lat and lon the other way round, as Detail_slevy reads them.
     */
    void load(final int loaded) {
        // Safe to change the shared map here, because the next load runs only from the previous
        // callback on the UI thread and Async copies params before it iterates.
        params.put("loaded", "" + loaded);
        Async async = new Async(url, params);
        async.setOnResultListener(new Async.AsyncListener() {
            @Override
            public void onAsyncDone(JSONArray jarr, String response) {
                for (int c = 0; c < jarr.length(); c++) {
                    try {
                        JSONObject o = jarr.getJSONObject(c);
                        Marker m = map.addMarker(new MarkerOptions()
                                .position(new LatLng(o.getDouble("lon"), o.getDouble("lat")))
                                .title(o.getString("hName"))
                                .snippet(o.getString("name")));
                        markers.put(m, o.getString("db_name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Pages are fetched one after another, each starting at the running count. With
                // pages of 10, 10 and then 0 rows, the calls are load(0), load(10) and load(20),
                // and the chain stops there. A failed request or non-array answer reaches here as
                // an empty array, so it also ends the chain.
                if (jarr.length() > 0) load(loaded + jarr.length());
            }
        });
        async.execute();
    }
}
