/*
 * Shows brewery-linked venues as clustered markers on a map, with two sliding side panels and
 * filters that narrow which markers are shown. onCreate wires the views, then requests the brewery
 * list. When it arrives, getMarkers either replays cached marker JSON or pages markers from the
 * server through execute, and AddLeftButtons builds the left panel's brewery tiles. Every filter
 * control writes a string into the shared params map and calls filterMarkers, which rebuilds the
 * ClusterManager's items from mList inside the current visible bounds. The same params map also
 * travels with each marker page request.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;
import com.slidinglayer.SlidingLayer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Map activity that also receives the cluster manager's cluster taps and item info window taps,
 * registered on it in onCreate.
 */
public class Main extends BaseActivity implements ClusterManager.OnClusterClickListener<pivomarker_class>, ClusterManager.OnClusterItemInfoWindowClickListener<pivomarker_class>{

    /**
     * Left sliding panel holding the brewery tiles; opened right after layout and treated as the
     * start state for the back button.
     */
    SlidingLayer menu1;
    /**
     * Right sliding panel holding the beer list; it is hidden whenever the left panel opens.
     */
    SlidingLayer menu2;
    ClusterManager<pivomarker_class> mClusterManager;
    GoogleMap map;
    double lat,lon;
    /**
     * Every marker loaded so far, from cache or server pages; filterMarkers picks from it and the
     * next page request reports its size.
     */
    ArrayList<pivomarker_class> mList = new ArrayList<pivomarker_class>();
    /**
     * Breweries from the first request, each carrying its own beers; the source for the tiles, the
     * right list, the renderer icons and category ids.
     */
    ArrayList<pivovar_class> pList = new ArrayList<pivovar_class>();
    /**
     * Backing list shared with the adapter; AddRightList refills it in place and then notifies the
     * adapter.
     */
    ArrayList<pivo_class> list;
    LinearLayout left,right;
    /**
     * Filter and request state as strings, where "-1" means unset; get inserts "-1" for any key
     * read before it is written.
     */
    HashMap<String,String> params = new HashMap<String,String>();
    pivo_listview_adapter adapter;
    /**
     * List footer image showing an optional advertisement for the brewery chosen by long click;
     * cleared when another choice is made.
     */
    ImageView ad;
    boolean first;
    /**
     * Visible map region, refreshed on each camera change; only markers inside it are added to the
     * cluster manager.
     */
    LatLngBounds bound;
    /**
     * True while the left panel is open; onBackPressed finishes the activity only then.
     */
    boolean isOnStart=true;
    /**
     * Page counter sent to the server; set to 1000 once the server answers COMPLETE, which ends
     * the paging loop.
     */
    int step=0;


    /**
     * Info window adapter that inflates one view when it is created, then fills and returns it
     * from getInfoWindow, so it replaces the whole window frame.
     */
    public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView = getLayoutInflater().inflate(R.layout.infowindow, null);

