/*
 * Shows one restaurant's detail screen. onCreate wires the views, loads an HTML detail page into a
 * WebView and starts a background task. That task posts the db_name extra to the server and parses
 * the JSON reply into the activity's fields. When it finishes, the address, phone, description and
 * web texts are filled in and the service icons whose flags are set become visible; the WebView's
 * page-finished callback also reveals them. Buttons open the dialer, open navigation or close the
 * screen. Each service icon posts an EventBus event and usually opens the matching feature
 * activity.
 */
package com.taldaren.mobilrestaurace;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.nekourise.nekourise;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.slevy2.activity_slevy;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.ShutEvent;
import com.taldaren.mobilrestaurace.utils.methods;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_restaurace extends BaseActivity {
    /**
     * Fetches and parses the detail off the UI thread. doInBackground writes straight into the
     * outer activity's fields, and onPostExecute then reads them on the UI thread. The returned
     * string is only a marker.
     */
    private class LongOperation extends AsyncTask<String, String, String> {

        Bitmap img_bitmap;

        /**
         * Starts false; onPostExecute shows img_bitmap only when this is true and otherwise hides
         * the photo view.
         */
        boolean img_success = false;

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // The request body is a single URL-encoded form field, db_name.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("db_name", ""+ db_name));
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(GETHOSPODA_URL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // The response stream goes into the shared field is. If the request throws, is
                // keeps its previous value (null on the first run), the read below fails into its
                // own catch, and result stays empty.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }
            try {
                // UTF-8 reader with an 8-char buffer; each line is re-joined with a newline, so
                // the result ends with a trailing newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
                Log.i("log_tag", ""+result);
            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
            }

            try {
                // An empty or non-JSON result throws JSONException here, which is logged and
                // leaves every detail field at its prior value. Each array element overwrites the
                // same fields, so with several objects the last one wins.
                JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    name = json_data.getString("name");
                    adress = json_data.getString("adress");
                    tel = json_data.getString("telefon");
                    mail = json_data.getString("description");
                    web = json_data.getString("web");
                    // Coordinates are kept twice: as strings (mlon, mlat) for the navigation URL
                    // and as doubles (h_lon, h_lat) for the map intent extras.
                    mlon = ""+json_data.getDouble("Longitude");
                    mlat = ""+json_data.getDouble("Latitude");
                    h_lon = json_data.getDouble("Longitude");
                    h_lat = json_data.getDouble("Latitude");
                    druh_rest = json_data.getInt("druh_rest");
                    nekouri = json_data.getInt("nekourise");
                    // Each services index lines up with imvs, so index i drives icon dr(i+1); for
                    // example "mapa" at index 1 drives dr2. Index 5 is forced false, so the loops
                    // that reveal icons never show dr6.
                    services[0] = pBool(json_data.getString("listky"));
                    services[1] = pBool(json_data.getString("mapa"));
                    services[2] = pBool(json_data.getString("poledni"));
                    services[3] = pBool(json_data.getString("dovezeme"));
                    services[4] = pBool(json_data.getString("slevy"));
                    services[5] = false;
                    services[6] = pBool(json_data.getString("mega"));
                    services[7] = pBool(json_data.getString("nekouri"));
                    services[8] = pBool(json_data.getString("pivo"));
                }
            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data @ Detail " + e.toString());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if(img_success) i_photo.setImageBitmap(img_bitmap);
            else i_photo.setVisibility(View.GONE);
            t_adress.setText(adress);
            t_tel.setText(tel);
            t_mail.setText(mail);
            t_web.setText(web);
            // Only reveals icons and never hides one, since onCreate already set all of them GONE.
            for(int i = 0; i<imvs.length; i++) if(services[i]) {
                imvs[i].setVisibility(View.VISIBLE);
            }
            pd.dismiss();
        }
        @Override
        protected void onPreExecute() {
            // pd must already exist here, which is why onCreate creates it before execute is
            // called.
            pd.setTitle("Vyčkejte chvíli");
            pd.setMessage("Načítám detail restaurace");
            pd.show();
        }
    }

    @Override
    protected String getServiceName() {
        // Identifier string handed to BaseActivity through this override.
        return "detail_restaurace";
    }

    ImageView i_photo;
    TextView t_adress, t_tel, t_mail, t_web;
    LinearLayout l_services;
    Bitmap photo;
    /**
     * Nine flags, one per icon in imvs at the same index; all false until the detail JSON is
     * parsed.
     */
    boolean[] services = new boolean[9];
    ImageView[] imvs = new ImageView[9];
    /**
     * lat and lon are copied as strings from the Globals application object; mlon and mlat come
     * from the server reply.
     */
    String name, adress, tel, mail, web, mlon, mlat, lat, lon, db_name;
    int nekouri, druh_rest;
    double h_lon, h_lat;
    Context context;
    ProgressDialog pd;
    /**
     * Response stream shared between the request step and the read step of doInBackground.
     */
    InputStream is;
    String GETHOSPODA_URL;

    @Override protected int getLayoutResourceId() { return R.layout.layout_restaurace; }
        @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = this;
            pd = new ProgressDialog(context);
            // Globals returns boxed Doubles, and concatenating with "" stores their text form. The
            // dr7 and dr8 icon cases later parse lat and lon back with Double.parseDouble.
            lat = ""+((Globals) getApplication()).getLat();
            lon = ""+((Globals) getApplication()).getLon();
            GETHOSPODA_URL = context.getResources().getString(R.string.SERVER_URL)+"client/getHospoda.php";
        // The icons must be looked up before the task starts, because onPostExecute and
        // onPageFinished index into imvs.
        imvs[0] = (ImageView) findViewById(R.id.dr1);
        imvs[1] = (ImageView) findViewById(R.id.dr2);
        imvs[2] = (ImageView) findViewById(R.id.dr3);
        imvs[3] = (ImageView) findViewById(R.id.dr4);
        imvs[4] = (ImageView) findViewById(R.id.dr5);
        imvs[5] = (ImageView) findViewById(R.id.dr6);
        imvs[6] = (ImageView) findViewById(R.id.dr7);
        imvs[7] = (ImageView) findViewById(R.id.dr8);
        imvs[8] = (ImageView) findViewById(R.id.dr9);
        // Every icon starts hidden and shares one click listener that dispatches on the view id.
        for(int i = 0; i<imvs.length; i++){
            imvs[i].setOnClickListener(onClickListener);
            imvs[i].setVisibility(View.GONE);
        }
        t_adress = (TextView) findViewById(R.id.rest_adress);
        t_tel = (TextView) findViewById(R.id.rest_tel);
        t_mail = (TextView) findViewById(R.id.rest_desc);
        t_web = (TextView) findViewById(R.id.rest_web);
        i_photo = (ImageView) findViewById(R.id.rest_img);
        l_services = (LinearLayout) findViewById(R.id.sluzby_wrap);
        // db_name keys both the WebView page and the JSON request.
        db_name = getIntent().getStringExtra("db_name");
        WebView webview = (WebView) findViewById(R.id.rest_web_view);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                // The link opens outside, and the detail page stays.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reveals icons for whichever flags the detail task has set so far. If the page
                // finishes first, onPostExecute reveals the rest later.
                for(int i = 0; i< imvs.length; i++) {
                    if (services[i]) imvs[i].setVisibility(View.VISIBLE);
                }
            }
        });
        // clearCache(true) also drops disk-cached files, so the page is fetched anew.
        webview.clearCache(true);
        // db_name is URI-encoded into the query string, so spaces or special characters in it
        // survive.
        webview.loadUrl("http://app.example/client/hDetail.php?db_name="+Uri.encode(db_name));
        WebSettings webSettings = webview.getSettings();
        webSettings.setDefaultFontSize(10);
        webSettings.setJavaScriptEnabled(true);
        Button rest_end = (Button) findViewById(R.id.rest_button1);
        rest_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button rest_map = (Button) findViewById(R.id.rest_button4);
        // The map button starts hidden; its listener still builds an Activity_map intent from the
        // stored coordinates.
        rest_map.setVisibility(View.GONE);
        rest_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, Activity_map.class);
                i.putExtra("lat", lon);
                i.putExtra("lon", lat);
                i.putExtra("mlat", Double.parseDouble(lon));
                i.putExtra("mlon", Double.parseDouble(lat));
                i.putExtra("name", name);
                startActivity(i);
            }
        });
        Button rest_call = (Button) findViewById(R.id.rest_button2);
        rest_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No number until the detail has arrived, or when its request failed.
                if (tel == null) return;
                // Example: "+420 123 456 789" loses the prefix and spaces to give "123456789" and
                // keeps all 9 characters. The regex then keeps only digits, '+' and '|' (the bar
                // is literal inside the class), still "123456789".
                String stripped = tel.replace("+420","").replace(" ","");
                // keep at most the first 9 characters of the local number
                String PhoneNum = stripped.substring(0, Math.min(9, stripped.length())).replaceAll("[^0-9|\\+]", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // Uri.encode keeps any remaining '+' literal in the tel: URI, and ACTION_DIAL
                // opens the dialer without placing the call.
                callIntent.setData(Uri.parse("tel:" + Uri.encode(PhoneNum.trim())));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });
        Button navigovat = (Button) findViewById(R.id.rest_button3);
        navigovat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Maps directions URL: saddr comes from the stored lat,lon and daddr from
                // the server's mlon,mlat strings, in that order.
                String url = "http://maps.google.com/maps?saddr=" + lat + "," + lon + "&daddr=" + mlon + "," + mlat;
                Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(navIntent);
            }
        });
           // Started last, once pd, the views and db_name are all set, because the task's
           // callbacks read each of them.
           new LongOperation().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Every pause wipes all WebView cookies. The sync manager instance is created before
        // CookieManager is used.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps a numeric flag string to a boolean. "1" gives true and any other integer, such as "0"
     * or "2", gives false. A non-numeric string throws NumberFormatException from
     * Integer.parseInt.
     */
    private boolean pBool(String s){
        boolean b;
        int i = Integer.parseInt(s);
        if(i==1)b=true; else b=false;
        return b;
    }

    /**
     * Rounds to the nearest pixel: with density 1.5, 10 dp gives (int)(15.0 + 0.5) = 15.
     */
    public int dpToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * One listener for all nine icons. Most cases post a ShutEvent with the service key, then
     * start that service's activity with location extras and a prefer extra naming this
     * restaurant, either by normalised name or by db_name.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        EventBus bus = EventBus.getDefault();
        switch (v.getId()){
            case R.id.dr1: bus.post(new ShutEvent("listky"));
                // Listky is also opened by dr3; only the pol extra differs, "0" here and "1"
                // there. The prefer value is the name trimmed, lowercased and passed through
                // methods.removeAccents.
                Intent i = new Intent(Activity_restaurace.this, Listky.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("pol", "0");
                i.putExtra("prefer", methods.removeAccents(name.trim().toLowerCase()));
                startActivity(i);
                break;
            case R.id.dr2: bus.post(new ShutEvent("mapy"));
                // Besides the lat/lon strings, this passes the restaurant's name, phone, address,
                // type and server coordinates as doubles.
                i = new Intent(Activity_restaurace.this, activity_mapy.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("prefer", true);
                i.putExtra("db_name", db_name);
                i.putExtra("name", name);
                i.putExtra("tel", tel);
                i.putExtra("adr", adress);
                i.putExtra("druh_rest", druh_rest);
                i.putExtra("Latitude", h_lat);
                i.putExtra("Longitude", h_lon);
                startActivity(i);
                break;
            case R.id.dr3: bus.post(new ShutEvent("poledni"));
                i = new Intent(Activity_restaurace.this, Listky.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("pol", "1");
                i.putExtra("prefer", methods.removeAccents(name.trim().toLowerCase()));
                startActivity(i);
                break;
            case R.id.dr4: bus.post(new ShutEvent("dovezeme"));
                i = new Intent(Activity_restaurace.this, Activity_dovezeme.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("pol", "0");
                // This case and the dr8 and dr9 cases identify the restaurant by db_name under the
                // key prefer; dr5 uses the key prefer_db_name instead.
                i.putExtra("prefer", db_name);
                startActivity(i);
                break;
            case R.id.dr5: bus.post(new ShutEvent("slevy"));
                i = new Intent(Activity_restaurace.this, activity_slevy.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("pol", "1");
                i.putExtra("prefer_db_name", db_name);
                startActivity(i);
                break;
            // Starts no activity. It builds a seven-entry filter with only entry 0 set, then posts
            // a page change to 2 followed by that filter.
            case R.id.dr6: boolean[] flts = new boolean[7];
                Arrays.fill(flts, Boolean.FALSE);
                flts[0] = true;
                bus.post(new ChangedEventPage(2));
                bus.post(new ChangedEventFilter(flts));
                break;
            case R.id.dr7: bus.post(new ShutEvent("mega"));
                i = new Intent(Activity_restaurace.this, Activity_mega.class);
                // Activity_mega and nekourise receive lat and lon as doubles parsed back from the
                // stored strings, while the other cases pass strings.
                i.putExtra("lat", Double.parseDouble(lat));
                i.putExtra("lon", Double.parseDouble(lon));
                i.putExtra("prefer", methods.removeAccents(name.trim().toLowerCase()));
                startActivity(i);
                break;
            case R.id.dr8: bus.post(new ShutEvent("nekourise"));
                i = new Intent(Activity_restaurace.this, nekourise.class);
                i.putExtra("lat", Double.parseDouble(lat));
                i.putExtra("lon", Double.parseDouble(lon));
                i.putExtra("prefer", db_name);
                startActivity(i);
                break;
            case R.id.dr9: bus.post(new ShutEvent("pivo"));
                i = new Intent(Activity_restaurace.this, Activity_pivo.class);
                i.putExtra("lat", ""+lat);
                i.putExtra("lon", ""+lon);
                i.putExtra("pol", "0");
                i.putExtra("prefer", db_name);
                startActivity(i);
                break;
        }
    }
};

}
