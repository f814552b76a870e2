/*
 * Each afterTextChanged cancels the Runnable still waiting from the previous change and posts a
 * new one after delayMs on the main looper. So typing "abc" quickly runs afterTextChangedDelayed
 * once, delayMs after the "c". The other two TextWatcher callbacks do nothing.
 */
package com.taldaren.mobilrestaurace.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs afterTextChangedDelayed on the UI thread once the text has been still for the delay; each
 * change restarts the wait.
 */
public abstract class DelayedTextWatcher implements TextWatcher {

    private final long delayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public DelayedTextWatcher(long delayMs) {
        this.delayMs = delayMs;
    }

    public abstract void afterTextChangedDelayed(Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                // Receives the Editable as it stands when the Runnable runs, so the text it reads
                // is the latest text.
                afterTextChangedDelayed(s);
            }
        };
        handler.postDelayed(pending, delayMs);
    }
}
