/*
 * Launches one app activity the way a user would and dumps what it shows: the visible texts and
 * buttons, the markers of every map fragment, any dialog still showing, the latest toast, and a
 * PNG of the whole screen. System properties choose the activity and the GPS fix. The fix is
 * applied through Phone.fix before the activity is built, and Phone.run(8000) lets the screen load
 * before anything is read.
 */
package com.taldaren.mobilrestaurace;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example: the app launched as a user would, on the Robolectric "phone".
 * -Dstart.activity picks the launcher (main.Main_activity, MainActivity.Main or
 * MainPager.MainPagerActivity); -Dstart.lat and -Dstart.lon the GPS fix (Prague by default).
 * Prints what the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Phone.start();
        // The property value is appended to the app package, so "main.Main_activity" resolves to
        // com.taldaren.mobilrestaurace.main.Main_activity. An unknown name throws
        // ClassNotFoundException from Class.forName.
        String name = System.getProperty("start.activity", "main.Main_activity");
        // Each coordinate falls back to the Prague constant when its property is absent. A value
        // that is not a number throws NumberFormatException.
        double lat = Double.parseDouble(System.getProperty("start.lat", "" + Phone.PRAGUE_LAT));
        double lon = Double.parseDouble(System.getProperty("start.lon", "" + Phone.PRAGUE_LON));
        Phone.fix(lat, lon);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName("com.taldaren.mobilrestaurace." + name);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        Phone.run(8000);

        System.out.println("== " + name + " at " + lat + ", " + lon);
        print(activity.getWindow().getDecorView(), "");
        if (activity instanceof FragmentActivity) markers(((FragmentActivity) activity).getSupportFragmentManager());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view already laid
        // out by setup() and the run above.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children. Button is tested before TextView because a Button is a TextView. Buttons print
     * in brackets and empty TextViews print nothing. A clickable ImageView prints only when it has
     * a content description. Children keep the same indent, so the output stays flat.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            System.out.println(indent + "[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof ImageView && v.isClickable() && v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    /**
     * Finds map fragments at any depth by recursing into each fragment's child manager. A null
     * fragment list and null entries in it are skipped.
     */
    private static void markers(FragmentManager fm) {
        if (fm.getFragments() == null) return;
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (f instanceof SupportMapFragment) {
                System.out.println("Map markers:");
                for (Marker m : ((SupportMapFragment) f).getMap().getMarkers()) {
                    System.out.println("  " + m.getTitle() + " @ " + m.getPosition().latitude + ", " + m.getPosition().longitude);
                }
            }
            markers(f.getChildFragmentManager());
        }
    }
}
