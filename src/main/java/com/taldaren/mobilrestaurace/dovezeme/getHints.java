/*
 * Supplies text suggestions to a view bound to this adapter by asking a server script over HTTP
 * GET with the typed text and the type number. The filter's worker-thread step calls autocomplete,
 * which builds the query, reads the whole response into a string and maps each JSON array element
 * to its "name" field. publishResults then replaces resultList, which getCount and getItem read,
 * and triggers a redraw.
 */
package com.taldaren.mobilrestaurace.dovezeme;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class getHints extends ArrayAdapter<String> implements Filterable {
    /**
     * Read by getCount and getItem; a filter run replaces it whole rather than editing it in
     * place.
     */
    private ArrayList<String> resultList = new ArrayList<String>();
    Context c;
    int type;

    public getHints(Context context, int type, int textViewResourceId) {
        super(context, textViewResourceId);
        c=context;
        this.type=type;
    }

    @Override
    public int getCount() {
        return (resultList != null) ? resultList.size() : 0;
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null, so publishResults keeps the old list but
                // still triggers a redraw.
                if (constraint != null) {
                    // Filtering runs on a worker thread; the list is swapped in publishResults.
                    ArrayList<String> found = autocomplete(constraint.toString(), type, c.getResources().getString(R.string.SERVER_URL) + "client/dovezeme/getHints.php");
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On the UI thread the new list replaces the shown one before the redraw.
                if (results.values != null) resultList = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    private ArrayList<String> autocomplete(String input, int type, String url_str) {
        ArrayList<String> resultList = new ArrayList<String>();

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(url_str);
            // Both values are URL-encoded as UTF-8; typing "a b" with type 2 produces
            // ?adr=a+b&type=2.
            sb.append("?adr=" + URLEncoder.encode(input, "utf8"));
            sb.append("&type=" + URLEncoder.encode(""+type, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads in 1024-char chunks until end of stream; the reader decodes with the default
            // charset.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.i("log_tag", e.toString());
            return resultList;
        } catch (IOException e) {
            Log.i("log_tag", e.toString());
            return resultList;
        } finally {
            // Runs on both the success and error paths, after the response has been fully read or
            // abandoned.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Parse the results as a JSON array
            resultList = new ArrayList<String>();
            JSONArray jArray = new JSONArray(jsonResults.toString());

            for (int i =0; i< jArray.length() ; i++)
            {
                // Each element must be an object with a string "name"; a bad element ends the
                // loop, and names added before it are still returned.
                resultList.add(jArray.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            Log.i("log_tag", e.toString());
        }

        return resultList;
    }
}
