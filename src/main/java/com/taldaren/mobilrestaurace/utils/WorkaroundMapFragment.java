/*
 * onCreateView puts the map's own view inside a TouchableWrapper and returns the wrapper, so every
 * touch on the map passes through the wrapper first. mListener is set through setListener, may
 * stay null, and is read on each touch. The wrapper tells the listener when a gesture starts and
 * then hands the event on unchanged.
 */
package com.taldaren.mobilrestaurace.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports each touch starting on the map, so a screen can keep its ScrollView
 * from taking the map's drags.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    private OnTouchListener mListener;

    public interface OnTouchListener {
        public abstract void onTouch();
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.addView(map);
        return wrapper;
    }

    class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN calls the listener, so it fires once per gesture; moves and ups
            // pass without a call. With no listener set, events just go on to the map.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
                mListener.onTouch();
            }
            // The superclass result is returned whatever the listener did, so the map still
            // receives and handles the whole gesture.
            return super.dispatchTouchEvent(event);
        }
    }
}
