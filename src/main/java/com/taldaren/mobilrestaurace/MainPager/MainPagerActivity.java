/*
 * Hosts a two-page ViewPager, with the main menu first and the filter second, and starts the
 * startup checks through SetupConnectivity. When a position arrives, it is posted to the pages as
 * an InitDoneEvent and stored on Globals. The back key becomes a BackPressEvent, and a
 * CanGetBackEvent decides what back actually does.
 */
package com.taldaren.mobilrestaurace.MainPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.MainPager.filter.CanGetBackEvent;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.BaseActivity;

import de.greenrobot.event.EventBus;

public class MainPagerActivity extends BaseActivity {

    String posString;
    LatLng position;
    ViewPager pager;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_main_pager;
    }

    @Override
    protected String getServiceName() {
        return "main";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a CanGetBackEvent posted while the activity is paused
        // is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // runOnUiThread below makes the event post and the Globals updates happen on the main
        // thread, whichever thread calls onDone.
        new SetupConnectivity(new SetupConnectivity.DoneListener() {
            @Override
            public void onDone(final LatLng pos, final String posString) {
                position = pos;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new InitDoneEvent(pos, posString));

                        ((Globals) getApplication()).setLat(pos.latitude);
                        ((Globals) getApplication()).setLon(pos.longitude);
                    }
                });

            }
        }, this);

        pager = (ViewPager) findViewById(R.id.MainPager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * getCount returns 2, so only positions 0 and 1 are requested. FragmentPagerAdapter calls
     * getItem once per position and keeps that fragment.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment result;
            switch (pos) {
                case 0 : result = MainFragment.newInstance("FirstFragment, Instance 1"); break;
                case 1 : result = FilterFragment.newInstance("SecondFragment, Instance 1"); break;
                default:  result = MainFragment.newInstance("ThirdFragment, Default"); break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * On the filter page, this goes back one page only when the event allows it. On the main page,
     * it falls through to the inherited back handling.
     */
    public void onEvent(CanGetBackEvent event) {
        if (pager.getCurrentItem() == 1) {
            if (event.canGetBack) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        } else {
            super.onBackPressed();
        }
    }

    public class BackPressEvent {

    }

    /**
     * Back is not handled here directly. It only posts BackPressEvent, and any action waits for a
     * CanGetBackEvent.
     */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new BackPressEvent());
    }
}
