/*
 * Main screen activity. It hides three views and starts the slide-in animation of eleven image
 * buttons straight away. SetupConnectivity then works out a position. Only when its onDone
 * callback arrives does the activity store that position in the Globals application, attach click
 * handlers and build the map. Each button click starts another activity and passes the coordinates
 * as extras. Results of activities started for request codes 1 and 2 are handed back to setup so
 * it can retry.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme;
import com.taldaren.mobilrestaurace.kofola.kofola;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.nekourise.nekourise;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.slevy.Slevy;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.WorkaroundMapFragment;

/**
 * Hlavni aktivita slouzici jako pruvodce na hlavni obrazovce
 */
public class Main extends BaseActivity {
    String version;
    SetupConnectivity setup;
    /**
     * Assigned only in onDone. The click handler reads it, and the buttons get their listener in
     * that same callback.
     */
    LatLng position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before any view lookup. This class never sets a content view itself and only
        // supplies the layout id through getLayoutResourceId.
        super.onCreate(savedInstanceState);
        // The kofola and pivovar buttons stay in both button arrays below. They still get an
        // animation and a click listener, but remain hidden unless something makes them visible
        // again.
        findViewById(R.id.hidewrap).setVisibility(View.GONE);
        findViewById(R.id.rel_kofola).setVisibility(View.GONE);
        findViewById(R.id.rel_pivovar).setVisibility(View.GONE);
        // The animation does not wait for a location, so the buttons slide in even while the
        // position is still being resolved.
        animButtons();
        // The callback stores the position before initButtons and initMap run. initMap passes the
        // field to MainMap, and the click handler dereferences it. The same coordinates are also
        // copied into the Globals application object.
        setup = new SetupConnectivity(new SetupConnectivity.DoneListener() {
            @Override
            public void onDone(LatLng pos) {
                position = pos;
                ((Globals) getApplication()).setLat(pos.latitude);
                ((Globals) getApplication()).setLon(pos.longitude);
                initButtons();
                initMap();
            }
        }, Main.this);

    }

    /**
     * Supplies the layout to the base class.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getServiceName() {
        return "main";
    }

    /**
     * Slouzi k inicializaci mapy se znackami
     */
    private void initMap() {
        // The map sits inside a ScrollView. On a touch of the map, the ScrollView is told not to
        // intercept the gesture, so drags pan the map instead of scrolling the page.
        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
        // The same fragment is cast to WorkaroundMapFragment here and to SupportMapFragment below.
        // Both casts must hold for the object registered under main_map.
        GoogleMap map = ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map)).getMap();
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scroll.requestDisallowInterceptTouchEvent(true);
            }
        });


        // Nastaveni velikosti mapy na 3/4 displeje
        WindowManager wm = getWindowManager();

        int displayHeight;


        // From API 13 the size comes from getSize. Older releases fall back to Display.getHeight.
        // Both give the height in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            displayHeight = size.y;

        } else {

            Display d = wm.getDefaultDisplay();
            displayHeight = d.getHeight();

        }
        FragmentManager myFragmentManager = getSupportFragmentManager();
        SupportMapFragment myMapFragment = (SupportMapFragment)
                myFragmentManager.findFragmentById(R.id.main_map);
        ViewGroup.LayoutParams params = myMapFragment.getView().getLayoutParams();
        // If the map view has no layout params yet, its height from the layout is left unchanged.
        if (params != null) {
            // Example: a 1920-pixel-tall display gives a map height of (int) 1440.0, which is 1440
            // pixels.
            params.height = (int) (displayHeight * 0.75);
            myMapFragment.getView().setLayoutParams(params);
        }

        // The MainMap instance is not kept in a field. It stays reachable through the camera and
        // info-window listeners it registers on the map.
        new MainMap(map, this, position);
    }

    /**
     * Animuje vsechna tlacitka na hlavni strance
     */
    private void animButtons() {
        // Same eleven ids and order as in initButtons.
        final ImageView buttons[] = {
                (ImageView) findViewById(R.id.rel_listky),
                (ImageView) findViewById(R.id.rel_mapa),
                (ImageView) findViewById(R.id.rel_poledni),
                (ImageView) findViewById(R.id.rel_dovezeme),
                (ImageView) findViewById(R.id.rel_cisnik),
                (ImageView) findViewById(R.id.rel_slevy),
                (ImageView) findViewById(R.id.rel_mega),
                (ImageView) findViewById(R.id.rel_nekouri),
                (ImageView) findViewById(R.id.rel_pivo),
                (ImageView) findViewById(R.id.rel_kofola),
                (ImageView) findViewById(R.id.rel_pivovar),
        };
        for (int i = 0; i < buttons.length; i++) {
            // Each button gets its own Animation instance, because the start offset differs per
            // button. Sharing one object would give every button the last offset set.
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
            animation.reset();
            // Offsets go up in steps of 80 ms: the first button starts at 0 ms and the eleventh (i
            // = 10) at 800 ms, so the buttons slide in one after another.
            animation.setStartOffset(i * 80);
            buttons[i].startAnimation(animation);
        }
    }

    /**
     * One listener serves all buttons and picks the target by view id. rel_cisnik has no case, so
     * clicking it does nothing. Listky, the map, Activity_dovezeme, Slevy and Activity_pivo get
     * lat and lon as Strings. Activity_mega, nekourise, kofola and the pivovar Main get them as
     * doubles. Intent extras are typed, so each receiver must read the matching type.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rel_listky:
                    Intent listky = new Intent(Main.this, Listky.class);
                    // Concatenating with an empty string turns the double into its decimal text,
                    // e.g. 50.08 becomes "50.08".
                    listky.putExtra("lat", position.latitude + "");
                    listky.putExtra("lon", position.longitude + "");
                    listky.putExtra("pol", "0");
                    if (position == null) {
                        listky.putExtra("lat", "49.7494215");
                        listky.putExtra("lon", "15.3386949");
                        startActivity(listky);
                    } else startActivity(listky);
                    break;
                case R.id.rel_mapa:
                    Intent mapy = new Intent(Main.this, activity_mapy.class);
                    mapy.putExtra("lat", position.latitude + "");
                    mapy.putExtra("lon", position.longitude + "");
                    if (position == null) {
                        mapy.putExtra("lat", "49.7494215");
                        mapy.putExtra("lon", "15.3386949");
                        startActivity(mapy);
                    } else startActivity(mapy);

                    break;
                case R.id.rel_poledni:
                    // Opens the same Listky activity as rel_listky. The only difference is the pol
                    // extra, "1" here and "0" there.
                    Intent pol = new Intent(Main.this, Listky.class);
                    pol.putExtra("lat", position.latitude + "");
                    pol.putExtra("lon", position.longitude + "");
                    pol.putExtra("pol", "1");
                    if (position == null) {
                        pol.putExtra("lat", "49.7494215");
                        pol.putExtra("lon", "15.3386949");
                        startActivity(pol);
                    } else startActivity(pol);

                    break;
                case R.id.rel_dovezeme:
                    Intent doveze = new Intent(Main.this, Activity_dovezeme.class);
                    doveze.putExtra("lat", position.latitude + "");
                    doveze.putExtra("lon", position.longitude + "");
                    doveze.putExtra("pol", "0");
                    if (position == null) {
                        doveze.putExtra("lat", "49.7494215");
                        doveze.putExtra("lon", "15.3386949");
                        startActivity(doveze);
                    } else startActivity(doveze);
                    break;
                case R.id.rel_slevy:
                    Intent slevy = new Intent(Main.this, Slevy.class);
                    slevy.putExtra("lat", position.latitude + "");
                    slevy.putExtra("lon", position.longitude + "");
                    slevy.putExtra("pol", "1");
                    if (position == null) {
                        slevy.putExtra("lat", "49.7494215");
                        slevy.putExtra("lon", "15.3386949");
                        startActivity(slevy);
                    } else startActivity(slevy);
                    break;
                case R.id.rel_mega:
                    Intent mega = new Intent(Main.this, Activity_mega.class);
                    // These extras are stored as double values, not text.
                    mega.putExtra("lat", position.latitude);
                    mega.putExtra("lon", position.longitude);
                    if (position == null) {
                        mega.putExtra("lat", "49.7494215");
                        mega.putExtra("lon", "15.3386949");
                        startActivity(mega);
                    } else startActivity(mega);
                    break;
                case R.id.rel_nekouri:
                    Intent nekoury = new Intent(Main.this, nekourise.class);
                    nekoury.putExtra("lat", position.latitude);
                    nekoury.putExtra("lon", position.longitude);
                    if (position == null) {
                        nekoury.putExtra("lat", "49.7494215");
                        nekoury.putExtra("lon", "15.3386949");
                        startActivity(nekoury);
                    } else startActivity(nekoury);
                    break;
                case R.id.rel_pivo:
                    Intent pivo = new Intent(Main.this, Activity_pivo.class);
                    pivo.putExtra("lat", position.latitude + "");
                    pivo.putExtra("lon", position.longitude + "");
                    pivo.putExtra("pol", "0");
                    if (position == null) {
                        pivo.putExtra("lat", "49.7494215");
                        pivo.putExtra("lon", "15.3386949");
                        startActivity(pivo);
                    } else startActivity(pivo);
                    break;
                case R.id.rel_kofola:
                    Intent kofola = new Intent(Main.this, kofola.class);
                    kofola.putExtra("lat", position.latitude);
                    kofola.putExtra("lon", position.longitude);
                    if (position == null) {
                        kofola.putExtra("lat", "49.7494215");
                        kofola.putExtra("lon", "15.3386949");
                        startActivity(kofola);
                    } else startActivity(kofola);
                    break;
                case R.id.rel_pivovar:
                    // The fully qualified name is needed because this activity is also called
                    // Main.
                    Intent pivovar = new Intent(Main.this, com.taldaren.mobilrestaurace.pivovar.Main.class);
                    pivovar.putExtra("lat", position.latitude);
                    pivovar.putExtra("lon", position.longitude);
                    if (position == null) {
                        pivovar.putExtra("lat", "49.7494215");
                        pivovar.putExtra("lon", "15.3386949");
                        startActivity(pivovar);
                    } else startActivity(pivovar);
                    break;
            }

        }
    };

    /**
     * Inicializuje jednotlive tlacitka a nastavuje jim OnClick listener
     */
    private void initButtons() {
        // Every button in this list gets the shared listener, including the still-hidden kofola
        // and pivovar buttons.
        ImageView buttons[] = {
                (ImageView) findViewById(R.id.rel_listky),
                (ImageView) findViewById(R.id.rel_mapa),
                (ImageView) findViewById(R.id.rel_poledni),
                (ImageView) findViewById(R.id.rel_dovezeme),
                (ImageView) findViewById(R.id.rel_cisnik),
                (ImageView) findViewById(R.id.rel_slevy),
                (ImageView) findViewById(R.id.rel_mega),
                (ImageView) findViewById(R.id.rel_nekouri),
                (ImageView) findViewById(R.id.rel_pivo),
                (ImageView) findViewById(R.id.rel_kofola),
                (ImageView) findViewById(R.id.rel_pivovar),
        };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(onClickListener);
        }
    }

    /**
     * Only request codes 1 and 2 are handled. resultCode and data are ignored, so setup re-runs
     * its GPS or internet initialisation however the started activity ended.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                setup.initGPS();
                break;
            case 2:
                setup.initInternet();
                Log.log("Activity_result");
                break;
        }
    }
    
}
