/*
 * A ScrollView that stops taking touch events which start inside an assigned MapView, so the map
 * can handle its own gestures. Touches anywhere else, or any touch when no map is set, scroll
 * normally.
 */
package com.taldaren.mobilrestaurace.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.maps.MapView;

/**
 * Custom ScrollView that handles MapViews in the layout.
 */
public class ScrollViewWithMap extends ScrollView
{
    /**
     * Set by the owning screen; while it is null, every touch follows normal ScrollView
     * interception.
     */
    public MapView mapView;
        
    public ScrollViewWithMap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
        
    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev)
    {
        if (this.mapView == null)
        {
            return super.onInterceptTouchEvent(ev);
        }
        else if(this.inRegion(ev.getRawX(), ev.getRawY(), this.mapView)) 
        {
            return false;
        }
        else
        {
            return super.onInterceptTouchEvent(ev);
        }
    }
    
    /**
     * Strict bounds test in screen coordinates. A view at (0,100) of size 300x200 contains
     * (150,250), but a touch exactly at y=100 is outside.
     */
    private boolean inRegion(float x, float y, View v)
    {
        int mCoordBuffer[] = {0, 0};

        v.getLocationOnScreen(mCoordBuffer);

        // Raw event coordinates are used because they are screen-relative, like
        // getLocationOnScreen.
        return (mCoordBuffer[0] + v.getWidth() > x && mCoordBuffer[1] + v.getHeight() > y && mCoordBuffer[0] < x && mCoordBuffer[1] < y);
    }
}
