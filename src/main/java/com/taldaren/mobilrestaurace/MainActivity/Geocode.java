/*
 * Sends the address as one GET to the Google geocoding JSON endpoint and reads the location of the
 * first result. doInBackground returns {lat, lng} or null, and onPostExecute picks onDone or
 * onFail from that. setGeocodeListener must be called before execute, because onPostExecute calls
 * the listener without checking it.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the coordinates of a typed address with the web geocoding API, the same request as
 * Main_activity's Geocode. onDone gets latitude at [0] and longitude at [1]; onFail when there is
 * no result or no answer.
 */
public class Geocode extends AsyncTask<Void, Void, double[]> {

    String address;
    GeocodeListener listener;

    public interface GeocodeListener {
        public void onFail();

        public void onDone(double[] location);
    }

    public Geocode(String address) {
        this.address = address;
    }

    public void setGeocodeListener(GeocodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected double[] doInBackground(Void... v) {
        // Uri.encode escapes spaces and reserved characters in the typed address, so the whole
        // address stays one query value.
        String uri = "http://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=false";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(uri));
            InputStream stream = response.getEntity().getContent();
            StringBuilder stringBuilder = new StringBuilder();
            int b;
            // Each byte read becomes one char; the JSON is parsed from this string only after the
            // stream ends.
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
            // Only the first result is used. An empty results array makes getJSONObject(0) throw,
            // and that exception turns into null and then onFail.
            JSONObject location = ((JSONArray) new JSONObject(stringBuilder.toString()).get("results"))
                    .getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
            return new double[]{location.getDouble("lat"), location.getDouble("lng")};
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(double[] location) {
        if (location == null) {
            listener.onFail();
        } else {
            listener.onDone(location);
        }
    }
}
