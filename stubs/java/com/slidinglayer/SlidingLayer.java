// Stand-in for the SlidingLayer library (not served by any registry): a panel stuck to the left or
// right edge that opens and closes. Closed, it is moved off screen but for an offset strip. It
// reports each change of state to its OnInteractListener.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;

    private int stickTo = STICK_TO_RIGHT;
    private int offsetDistance;
    private boolean changeStateOnTap = true;
    private boolean opened;
    private OnInteractListener listener;

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    public SlidingLayer(Context context) {
        super(context);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        place();
    }

    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
        place();
    }

    public void setChangeStateOnTap(boolean changeStateOnTap) {
        this.changeStateOnTap = changeStateOnTap;
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnimation) {
        if (opened) return;
        if (listener != null) listener.onOpen();
        opened = true;
        place();
        if (listener != null) listener.onOpened();
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!opened) return;
        if (listener != null) listener.onClose();
        opened = false;
        place();
        if (listener != null) listener.onClosed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (changeStateOnTap && event.getAction() == MotionEvent.ACTION_UP) {
            if (opened) closeLayer(true);
            else openLayer(true);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    private void place() {
        int hidden = opened ? 0 : Math.max(getWidth() - offsetDistance, 0);
        setTranslationX(stickTo == STICK_TO_LEFT ? -hidden : hidden);
    }
}
