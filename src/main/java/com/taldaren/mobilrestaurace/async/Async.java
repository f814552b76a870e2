/*
 * Runs one form-encoded UTF-8 POST per instance. The params map is copied into name/value pairs at
 * request time, and the reply is read line by line into a string. On any error the string holds
 * whatever was read before the failure. onPostExecute tries to parse that string as a JSON array
 * and calls the listener once with the array and the raw text. Callers set the listener and then
 * call execute; a listener set after the task has finished is never called.
 */
package com.taldaren.mobilrestaurace.async;

import android.content.Context;
import android.os.AsyncTask;

import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts the params (none when null) to the url off the UI thread and hands the answer to the
 * listener on the UI thread: as a JSON array (empty when the answer is not one) and as its text.
 * A url without "http" is a path under SERVER_URL.
 */
public class Async extends AsyncTask<Void, Void, String> {

    String url;
    HashMap<String, String> params;
    AsyncListener listener;

    public interface AsyncListener {
        public void onAsyncDone(JSONArray jarr, String response);
    }

    public Async(String url, HashMap<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public Async(Context context, String url, HashMap<String, String> params) {
        this(url.startsWith("http") ? url : context.getResources().getString(R.string.SERVER_URL) + url, params);
    }

    public void setOnResultListener(AsyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... v) {
        StringBuilder sb = new StringBuilder();
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (params != null) {
                // Iterates over a copy, so the loop walks one snapshot of the map even if the
                // caller changes its own map later.
                for (Map.Entry<String, String> e : new HashMap<String, String>(params).entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }
            }
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            InputStream is = response.getEntity().getContent();
            // The reader buffers only 8 characters at a time.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            is.close();
        } catch (Exception e) {
            // A failure is logged and not rethrown; sb may be empty or may hold a partial body,
            // and it is still returned.
            Log.e("log_tag", "Error in http connection " + e.toString());
        }
        return sb.toString().trim();
    }

    @Override
    protected void onPostExecute(String response) {
        JSONArray jarr;
        try {
            // An empty string, an error page or a JSON object all fail to parse here and give an
            // empty array. Callers that loop over jarr then do nothing, while the raw text still
            // reaches them in response.
            jarr = new JSONArray(response);
        } catch (JSONException e) {
            jarr = new JSONArray();
        }
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onAsyncDone(jarr, response);
        }
    }
}
