/*
 * Shows nearby places as markers on a GoogleMap and keeps them current as the camera moves. The
 * constructor prepares twelve marker icons, sends the position to the server, centres the camera
 * there at zoom 12.8 and registers two map listeners. Each download replaces every marker and
 * rebuilds the markers map, which links each Marker to its db_name. Tapping a marker's info window
 * opens Activity_restaurace for that place.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.methods;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainMap {
    GoogleMap map;
    BitmapDescriptor[] markerIcons;
    String url;
    /**
     * A single mutable map that every request reuses. Moving the camera overwrites both
     * coordinates in place before the next download.
     */
    HashMap<String,String> params = new HashMap<>();
    /**
     * Centre of the last request, not of the last camera movement.
     */
    LatLng lastPosition;
    int mapClick = 0;
    /**
     * Lets the info-window listener find the db_name of the tapped marker. It is cleared together
     * with the map on every download.
     */
    HashMap<Marker,String> markers = new HashMap<>();
    public MainMap(final GoogleMap map,final Context context,final LatLng position){
        this.map = map;
        markerIcons = renderMarker(context);
        url = context.getResources().getString(R.string.SERVER_URL) + "client/getHospoda_first10.php";
        params.put("device_lat",position.latitude+"");
        params.put("device_lon",position.longitude+"");

        downloadMarkers();
        CameraPosition camPos = new CameraPosition.Builder()
                .target(position)
                .zoom(12.8f)         // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        CameraUpdate camUpdate =
                CameraUpdateFactory.newCameraPosition(camPos);
        map.moveCamera(camUpdate);
        lastPosition = position;
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Small moves add up because lastPosition stays put until the threshold is passed.
                // Example: two 600 m pans in the same direction trigger one download on the second
                // pan, once the distance exceeds 1000 m.
                if(distanceTo(lastPosition,cameraPosition.target) > 1000) {
                    lastPosition = cameraPosition.target;
                    params.put("device_lat", "" + cameraPosition.target.latitude);
                    params.put("device_lon", "" + cameraPosition.target.longitude);
                    downloadMarkers();
                }
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent rest = new Intent(context,Activity_restaurace.class);
                rest.putExtra("db_name",markers.get(marker));
                // The extras carry the position given to the constructor, not the current camera
                // centre.
                rest.putExtra("lat",position.latitude);
                rest.putExtra("lon",position.longitude);
                context.startActivity(rest);
            }
        });
    }
    /**
     * Wraps both points in Location objects so Location.distanceTo can compute the distance
     * between them in metres.
     */
    public double distanceTo(LatLng k1,LatLng k2){
        Location L1 = new Location("");
        L1.setLatitude(k1.latitude);
        L1.setLongitude(k1.longitude);
        Location L2 = new Location("");
        L2.setLatitude(k2.latitude);
        L2.setLongitude(k2.longitude);
        return L1.distanceTo(L2);
    }
    /**
     * Builds a new Async request from the current url and params and runs it. When the result
     * arrives, all markers are removed and one is added for each JSON object in the array. If
     * requests overlap, the last result to arrive is what stays on the map.
     */
    public void downloadMarkers(){
        Async task = new Async(url, params);

        task.setOnResultListener(new Async.AsyncListener() {
            @Override
            public void onAsyncDone(JSONArray jarr, String response) {
                map.clear();
                markers.clear();
                for (int i = 0; i < jarr.length(); i++) {
                    try {
                        MainMapMarker mMarker = new MainMapMarker(jarr.getJSONObject(i));

                        // druh_rest indexes markerIcons directly, so it must be between 0 and 11
                        // or the array access throws.
                        markers.put(map.addMarker(mMarker.parseMarker().icon(markerIcons[mMarker.druh])), mMarker.db_name);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

        });
        task.execute();
    }
    /**
     * Builds twelve icons by drawing a category symbol over the shared marker background. The
     * array index matches the druh_rest value sent by the server.
     */
    public BitmapDescriptor[] renderMarker(Context context){
        Drawable marker = methods.resize(context.getResources().getDrawable(R.drawable.marker_color),context);

        Drawable restaurace = null;
        BitmapDescriptor[] icons = new BitmapDescriptor[12];
        for(int i=0;i<icons.length;i++) {
            if(i==0)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.restaurace), context);
            else if(i==1)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.pivnice), context);
            else if(i==2)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.kavarna), context);
            else if(i==3)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.ostatni), context);
            else if(i==4)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.bistro), context);
            else if(i==5)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.bar), context);
            else if(i==6)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.cukrarna), context);
            else if(i==7)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.vinarna), context);
            else if(i==8)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.pizzerie), context);
            else if(i==9)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.cajovna), context);
            else if(i==10)
            restaurace = methods.resize(context.getResources().getDrawable(R.drawable.rozvoz), context);
            icons[i] = BitmapDescriptorFactory.fromBitmap(methods.overlay(methods.drawableToBitmap(marker), methods.drawableToBitmap(restaurace)));

        }

        return icons;
    }
    
}
