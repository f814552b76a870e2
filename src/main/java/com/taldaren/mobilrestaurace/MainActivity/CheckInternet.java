/*
 * Runs once as an AsyncTask. doInBackground returns null for no connection or any request error,
 * else the trimmed body of the server's version file. onPostExecute turns null into onFail and
 * anything else into onComplete on the UI thread, so a listener gets exactly one of the two calls.
 * The context is needed both for the connectivity check and for the SERVER_URL string resource.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.content.Context;
import android.os.AsyncTask;

import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.methods;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Checks that the internet works by fetching the server's version file, as Main_activity does.
 * onFail when there is no connection or no answer, else onComplete with the version text.
 */
public class CheckInternet extends AsyncTask<Void, Void, String> {

    Context context;
    AsyncListener listener;

    public interface AsyncListener {
        public void onFail();

        public void onComplete(String result);
    }

    public CheckInternet(Context context, AsyncListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... v) {
        // The connectivity check comes first, so with no network no request is made and the
        // listener gets onFail directly.
        if (!methods.isConnected(context)) {
            return null;
        }
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(context.getResources().getString(R.string.SERVER_URL) + "client/version_android.txt");
            HttpResponse response = httpClient.execute(httpGet);
            // Buffering the entity lets the whole body be read through a plain reader after the
            // response has been received.
            BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());
            BufferedReader r = new BufferedReader(new InputStreamReader(buf.getContent()));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append("\n");
            }
            // Lines are rejoined with newlines and then trimmed, so a one-line file gives its text
            // with no trailing newline.
            return total.toString().trim();
        } catch (Exception e) {
            // Every failure, including a bad URL or an I/O error, ends up as null, the same as
            // having no connection.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            listener.onFail();
        } else {
            listener.onComplete(result);
        }
    }
}