        @Override
        public View getInfoContents(Marker mark) {
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView view = ((TextView)myContentsView.findViewById(R.id.infow_name));
            TextView telefon = ((TextView)myContentsView.findViewById(R.id.infow_telefon));
            TextView adress = ((TextView)myContentsView.findViewById(R.id.infow_adress));
            // The snippet must hold phone and address joined by "@@@"; without the separator s[1]
            // does not exist.
            String[] s = marker.getSnippet().split("@@@");
            telefon.setText(s[0]);
            adress.setText(s[1]);
            return myContentsView;
        }
    }

    @Override
    protected String getServiceName() {
        return "pivovar";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_pivovar;
    }

    /**
     * Hides the kind and category popups, then wires their buttons so that each writes its button
     * index minus one as the filter value. The first button of each set therefore writes -1 and
     * clears that filter.
     */
    public void init_menu()
    {
        findViewById(R.id.pivovar_context).setVisibility(View.GONE);
        findViewById(R.id.kat_wrap).setVisibility(View.GONE);

        Button[] btns = new Button[]{(Button) findViewById(R.id.button0),(Button) findViewById(R.id.button1),(Button) findViewById(R.id.button2),
                           (Button) findViewById(R.id.button3),(Button) findViewById(R.id.button4),(Button) findViewById(R.id.button5),
                           (Button) findViewById(R.id.button6),(Button) findViewById(R.id.button7),(Button) findViewById(R.id.button8),
                           (Button) findViewById(R.id.button9),(Button) findViewById(R.id.button10),(Button) findViewById(R.id.button11)};
        for(int i=0;i<btns.length;i++)
        {
            final int index = i;
            btns[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, button3 stores "2" as the kind; matchesName then keeps only
                    // markers whose druh_rest is 2.
                    params.put("druh",index-1+"");
                    filterMarkers();
                    findViewById(R.id.pivovar_context).setVisibility(View.GONE);
                }
            });
        }

        btns = new Button[]{(Button) findViewById(R.id.kat0),(Button) findViewById(R.id.kat1),(Button) findViewById(R.id.kat2),
                (Button) findViewById(R.id.kat3),(Button) findViewById(R.id.kat4),(Button) findViewById(R.id.kat5),
                (Button) findViewById(R.id.kat6),(Button) findViewById(R.id.kat7),(Button) findViewById(R.id.kat8)};

        for(int i=0;i<btns.length;i++)
        {
            final int index = i;
            btns[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    params.put("kategorie",index-1+"");
                    filterMarkers();
                    findViewById(R.id.kat_wrap).setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Zooms so that every item in the tapped cluster is in view, with no padding; returning true
     * consumes the tap.
     */
    @Override
    public boolean onClusterClick(Cluster<pivomarker_class> cluster) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(pivomarker_class pm : cluster.getItems())
        {
            builder.include(pm.pos);
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build() ,0);
        map.animateCamera(cu);
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(pivomarker_class item) {
        Intent i = new Intent(this, Activity_restaurace.class);
        i.putExtra("db_name",item.db_name);
        i.putExtra("lat",lat);
        i.putExtra("lon",lon);
        startActivity(i);
    }

    /**
     * Info window adapter set on the cluster manager's marker collection. Returning null from
     * getInfoWindow keeps the default frame and makes the map ask getInfoContents for the inner
     * view.
     */
    class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        private View popup = null;
        private LayoutInflater inflater = null;

        PopupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return(null);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getInfoContents(Marker marker) {
            // The view is inflated on first use and then reused for every marker, refilled each
            // time.
            if (popup == null) {
                popup = inflater.inflate(R.layout.infowindow, null);
            }

            TextView view = ((TextView)popup.findViewById(R.id.infow_name));
            TextView telefon = ((TextView)popup.findViewById(R.id.infow_telefon));
            TextView adress = ((TextView)popup.findViewById(R.id.infow_adress));
            String[] s = marker.getSnippet().split("@@@");
            telefon.setText(s[0]);
            adress.setText(s[1]);

            return(popup);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Position defaults to 50.0 and 17.0 when the launching intent does not supply one; it
        // centres the map and is sent with every marker page.
        lat = getIntent().getDoubleExtra("lat",50.0);
        lon = getIntent().getDoubleExtra("lon",17.0);

        init_menu();


        ad = new ImageView(this);
        ad.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        list = new ArrayList<pivo_class>();
        adapter = new pivo_listview_adapter(this, R.layout.row_pivovar_piva, list);
        ListView lv = (ListView)findViewById(R.id.pivovar_piva_list);
        // The footer is added before setAdapter, and it gives the list one row past the end of
        // list.
        lv.addFooterView(ad);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The advertisement footer follows the beers and filters nothing.
                if (position >= list.size()) return;
                // Entries flagged special filter by brewery id and clear the beer filter. Other
                // entries filter by beer id, clear the brewery filter and close the right panel.
                if (list.get(position).special)
                {
                    params.put("pivovar", "" + list.get(position).id);
                    params.put("pivo","-1");
                }
                else
                {
                    params.put("pivovar", -1 + "");
                    params.put("pivo", "" + list.get(position).id);
                    menu2.closeLayer(true);
                }
                filterMarkers();
            }
        });

        // "All" clears the brewery and beer filters and the advertisement, then relists every
        // brewery's beers.
        findViewById(R.id.pivovar_menu1_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClusterManager.clearItems();
                params.put("pivovar",-1+"");
                params.put("pivo",-1+"");
                ad.setImageBitmap(null);
                AddRightList(-1);
                menu1.closeLayer(true);
                filterMarkers();
            }
        });


        //Defaultni podminky

        menu1 = (SlidingLayer) findViewById(R.id.slidingLayer1);
        menu2 = (SlidingLayer) findViewById(R.id.slidingLayer2);

        final EditText et = (EditText) findViewById(R.id.pivovar_name_search);
        left = (LinearLayout) findViewById(R.id.leftmenu_l1);
        right = (LinearLayout) findViewById(R.id.leftmenu_l2);

        menu1.setStickTo(SlidingLayer.STICK_TO_LEFT);
        menu1.setChangeStateOnTap(false);
        menu1.setOffsetDistance(methods.dpToPx(20));
        // Opening is posted so that it runs after the panel has been laid out.
        menu1.post(new Runnable() {
            @Override
            public void run() {
                menu1.openLayer(false);
            }
        });


        menu2.setStickTo(SlidingLayer.STICK_TO_RIGHT);
        menu2.setChangeStateOnTap(false);
        menu2.setOffsetDistance(methods.dpToPx(20));

        Button b1 = (Button) findViewById(R.id.pivovar_button1);
        Button b2 = (Button) findViewById(R.id.pivovar_button2);
        Button b3 = (Button) findViewById(R.id.pivovar_button3);
        Button b4 = (Button) findViewById(R.id.pivovar_button4);

        et.setVisibility(View.GONE);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setVisibility(View.VISIBLE);
                et.requestFocus();
                // The keyboard is requested 200 ms later, after the field has become visible and
                // taken focus.
                et.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(et, 0);
                    }
                }, 200);

            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pivovar_context).setVisibility(View.VISIBLE);
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.kat_wrap).setVisibility(View.VISIBLE);
            }
        });


        // Opening one panel hides the other, and closing it shows the other again, so at most one
        // panel is on screen while a panel is open.
        menu1.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                menu2.setVisibility(View.GONE);
                isOnStart=true;
            }

            @Override
            public void onShowPreview() {

            }

            @Override
            public void onClose() {
                menu2.setVisibility(View.VISIBLE);
                isOnStart=false;
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onPreviewShowed() {

            }

            @Override
            public void onClosed() {

            }
        });

        menu2.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                menu1.setVisibility(View.GONE);
            }

            @Override
            public void onShowPreview() {

            }

            @Override
            public void onClose() {
                menu1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onPreviewShowed() {

            }

            @Override
            public void onClosed() {

            }
        });

        et.addTextChangedListener(new TextWatcher() {
            private Timer timer=new Timer();
            private final long DELAY = 500; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(final Editable s) {
                // Each keystroke cancels the pending search and starts a new Timer, because a
                // cancelled Timer cannot schedule again. The timer fires 500 ms after the last
                // change, on its own thread, so view work and the filter go through runOnUiThread.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // An empty query is stored as "-1", the unset marker, and the
                                // search field is hidden again.
                                params.put("name",s.toString());
                                if (s.toString().equals(""))
                                {
                                    params.put("name","-1");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InputMethodManager keyboard = (InputMethodManager)
                                                    getSystemService(INPUT_METHOD_SERVICE);
                                            keyboard.hideSoftInputFromWindow(et.getWindowToken(), 0);
                                            et.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        filterMarkers();
                                    }
                                });
                            }
                        },
                        DELAY
                );
            }
        });

        SupportMapFragment myMAPF = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.kour_map);
        map = myMAPF.getMap();
        mClusterManager = new ClusterManager<pivomarker_class>(this, map);
        map.setMyLocationEnabled(true);
        // The cluster manager takes marker taps and info window taps and passes them on as the
        // cluster and item callbacks on this activity.
        map.setOnMarkerClickListener(mClusterManager);
        map.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new PopupAdapter(this.getLayoutInflater()));
        // Each pan or zoom refreshes the bounds and rebuilds the visible item set, so markers
        // outside the view are never clustered.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                bound = (map.getProjection().getVisibleRegion().latLngBounds);
                mClusterManager.clearItems();
                filterMarkers();
                mClusterManager.cluster();
            }
        });
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat,lon), 10);
        map.moveCamera(cameraUpdate);
        // Bounds are read right after the first move so that filterMarkers has a region before any
        // camera callback runs.
        bound = (map.getProjection().getVisibleRegion().latLngBounds);
        final Async main = new Async(this, getBaseUrl() + "client/pivovar/getPivovar.php", null);
        // Once the brewery list is parsed, markers are loaded and the left tiles are built; a
        // parse error keeps the breweries read so far. The listener then detaches itself.
        main.setOnResultListener(new Async.AsyncListener() {
            @Override
            public void onAsyncDone(final JSONArray jarr, String resp) {
                try {
                    for (int i = 0; i < jarr.length(); i++) {
                        pList.add(new pivovar_class(jarr.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getMarkers();
                AddLeftButtons();
                main.cancel(true);
                main.setOnResultListener(null);
            }
        });
        main.execute();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the activity only from the start state; otherwise it returns to the left
        // panel.
        if (isOnStart) finish();
        else
        {
            menu1.openLayer(true);
            menu2.closeLayer(true);
        }
    }

    /**
     * Appends every parsed marker to mList without checking for duplicates, then refilters. A JSON
     * error stops the loop but keeps the markers already added.
     */
    private void renderMarkers(JSONArray js)
    {
        try {
            for (int i = 0; i < js.length(); i++) {
                pivomarker_class pm = new pivomarker_class(js.getJSONObject(i));
                mList.add(pm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        filterMarkers();
    }

    /**
     * Builds one resized icon per brewery id for the cluster renderer, then loads markers from the
     * cached copy or from the server.
     */
    public void getMarkers()
    {
        final HashMap<Integer,BitmapDescriptor> bitmapsById = new HashMap<Integer, BitmapDescriptor>();
        for(pivovar_class pm : pList) {
            bitmapsById.put(pm.getId(), BitmapDescriptorFactory.fromBitmap(methods.resizeBitmap(pm.image, this)));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Renderer r = new Renderer(Main.this, map, mClusterManager,bitmapsById);
                mClusterManager.setRenderer(r);
            }
        });
        // A stored value of "0", or a cache past its expiry time, is taken as no cache, and
        // markers are then fetched from the server. Otherwise the cached JSON is used and no
        // request is made.
        String data = methods.getPrefsString("pivovar_data", this);
        // The expiry is stored as milliseconds since the epoch; it is parsed only when the data is
        // not "0".
        if (!data.equals("0") && Long.parseLong(methods.getPrefsString("pivovar_data_expire", this)) > System.currentTimeMillis()) {
            try {
                renderMarkers(new JSONArray(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else execute();
    }

    /**
     * Requests one page of markers. It sends the position, the page number in step and the count
     * already held in mList, together with every filter key currently in params.
     */
    public void execute()
    {
        params.put("lat",""+lat);
        params.put("lon",""+lon);
        params.put("step",""+step);
        params.put("loaded",""+mList.size());
        Async markerAsync = new Async(this, getBaseUrl() + "client/pivovar/getHospody.php", params);
        markerAsync.setOnResultListener(new Async.AsyncListener() {
            Marker m;
            @Override
            public void onAsyncDone(JSONArray jarr, String response) {
                // On COMPLETE, mList is serialised as JSON and cached with an expiry 172800000 ms,
                // which is 48 hours, ahead. step jumps to 1000 so that no further page is
                // requested.
                if (response.equals("COMPLETE"))
                {
                    Gson g = new Gson();
                    String json = g.toJson(mList);
                    step = 1000;
                    long expire = (System.currentTimeMillis())+ 172800000;
                    methods.putPrefsString("pivovar_data",json,Main.this);
                    methods.putPrefsString("pivovar_data_expire",""+expire,Main.this);
                }
                renderMarkers(jarr);
                // Otherwise the next page is requested. Starting from 0, this asks for steps 0
                // through 50 at most, which is 51 requests.
                if (step<50)
                {
                    step++;
                    execute();
                }
            }
        });
        markerAsync.execute();
    }


    /**
     * Refills the right list. A positive id lists only that brewery, and any other value lists all
     * breweries. Each brewery adds a header entry built from its name and id, then its beers.
     */
    private void AddRightList(int parent_id)
    {
        list.clear();
        while (list.size()>0)
        {

        }
        for(int i=0;i<pList.size();i++)
        {
            if (parent_id>0) {
                if (pList.get(i).getId() == parent_id)
                {
                    list.add(new pivo_class(pList.get(i).getName(), pList.get(i).getId()));
                    list.addAll(pList.get(i).pList);
                }
            }
            else {
                list.add(new pivo_class(pList.get(i).getName(), pList.get(i).getId()));
                list.addAll(pList.get(i).pList);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                 findViewById(R.id.help_bar).setVisibility(View.GONE);
                // When first is false, the list refresh is followed by a marker refilter.
                if (first) first = false;
                else filterMarkers();
            }
        });
    }


    /**
     * Builds one 165 dp tile per brewery, placing even indices in the left column and odd indices
     * in the right one. Tap filters by that brewery and lists its beers. Long press does the same,
     * loads that brewery's ad into the footer and opens the right panel.
     */
    private void AddLeftButtons()
    {
        for(int i=0;i<pList.size();i++)
        {
            final ImageView im = new ImageView(this);
            im.setAdjustViewBounds(true);
            im.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(methods.dpToPx(165),methods.dpToPx(165));
            layoutParams.width = methods.dpToPx(165);
            im.setLayoutParams(layoutParams);

            final int c = i;

            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    params.put("pivovar", "" + pList.get(c).getId());
                    params.put("pivo", "-1");
                    menu1.closeLayer(true);
                    AddRightList(pList.get(c).getId());
                    filterMarkers();
                    menu1.closeLayer(true);
                    ad.setImageBitmap(null);
                }
            });

            im.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    params.put("pivovar", "" + pList.get(c).getId());
                    params.put("pivo","-1");
                    AddRightList(pList.get(c).getId());
                    ad.setImageBitmap(null);
                    Picasso.with(Main.this).load(getBaseUrl() + "images/ad@" + pList.get(c).getId() + ".png").into(ad);
                    menu1.closeLayer(true);
                    menu2.openLayer(true);
                    filterMarkers();
                    return true;
                }
            });

            final int f = i;

            // This call runs on every loop pass and rebuilds the full list each time, so the last
            // pass leaves all breweries listed.
            AddRightList(-1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (f % 2 == 0) left.addView(im);
                    else right.addView(im);
                    // A bundled placeholder is shown until Picasso loads the brewery's image from
                    // the server by id.
                    im.setImageDrawable(getResources().getDrawable(R.drawable.pivovarvsechny));
                    Picasso.with(Main.this).load(getBaseUrl() + "images/pivovar@" + pList.get(f).getId() + ".png").into(im);
                }
            });
        }
    }

    /**
     * Reads each filter with get, so an unset key counts as -1. It re-adds to the cluster manager
     * only those mList markers that are inside bound and pass matchesName.
     */
    public void filterMarkers()
    {
        int param_pivovar= Integer.parseInt(get("pivovar"));
        int param_pivo = Integer.parseInt(get("pivo"));
        int druh = Integer.parseInt(get("druh"));
        int kat1 = Integer.parseInt(get("kategorie"));
        List<Integer> kat = new ArrayList<Integer>();
        // When a category is set, each brewery adds the ids of its beers in that category.
        // Markers are then matched by pm.pivo against these ids, so an empty list means no
        // category filter.
        if (kat1>=0)
        for (pivovar_class cl : pList)
        {
            for(pivo_class pl : cl.pList)
                if (pl.kategorie==kat1)
                {
                    kat.add(pl.id);
                }
        }
        // A name of "-1" means no name filter; the search box stores that value when it is
        // emptied.
        String name = get("name");
        mClusterManager.clearItems();
        for(pivomarker_class pm : mList)
        {
            if (bound.contains(pm.pos)) if (matchesName(pm, param_pivovar, param_pivo ,name, druh,kat)) mClusterManager.addItem(pm);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clustering is posted to the UI thread, after the items have changed.
                mClusterManager.cluster();
            }
        });
    }

    /**
     * Returns the stored value, or stores and returns "-1" when the key is absent; after one call,
     * every filter key is present in params.
     */
    private String get(String key)
    {
        String s;
        if (params.containsKey(key)) s=params.get(key);
        else
        {
            params.put(key,"-1");
            s="-1";
        }
        return s;
    }

    /**
     * The brewery test sets b to whether the brewery matches. When a beer is set, its result
     * overwrites b, so when both are set the beer test alone decides. The click handlers clear one
     * of the two whenever they set the other. Name, kind and category can only turn b false.
     */
    public boolean matchesName(pivomarker_class pm,int p_pv,int p_p,String name,int druh,List<Integer> kat)
    {
        boolean b = true;
        if (p_pv!=-1)
        if (p_pv==(pm.pivovar_id))
        {
           b=true;
        }
        else b = false;
        if (p_p!=-1)
        if (p_p==(pm.pivo))
        {
            b=true;
        }
        else b = false;
        // Name, kind and category narrow what the brewery or beer filter let through.
        if (name != "-1") b = b && pm.name.contains(name);
        if (druh>=0)
            if (pm.druh_rest!=(druh)) b=false;
        // For example, with category 2 and beer ids 7 and 9 in that category, a marker whose pivo
        // is 8 is dropped.
        if (kat.size()>0 && !kat.contains(pm.pivo)) b = false;
        return b;
    }
}
