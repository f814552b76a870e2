/*
 * Shows the main menu page: image buttons that slide in one after another and each open another
 * activity, above a map that is set up once a location arrives. The fragment subscribes to
 * EventBus while its view exists. When an InitDoneEvent comes in, it stores the position and
 * address string, then sizes and configures the map. Every button click passes those stored values
 * on as intent extras, or fixed fallback coordinates while no position has arrived. Two long
 * presses on the map reveal three views that start hidden.
 */
package com.taldaren.mobilrestaurace.MainPager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.MainActivity.MainMap;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme;
import com.taldaren.mobilrestaurace.kofola.kofola;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.nekourise.nekourise;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.pivovar.Main;
import com.taldaren.mobilrestaurace.slevy.Slevy;
import com.taldaren.mobilrestaurace.utils.WorkaroundMapFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class MainFragment extends Fragment {
    /**
     * posString and position are set only by onEvent. position stays null until an InitDoneEvent
     * arrives, which the click listener checks before adding position extras.
     */
    String posString;
    LatLng position;

    /**
     * Counts map long presses for the life of this instance and is never reset, so every press
     * from the second on re-shows the hidden views.
     */
    int mapClick = 0;
    /**
     * Kept from onCreateView so that the map long-press listener, which runs later, can still find
     * the hidden views.
     */
    View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_main, container, false);

        // Paired with the unregister in onDestroyView. Keep them balanced, because EventBus rejects a
        // second register of the same subscriber.
        EventBus.getDefault().register(this);


        // These three stay hidden until the map has been long-pressed twice; see the listener in
        // initMap.
        view.findViewById(R.id.hidewrap).setVisibility(View.GONE);
        view.findViewById(R.id.rel_kofola).setVisibility(View.GONE);
        view.findViewById(R.id.rel_pivovar).setVisibility(View.GONE);

        animButtons(view);

        mainView = view;

        return view;
    }

    /**
     * Puts text under "msg" in the arguments bundle, which the framework restores when it
     * recreates the fragment, unlike constructor parameters.
     */
    public static MainFragment newInstance(String text) {

        MainFragment f = new MainFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * EventBus calls this, by its onEvent name, for each InitDoneEvent posted while the fragment
     * is registered. The fields are set before initMap because initMap hands position to MainMap.
     */
    public void onEvent(InitDoneEvent event) {
        position = event.pos;
        posString = event.posString;

        initButtons();
        initMap();
    }



    private void initMap() {

        final ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scroll);

        WorkaroundMapFragment mapFragment =
                (WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.main_map);

        GoogleMap map = mapFragment.getMap();

        // While the map is touched, the ScrollView is told not to intercept touch events, so drags
        // pan the map instead of scrolling the page.
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scroll.requestDisallowInterceptTouchEvent(true);
            }
        });

        map.setMyLocationEnabled(true);

        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Each long press vibrates for 100 ms. The first press only counts; the second and
                // each later one show the three hidden views.
                mapClick++;
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);

                if (mapClick >= 2) {
                    mainView.findViewById(R.id.hidewrap).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.rel_kofola).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.rel_pivovar).setVisibility(View.VISIBLE);
                }
            }
        });

        WindowManager wm = getActivity().getWindowManager();

        int height;

        // Display.getSize exists from API 13; older devices fall back to the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            height = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            height = d.getHeight();
        }


        // The map gets three quarters of the screen height, e.g. 1920 px gives 1440 px. If the
        // view has no layout params, its height is left as the layout set it.
        ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
        if (params != null) {
            params.height = (int) (height * 0.75);
            mapFragment.getView().setLayoutParams(params);
        }

        // MainMap takes the map, the activity and the stored position; the instance is not kept.
        new MainMap(map, getActivity(), position);

    }


    private void animButtons(View view) {

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<Integer, Class> classes = new HashMap<>();
                classes.put(R.id.rel_listky, Listky.class);
                classes.put(R.id.rel_mapa, activity_mapy.class);
                classes.put(R.id.rel_poledni, Listky.class);
                classes.put(R.id.rel_dovezeme, Activity_dovezeme.class);
                classes.put(R.id.rel_slevy, Slevy.class);
                classes.put(R.id.rel_mega, Activity_mega.class);
                classes.put(R.id.rel_nekouri, nekourise.class);
                classes.put(R.id.rel_pivo, Activity_pivo.class);
                classes.put(R.id.rel_kofola, kofola.class);
                classes.put(R.id.rel_pivovar, Main.class);

                // rel_cisnik has no screen (the waiter service is off), so its tap does nothing.
                Class target = classes.get(view.getId());
                if (target == null) return;
                Intent intent = new Intent(getActivity(), target);

                // rel_poledni and rel_listky both open Listky and differ only in the "pol" extra,
                // "1" or "0".
                if (view.getId() == R.id.rel_poledni) {
                    intent.putExtra("pol", "1");
                }
                if (view.getId() == R.id.rel_listky) {
                    intent.putExtra("pol", "0");
                }
                // The position goes out as strings, e.g. latitude 50.08 becomes "50.08".
                if (position != null) {
                    intent.putExtra("lat", "" + position.latitude);
                    intent.putExtra("lon", "" + position.longitude);
                }
                // Activity_mega, nekourise, kofola and the pivovar Main read the position as doubles.
                if (position != null && (target == Activity_mega.class || target == nekourise.class || target == kofola.class || target == Main.class)) {
                    // These use the same keys, so the doubles replace the string values put just
                    // above.
                    intent.putExtra("lat", position.latitude);
                    intent.putExtra("lon", position.longitude);
                }
                intent.putExtra("posString", posString);

                // Without a position, fixed fallback coordinates are sent as strings.
                if (position == null) {
                    intent.putExtra("lat", "49.7494215");
                    intent.putExtra("lon", "15.3386949");
                }

                startActivity(intent);

            }
        };

        // Eleven buttons in animation order. rel_cisnik gets the listener too but maps to no
        // class.
        ImageView[] buttons = {(ImageView) view.findViewById(R.id.rel_listky), (ImageView) view.findViewById(R.id.rel_mapa), (ImageView) view.findViewById(R.id.rel_poledni), (ImageView) view.findViewById(R.id.rel_dovezeme), (ImageView) view.findViewById(R.id.rel_cisnik), (ImageView) view.findViewById(R.id.rel_slevy), (ImageView) view.findViewById(R.id.rel_mega),
                (ImageView) view.findViewById(R.id.rel_nekouri), (ImageView) view.findViewById(R.id.rel_pivo), (ImageView) view.findViewById(R.id.rel_kofola), (ImageView) view.findViewById(R.id.rel_pivovar)};

        for (int i = 0; i < buttons.length; i++) {

            // Each button loads its own Animation because the start offsets differ. An offset of
            // i*80 ms staggers them from 0 ms for the first button to 800 ms for the eleventh.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
            anim.reset();
            anim.setStartOffset(i * 80);
            buttons[i].startAnimation(anim);


            buttons[i].setOnClickListener(onClickListener);

        }
    }

    private void initButtons() {

    }


    /**
     * Unregistering here stops onEvent from running map setup after the view it relies on has
     * gone.
     */
    @Override
    public void onDestroyView() {

        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }
}
