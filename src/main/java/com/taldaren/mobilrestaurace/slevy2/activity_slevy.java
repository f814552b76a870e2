/*
 * Shows a growing list of discounts near the coordinates passed in the intent, and fills it from a
 * server endpoint through Async. Each batch is appended to sList, which the adapter displays. Two
 * search boxes, opened by buttons, filter by restaurant name (namer) or food name (namej); setting
 * one filter drops the other, and any change in a box restarts the list. Paging works by exclusion
 * rather than page numbers: each request sends the db_name of every restaurant already listed. The
 * other two buttons return to Main_activity with FLAG_ACTIVITY_CLEAR_TOP or open the map for the
 * same coordinates.
 */
package com.taldaren.mobilrestaurace.slevy2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.taldaren.mobilrestaurace.Activity_map;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.Constants;
import com.taldaren.mobilrestaurace.utils.DelayedTextWatcher;
import com.taldaren.mobilrestaurace.utils.EndlessScrollListener;
import com.taldaren.mobilrestaurace.utils.methods;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class activity_slevy extends BaseActivity {

    /**
     * Built over sList itself, so appending to sList and calling notifyDataSetChanged is enough to
     * show new rows.
     */
    slevy_list_adapter adapter;
    /**
     * Kept across requests: lat, lon and the active name filter persist, while exclude and
     * prefer_db_name are rebuilt by every update call.
     */
    HashMap<String, String> params = new HashMap<>();
    ArrayList<sleva> sList = new ArrayList<>();

    /**
     * An empty value means no restaurant is preferred; the hasExtra check below keeps it non-null
     * because update calls length() on it.
     */
    String prefer_db_name = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_slevy;
    }

    @Override
    protected String getServiceName() {
        return "slevy";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new slevy_list_adapter(this, R.layout.row_slevy, sList);

        prefer_db_name = getIntent().hasExtra("prefer_db_name") ?
                getIntent().getStringExtra("prefer_db_name") : "";

        // Sent as the raw strings from the intent; b4 parses the same extras into doubles for the
        // map.
        params.put("lat", getIntent().getStringExtra("lat"));
        params.put("lon", getIntent().getStringExtra("lon"));

        Button b1 = (Button) findViewById(R.id.slevy_button1);
        Button b2 = (Button) findViewById(R.id.slevy_button2);
        Button b3 = (Button) findViewById(R.id.slevy_button3);
        Button b4 = (Button) findViewById(R.id.slevy_button4);
        ListView lv = (ListView) findViewById(R.id.slevy_list);
        lv.setAdapter(adapter);
        // The page number is ignored; update(false) appends the next batch, and the exclude list
        // decides which rows come next.
        lv.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                update(false);
            }
        });

        update(false);

        final EditText restBox = (EditText) findViewById(R.id.sedit);
        restBox.addTextChangedListener(
                new DelayedTextWatcher(500) {
                    @Override
                    public void afterTextChangedDelayed(Editable s) {
                        // Lowercased and accent-stripped before being sent. A one-character query
                        // changes no filter but still reloads with whatever filter was already
                        // set.
                        String search = methods.removeAccents(s.toString().toLowerCase());
                        if(search.length() > 1){
                            // Only one filter stands at a time, so the food filter is removed
                            // whenever a restaurant filter is set.
                            params.put("namer", search);
                            params.remove("namej");
                        }
                        // Clearing the box hides it and removes its filter, so the reload returns
                        // the unfiltered list.
                        if(search.length() == 0){
                            restBox.setVisibility(View.GONE);
                            params.remove("namer");
                        }
                        Log.log(search);
                        update(true);
                    }
                }
        );

        final EditText jidloBox = (EditText) findViewById(R.id.slevy_jidlo_query);
        jidloBox.addTextChangedListener(
                new DelayedTextWatcher(500) {
                    @Override
                    public void afterTextChangedDelayed(Editable s) {
                        // Mirrors the restaurant watcher, with namej and namer swapped.
                        String search = methods.removeAccents(s.toString().toLowerCase());
                        if(search.length() > 1){
                            params.put("namej", search);
                            params.remove("namer");
                        }
                        if(search.length() == 0){
                            jidloBox.setVisibility(View.GONE);
                            params.remove("namej");
                        }
                        Log.log(search);
                        update(true);
                    }
                }
        );

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_slevy.this, Main_activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restBox.setVisibility(View.VISIBLE);
                // Opening one box hides the other and empties its text; that box's watcher then
                // sees an empty string and drops its filter, then reloads.
                jidloBox.setVisibility(View.GONE);
                jidloBox.setText("");
                // Posted so that focus and the soft keyboard are requested after the current UI
                // event, once the box has been made visible.
                restBox.post(new Runnable() {
                    @Override
                    public void run() {
                        restBox.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(restBox, 0);
                    }
                });
            }
        });


        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jidloBox.setVisibility(View.VISIBLE);
                restBox.setVisibility(View.GONE);
                restBox.setText("");
                jidloBox.post(new Runnable() {
                    @Override
                    public void run() {
                        jidloBox.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(jidloBox, 0);
                    }
                });
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(activity_slevy.this, Activity_map.class);
                // parseDouble throws NullPointerException if the lat or lon extra is absent and
                // NumberFormatException if it is not numeric.
                i.putExtra("lat", Double.parseDouble(getIntent().getStringExtra("lat")));
                i.putExtra("lon", Double.parseDouble(getIntent().getStringExtra("lon")));
                i.putExtra("service", "slevy");
                startActivity(i);
            }
        });
    }

    /** The request last started. */
    Async a;

    /**
     * With clear true, cancels the running request and starts the list over for a new filter. With
     * clear false, asks for the next batch after the rows already held.
     */
    public void update(boolean clear){
        if(clear){
            // A page still loading for the old filter must not join the new list.
            if(a != null) a.cancel(true);
            sList.clear();
            findViewById(R.id.listy_progress).setVisibility(View.VISIBLE);
        }

        // The preferred restaurant is sent only with the first request of a list (sList empty).
        // Removing it here keeps later pages from asking for it again.
        params.remove("prefer_db_name");

        if(sList.size() == 0 && prefer_db_name.length() > 0){
            params.put("prefer_db_name", prefer_db_name);
        }

        // Quoted db_names joined with commas, with repeats skipped by the contains check. Rows
        // from 'a', 'a' and 'b' give "'a','b',", keeping the trailing comma; an empty list sends
        // "".
        String exclude = "";
        for(sleva s: sList){
            if(!exclude.contains("'" + s.getDb_name() + "'")){
                exclude += "'" + s.getDb_name() + "',";
            }
        }
        params.put("exclude", exclude);
        Log.log(exclude);


        // A new Async is made on every call and stored in a, so a later clear cancels only the
        // most recent request.
        a = new Async(Constants.BASE_URL + "client/slevy2/get.php", params);
        a.setOnResultListener(new Async.AsyncListener() {
            @Override
            public void onAsyncDone(JSONArray jarr, String response) {

                // Each element becomes a sleva. An element that is not a JSON object is skipped
                // with a printed trace, and the rest are still added.
                for(int i = 0; i < jarr.length(); i++){
                    try {
                        sList.add(new sleva(jarr.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
                // Hides the progress view that a clearing update showed.
                findViewById(R.id.listy_progress).setVisibility(View.GONE);

            }
        });
        a.execute();
    }
}
