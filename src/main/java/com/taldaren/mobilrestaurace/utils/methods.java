package com.taldaren.mobilrestaurace.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.Normalizer;

/**
 * Helpers shared by the screens: pixel sizes, marker bitmaps, accent-free text, number texts,
 * preferences and the connection and keyboard state.
 */
public class methods {

    /**
     * Rounds to the nearest pixel at the screen's density: 24 dp at density 1.5 gives 36 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Scales a BitmapDrawable to the 24 × 28 dp of a map marker; anything else fails the cast.
     */
    public static Drawable resize(Drawable image, Context context) {
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        return new BitmapDrawable(context.getResources(), resizeBitmap(b, context));
    }

    public static Bitmap resizeBitmap(Bitmap b, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Bitmap.createScaledBitmap(b, (int) (24 * density + 0.5f), (int) (28 * density + 0.5f), false);
    }

    /**
     * A BitmapDrawable returns its own bitmap. Other drawables are drawn at their intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * bmp2 drawn over bmp1 at the top-left corner, in bmp1's size.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * The top picture centred on the background, in the background's size: a count on a cluster
     * badge.
     */
    public static Bitmap overlay2(Bitmap top, Bitmap background) {
        Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(top, (background.getWidth() - top.getWidth()) / 2f, (background.getHeight() - top.getHeight()) / 2f, null);
        return bmOverlay;
    }

    /**
     * The text centred on a transparent bitmap of width × height dp.
     */
    public static Bitmap textAsBitmap2(int width, int height, String text, int textSize, int color) {
        Bitmap bitmap = Bitmap.createBitmap(dpToPx(width), dpToPx(height), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /**
     * The drawable resource with the text written across its middle.
     */
    public static Bitmap drawTextToBitmap(Context context, int resId, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(bitmap.getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() / 2f, (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /**
     * Every letter without its accent, capitals included, as removeDiacritics: "Řízek" becomes
     * "Rizek", "kuchyňka" "kuchynka". null returns null.
     */
    public static String removeAccents(String text) {
        return text == null ? null : removeDiacritics(text);
    }

    /**
     * Every letter without its diacritic mark, capitals included: "Žižkov" becomes "Zizkov".
     */
    public static String removeDiacritics(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Kilometres rounded to two decimals: 1.2345 gives "1.23".
     */
    public static String parseDistance(double distance) {
        return "" + Math.round(distance * 100.0) / 100.0;
    }

    /**
     * Whole amounts print without decimals: 120.0 gives "120", 120.5 gives "120.5".
     */
    public static String parseDoubleString(Double d) {
        if (d % 1 == 0) {
            return "" + d.intValue();
        }
        return "" + d;
    }

    /**
     * A key never stored reads "0".
     */
    public static String getPrefsString(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0");
    }

    public static void putPrefsString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * The "enable_test" preference the lists send to the server as "enable".
     */
    public static String getEnabled(Context context) {
        return getPrefsString("enable_test", context);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
