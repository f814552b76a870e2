/*
 * An abstract activity base on which each screen supplies its layout and a service name. onCreate
 * themes the action bar and two buttons from the "page" intent extra, sets a custom title and icon
 * for two services, and maps the service name to an index for the help screen. It also reports the
 * screen to Analytics. The options menu goes back, opens help, or opens the about or feedback
 * dialog. The dialog's send button copies its inputs into shared fields and then starts
 * LongOperation, which reads those fields on a background thread and POSTs them to POSTURL.
 */
package com.taldaren.mobilrestaurace.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.help.activity_help;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseActivity extends ActionBarActivity {

    /**
     * Holds the ungzipped response body of the last feedback POST; it is assigned and read only
     * inside LongOperation.
     */
    InputStream is;
    /**
     * Built in onCreate from the SERVER_URL string resource; LongOperation posts every feedback
     * form here.
     */
    String POSTURL;
    /**
     * Form values that the send click copies from the dialog on the UI thread, just before
     * LongOperation reads them in the background.
     */
    String msg, s_name, s_contact;
    /**
     * Sent as the "type" form field; the send click sets it to the dialog id, so 1 is "write to
     * us", 2 is an error report and 3 is a missing restaurant.
     */
    int type;
    /**
     * Position of this screen's service in the style and theme lists, passed as the "page" extra
     * to the help screen; it stays 0 when no service name matches.
     */
    int index;
    int background;
    /**
     * Service name cached in onCreate; onResume reads it, so it depends on onCreate having run
     * first.
     */
    String srv;
    private Menu menu;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        finish();
        EventBus.getDefault().unregister(this);

        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onStart(){
       super.onStart();
       // Paired with reportActivityStop in onStop so that Analytics can time the visible period of
       // the activity.
       GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        System.gc();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Button backgrounds in the same order as the theme list below, so page 3 selects
        // btn_poledni together with bar_poledni.
        int[] style = {R.drawable.btn_common, R.drawable.btn_listky, R.drawable.btn_mapa, R.drawable.btn_poledni, R.drawable.btn_dovoz, R.drawable.btn_slevy, R.drawable.btn_mega, R.drawable.btn_nekouri, R.drawable.btn_pivo};

        POSTURL = getResources().getString(R.string.SERVER_URL) + "client/utils/postResponse.php";

        // Sends a screen view named after the service; any failure only shows a toast and does not
        // stop the screen from being created.
        try {
            Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
            t.setScreenName(getServiceName());
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Is -1 when the extra is absent, and then both the page theme and the button backgrounds
        // are skipped.
        int page = getIntent().getIntExtra("page", -1);

        // setTheme has to come before setContentView to take effect; page must be 0 to 8, or the
        // lookup throws.
        if(page >= 0) {
            int[] theme = {R.style.bar_common, R.style.bar_listky, R.style.bar_mapa, R.style.bar_poledni, R.style.bar_dovoz, R.style.bar_slevy, R.style.bar_mega, R.style.bar_nekouri, R.style.bar_pivo};
            setTheme(theme[page]);
        }

        // These run after the page theme, so for these two services they override whatever the
        // "page" extra picked.
        if (getServiceName().equals("poledni")){
            setTheme(R.style.bar_poledni);
        }
        if (getServiceName().equals("pivo_detail")){  // pro Pivo topbar
            setTheme(R.style.bar_pivo);
        }

        setContentView(getLayoutResourceId());

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        // When a page is given, the subclass layout must contain both obj_button1 and
        // help_button4.
        if(page >= 0) {
            background = style[page];

            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                findViewById(R.id.obj_button1).setBackgroundDrawable(getResources().getDrawable(style[page]));
                findViewById(R.id.help_button4).setBackgroundDrawable(getResources().getDrawable(style[page]));

            } else {
                findViewById(R.id.help_button4).setBackground(getResources().getDrawable(style[page]));
                findViewById(R.id.obj_button1).setBackground(getResources().getDrawable(style[page]));

            }
        }
        // "cisnik" maps to 0, and both "pivo" and "pivo_detail" share index 8.
        srv = getServiceName();
        if(srv == "Listky"){
            index = 1;
        }else if(srv == "mapa"){
            index = 2;
        }else if(srv == "poledni"){
            index = 3;
        }else if(srv == "dovoz"){
            index = 4;
        }else if(srv == "slevy"){
            index = 5;
        }else if(srv == "cisnik"){
            index = 0;
        }else if(srv == "mega"){
            index = 6;
        }else if(srv == "nekouri"){
            index = 7;
        }else if(srv == "pivo" || srv == "pivo_detail"){
            index = 8;
        }
        Log.i("log_tag", srv+": "+index);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (getServiceName().equals("poledni")){
            actionBar.setTitle("POLEDNÍ MENU.cz");
            actionBar.setIcon(R.drawable.logo_poledni);
        }
        if (getServiceName().equals("pivo_detail")){  // pro Pivo topbar
            actionBar.setTitle("PIVO ZA 15.cz");
            actionBar.setIcon(R.drawable.logo_za15);
        }

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reads a private framework field by reflection; if it is absent, the exception is
            // swallowed and the menu key behaviour stays as it is.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        Log.i("log_tag", getServiceName());
    }

    @Override
    protected void onResume() {

        if (srv.equals("help") || srv.equals("detail_restaurace") || srv.equals("slevy_detail") || srv.equals("pivo_detail")) {

        } else {
        }
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back button; the other cases are consumed here and return true.
        boolean finished = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                finished = true;
                break;
            case R.id.action_search:

                Intent intent = new Intent(this, activity_help.class);
                intent.putExtra("page", index);
                startActivity(intent);
                break;
            // Each menu item maps to a dialog id: tell opens 1, found_error opens 2, found_missing
            // opens 3 and about opens 0.
            case R.id.tell:
                makeDialog(1);
                break;
            case R.id.found_missing:
                makeDialog(3);
                break;
            case R.id.found_error:
                makeDialog(2);
                break;
            case R.id.about:
                makeDialog(0);
                break;

            default:
                // Items not handled here go to the superclass, which decides the return value.
                finished = super.onOptionsItemSelected(item);
                break;
        }
        return finished;
    }

    public String getBaseUrl() {
        return getResources().getString(R.string.SERVER_URL);
    }

    /**
     * Shows one shared dialog layout either as the about text (id 0) or as a feedback form (ids 1
     * to 3); only the form ids send anything.
     */
    public void makeDialog(int id) {
        final Dialog dialog = new Dialog(this);
        int id_f = id;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setContentView(R.layout.layout_input_dialog);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.setCanceledOnTouchOutside(true);
        // A transparent window, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView about = (TextView) dialog.findViewById(R.id.dialog_about);
        LinearLayout wrap = (LinearLayout)dialog.findViewById(R.id.base_dialog_wrap);
        final EditText input = (EditText) dialog.findViewById(R.id.dialog_input);
        final EditText contact = (EditText) dialog.findViewById(R.id.base_dialog_contact);
        final EditText name = (EditText) dialog.findViewById(R.id.base_dialog_name);
        Button nomore = (Button) dialog.findViewById(R.id.dialog_send);
        String text_s = "";

        // For id 0 the input fields are hidden and the button only closes the dialog. For ids 1 to
        // 3 the values read here come from the freshly inflated fields, and the send click reads
        // them again.
        switch (id) {
            case 0:
                text_s = "O Aplikaci";
                nomore.setText("OK");
                wrap.setVisibility(View.GONE);
                about.setVisibility(View.VISIBLE);
                about.setText(Html.fromHtml("<br>\n" +
                        " <small>- Hlavní vývojář - <b>Jan Novák</b> </small><br>\n" +
                        "<br>\n" +
                        " www.dining-app.example"));
                break;
            case 1:
                text_s = "Napište nám";
                type = 1;
                msg = input.getText().toString();
                s_name = name.getText().toString();
                s_contact = contact.getText().toString();
                break;
            case 2:
                text_s = "Stručně popište chybu";
                type = 1;  // stejny jako napiste nam a tady jen zadava chyby filtrovane ...
                msg = input.getText().toString();
                s_name = name.getText().toString();
                s_contact = contact.getText().toString();
                break;
            case 3:
                text_s = "Napište alespoň 3 údaje o restauraci (WWW stránky, jméno a adresu)";
                type = 3;
                msg = input.getText().toString();
                s_name = name.getText().toString();
                s_contact = contact.getText().toString();
                break;
        }

        TextView text = (TextView) dialog.findViewById(R.id.dialog_input_text);
        text.setText(text_s);

        dialog.show();

        // For ids 1 to 3, type is set to the id and the current texts are stored before execute(),
        // because doInBackground reads these fields. The dialog is dismissed for every id.
        nomore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (id_f) {
                    case 0:
                        break;
                    case 1:
                        type = 1;
                        msg = input.getText().toString();
                        s_name = name.getText().toString();
                        s_contact = contact.getText().toString();

                        new LongOperation().execute();
                        break;
                    case 2:
                        type = 2;
                        msg = input.getText().toString();
                        s_name = name.getText().toString();
                        s_contact = contact.getText().toString();

                        new LongOperation().execute();
                        break;
                    case 3:
                        type = 3;
                        msg = input.getText().toString();
                        s_name = name.getText().toString();
                        s_contact = contact.getText().toString();

                        new LongOperation().execute();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract int getLayoutResourceId();

    protected abstract String getServiceName();


    /**
     * Posts the shared form fields and logs the server reply; the result is always "Executed" and
     * onPostExecute ignores it.
     */
    private class LongOperation extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("log_tag", s_name + "contact: " + s_contact);

            // Each text is URL-encoded as UTF-8 here and then form-encoded again by
            // UrlEncodedFormEntity. For example, "č" becomes "%C4%8D" and then "%25C4%258D" in the
            // request body.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                Log.log("" + URLEncoder.encode(msg, "utf-8"));
                nameValuePairs.add(new BasicNameValuePair("msg", "" + URLEncoder.encode(msg, "utf-8")));
                nameValuePairs.add(new BasicNameValuePair("name", "" + URLEncoder.encode(s_name, "utf-8")));
                nameValuePairs.add(new BasicNameValuePair("contact", "" + URLEncoder.encode(s_contact, "utf-8")));
                // type is a plain number, so it needs no encoding.
                nameValuePairs.add(new BasicNameValuePair("type", "" + type));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // On any failure, `is` keeps its earlier value; on the first send that value is
                // null, so the read below throws, and the error is caught and logged.
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(POSTURL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "ISO-8859-2"));

                httppost.setHeader("Accept-Encoding", "gzip");
                httppost.setHeader("Content-Encoding", "gzip");
                httppost.setHeader("User-Agent", "gzip");

                HttpResponse response = httpclient.execute(httppost);
                is = AndroidHttpClient.getUngzippedContent(response.getEntity());

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }

            //convert response to string
            try {
                // Reads the whole body with an 8-character buffer and rejoins it line by line with
                // "\n"; the text is only logged.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();

                String result = sb.toString();
                Log.i("log_tag", "" + result);
            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
