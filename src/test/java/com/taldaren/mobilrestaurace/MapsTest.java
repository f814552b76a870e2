/*
 * Robolectric tests for the app's three map screens: the restaurant map, the smoke-free map and
 * the Kofola map. Each test opens a screen through `open`, which waits on the server's request
 * count for the nearest-places path and on the help bar hiding. It then taps buttons, menus,
 * markers and the search field and checks the markers, icons, camera and started activities.
 * `reloaded` waits between steps: it waits until the first marker is a different object, which
 * marks a finished reload. Marker order from `titles` is asserted directly, so those checks depend
 * on the order in which the screens add markers.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.taldaren.mobilrestaurace.kofola.kofola;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.nekourise.nekourise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Before
    public void phone() throws Exception {
        // Runs before every test, so each one starts from the state `Phone.start` sets up.
        Phone.start();
    }

    /**
     * Keeps the order of `getMarkers`, so list comparisons below also check the order in which
     * markers were added.
     */
    static List<String> titles(GoogleMap map) {
        List<String> t = new ArrayList<String>();
        for (Marker m : map.getMarkers()) t.add(m.getTitle());
        return t;
    }

    /**
     * Requests to this path are counted per path, and a rise in that count is how the tests tell
     * that a load has happened.
     */
    static final String NEAREST = "/client/Nekourise/getNearest.php";

    /**
     * Starts a map screen and waits for its first load, then for the second one that the camera
     * check after the start brings when the first load has ended by then.
     */
    static <T extends android.app.Activity> T open(Class<T> screen, Intent i) throws InterruptedException {
        // Read before the screen is built, so loads from earlier tests don't satisfy the waits
        // below.
        final int before = StandInServer.requests.getOrDefault(NEAREST, 0);
        final T a = Robolectric.buildActivity(screen, i).setup().get();
        final View bar = a.findViewById(R.id.help_bar);
        Phone.until(() -> StandInServer.requests.getOrDefault(NEAREST, 0) > before && bar.getVisibility() == View.GONE, 5000);
        Phone.until(() -> StandInServer.requests.getOrDefault(NEAREST, 0) > before + 1 && bar.getVisibility() == View.GONE, 2500);
        return a;
    }

    /** Lets the app reload and waits until the markers are new ones. */
    static void reloaded(final GoogleMap map) throws InterruptedException {
        // An empty map gives null here, and then any non-empty marker list counts as reloaded.
        final Marker before = map.getMarkers().isEmpty() ? null : map.getMarkers().get(0);
        // Compares by identity, so a reload that adds equal-looking markers still counts because
        // the Marker objects are new.
        Phone.until(() -> !map.getMarkers().isEmpty() && map.getMarkers().get(0) != before, 5000);
    }

    @Test
    public void restaurantMapShowsCategoriesOpenOnesSearchTapsAndDetails() throws Exception {
        activity_mapy mapy = open(activity_mapy.class, SlevyTest.fromStartScreen(activity_mapy.class));
        final GoogleMap map = MainScreensTest.map(mapy, R.id.mapy_map);
        // Eight places are expected near the start position in Prague, out of the twelve served.
        assertEquals(8, map.getMarkers().size()); // the Prague restaurants, not Brno's
        Marker orion = MainScreensTest.marker(map, "Bar Orion");
        assertNotSame(orion.getIcon(), MainScreensTest.marker(map, "Kavárna Slunečnice").getIcon()); // a bar, a café
        Object restaurace = MainScreensTest.marker(map, "U Zlatého kohouta").getIcon();
        Object pivnice = MainScreensTest.marker(map, "Pivnice U Tří lip").getIcon();

        // The info window is built per marker, so its address and phone fields show that marker's
        // data.
        View info = map.getInfoWindow(orion);
        assertEquals("Dlouhá 15, Praha 1", ((TextView) info.findViewById(R.id.infow_adress)).getText().toString());
        assertEquals("224 000 108", ((TextView) info.findViewById(R.id.infow_telefon)).getText().toString());
        map.clickInfoWindow(orion);
        // The info window tap starts the next screen with the place's database name as the
        // `db_name` extra.
        assertEquals("bar_orion", shadowOf(mapy).getNextStartedActivity().getStringExtra("db_name"));

        View menu = mapy.findViewById(R.id.context_menu);
        mapy.findViewById(R.id.mapy_button4).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        mapy.findViewById(R.id.context_btn3).performClick(); // pivnice
        assertEquals(View.GONE, menu.getVisibility());
        reloaded(map);
        assertEquals(List.of("Pivnice U Tří lip"), titles(map));
        // The first menu entry brings back every kind, as the eight markers checked further down
        // confirm.
        mapy.findViewById(R.id.context_btn0).performClick();
        reloaded(map);

        Button open = (Button) mapy.findViewById(R.id.mapy_button3);
        open.performClick();
        reloaded(map);
        // After the first tap the label offers the way back, and the filter drops the one closed
        // place, taking eight markers down to seven.
        assertEquals("Otevřené i zavřené", open.getText().toString());
        assertFalse(titles(map).contains("Vinárna U Sklípku"));
        assertEquals(7, map.getMarkers().size());
        open.performClick();
        reloaded(map);
        assertEquals(8, map.getMarkers().size());

        mapy.findViewById(R.id.mapy_button2).performClick();
        assertEquals(View.VISIBLE, mapy.findViewById(R.id.swrap).getVisibility());
        ((EditText) mapy.findViewById(R.id.sedit)).setText("Čajovna"); // an accented capital
        Phone.until(() -> titles(map).equals(List.of("Čajovna Lotos")), 5000);
        assertEquals(List.of("Čajovna Lotos"), titles(map));
        // `get` is enough here because `open` already waited for this count to rise, so the key
        // exists.
        final int before = StandInServer.requests.get(NEAREST);
        mapy.onBackPressed(); // closes the search: one load now, one when the emptied text has rested
        final View bar = mapy.findViewById(R.id.help_bar);
        Phone.until(() -> StandInServer.requests.get(NEAREST) >= before + 2 && bar.getVisibility() == View.GONE, 5000);
        // The first back press only closes the search; the screen stays open until the second one.
        assertFalse(mapy.isFinishing());
        assertEquals(View.GONE, mapy.findViewById(R.id.swrap).getVisibility());
        assertEquals(8, map.getMarkers().size());

        map.clickMap(new LatLng(49.195, 16.607)); // a tap in Brno searches there and frames the results
        reloaded(map);
        assertEquals(4, map.getMarkers().size());
        assertEquals(49.2, map.getCameraPosition().target.latitude, 0.01);
        // The same icon object is reused for a kind across loads and cities, so `assertSame` holds
        // between Prague's and Brno's markers.
        assertSame(restaurace, MainScreensTest.marker(map, "Restaurace Špilberk").getIcon());
        assertSame(pivnice, MainScreensTest.marker(map, "Pivnice Pegasův dvůr").getIcon());
        mapy.onBackPressed();
        assertTrue(mapy.isFinishing());
    }

    @Test
    public void movingTheMapReloadsOnlyOutsideTheInnerBounds() throws Exception {
        activity_mapy mapy = open(activity_mapy.class, SlevyTest.fromStartScreen(activity_mapy.class));
        final GoogleMap map = MainScreensTest.map(mapy, R.id.mapy_map);
        // Kept so that identity can show whether a move reloaded the markers.
        Marker first = map.getMarkers().get(0);
        // The markers span 50.0745-50.0905 x 14.417-14.4445; the inner box is the middle half of that.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.0862, 14.437), 14));
        // With no reload expected there is nothing to wait for, so the test just lets time pass
        // and then checks that the marker is still the same object.
        Phone.run(1500);
        assertSame(first, map.getMarkers().get(0));
        // The middle half spans latitude 50.0785–50.0865 and longitude 14.423875–14.437625, so
        // 50.0862 stays inside while 50.0868 crosses the top edge and must reload.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.0868, 14.437), 14));
        reloaded(map);
        assertNotSame(first, map.getMarkers().get(0));
    }

    @Test
    public void fromARestaurantTheMapShowsItWithALineToTheStart() throws Exception {
        Intent i = SlevyTest.fromStartScreen(activity_mapy.class);
        i.removeExtra("pol");
        i.putExtra("prefer", true);
        i.putExtra("db_name", "restaurace_spilberk");
        i.putExtra("name", "Restaurace Špilberk");
        i.putExtra("tel", "+420 543 000 201");
        i.putExtra("adr", "Husova 10, Brno");
        i.putExtra("druh_rest", 0);
        i.putExtra("Latitude", 16.603);
        i.putExtra("Longitude", 49.194);
        activity_mapy mapy = open(activity_mapy.class, i); // framing both moves the camera out of the bounds: the map reloads there
        final GoogleMap map = MainScreensTest.map(mapy, R.id.mapy_map);

        Marker preferred = null;
        // The place is found by its database name in the snippet; if no marker matches,
        // `preferred` stays null and the next line throws.
        for (Marker m : map.getMarkers()) if ("restaurace_spilberk".equals(m.getSnippet())) preferred = m;
        assertEquals(new LatLng(49.194, 16.603), preferred.getPosition());
        // The line runs from the chosen place to the start position, in that order.
        assertEquals(List.of(new LatLng(49.194, 16.603), new LatLng(Phone.PRAGUE_LAT, Phone.PRAGUE_LON)), map.getPolylines().get(0).getPoints());
        View info = map.getInfoWindow(preferred);
        assertEquals("Husova 10, Brno", ((TextView) info.findViewById(R.id.infow_adress)).getText().toString());
        assertEquals("Restaurace Špilberk", ((TextView) info.findViewById(R.id.infow_name)).getText().toString());
        LatLng camera = map.getCameraPosition().target;
        // The camera is framed on both ends, so its target is expected near their midpoint.
        assertEquals((49.194 + Phone.PRAGUE_LAT) / 2, camera.latitude, 0.2);
        assertEquals((16.603 + Phone.PRAGUE_LON) / 2, camera.longitude, 0.01);
        map.clickInfoWindow(preferred);
        assertEquals("restaurace_spilberk", shadowOf(mapy).getNextStartedActivity().getStringExtra("db_name"));
    }

    /** The colour of a marker's pin, at its corner, which the kind's icon leaves free. */
    static int pin(Marker m) {
        // Pixel (1, 1) is read because the kind's icon is drawn away from that corner, leaving the
        // pin colour there.
        return m.getIcon().getBitmap().getPixel(1, 1);
    }

    /**
     * The smoke-free and Kofola screens get their start position from these extras rather than
     * from the start screen's intent.
     */
    static Intent withPosition(Class<?> screen) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("lat", Phone.PRAGUE_LAT);
        i.putExtra("lon", Phone.PRAGUE_LON);
        return i;
    }

    @Test
    public void smokeFreeMapColoursAndFiltersBySmokingAndSpreadsPlacesOnOneSpot() throws Exception {
        nekourise map = open(nekourise.class, withPosition(nekourise.class));
        final GoogleMap gmap = MainScreensTest.map(map, R.id.kour_map);
        assertTrue(((com.slidinglayer.SlidingLayer) map.findViewById(R.id.slidingLayer1)).isOpened());
        // The own-position marker always comes first, followed by the places of the smoking filter
        // the screen opens with.
        assertEquals(List.of("Moje poloha", "Vinárna U Sklípku", "Bar Orion", "Pivnice U Tří lip"), titles(gmap)); // smoking at first

        map.findViewById(R.id.kour_opt1).performClick(); // non-smoking
        // Picking a filter closes the sliding panel.
        assertFalse(((com.slidinglayer.SlidingLayer) map.findViewById(R.id.slidingLayer1)).isOpened());
        assertEquals(List.of("Moje poloha", "U Zlatého kohouta", "Kavárna Slunečnice", "Bistro Na Rohu", "Čajovna Lotos"), titles(gmap));
        // Each smoking choice is expected to give its own pin colour.
        assertEquals(0xFF2E7D32, pin(MainScreensTest.marker(gmap, "U Zlatého kohouta")));
        map.findViewById(R.id.kour_opt3).performClick(); // both
        assertEquals(List.of("Moje poloha", "Pizzerie Bella Vista"), titles(gmap));
        assertEquals(0xFFF9A825, pin(MainScreensTest.marker(gmap, "Pizzerie Bella Vista")));
        map.findViewById(R.id.kour_opt2).performClick(); // smoking
        assertEquals(0xFFC62828, pin(MainScreensTest.marker(gmap, "Bar Orion")));
        map.findViewById(R.id.kour_opt4).performClick(); // all
        // Nine markers: three smoking, four non-smoking and one mixed place, plus the own-position
        // marker.
        assertEquals(9, gmap.getMarkers().size());

        // Bella Vista and U Sklípku share a house: one of them is moved aside.
        LatLng bella = MainScreensTest.marker(gmap, "Pizzerie Bella Vista").getPosition();
        LatLng sklipek = MainScreensTest.marker(gmap, "Vinárna U Sklípku").getPosition();
        // Two places with identical coordinates would hide each other, so one is shifted sideways
        // by 0.00005 of longitude and the latitude is kept.
        assertEquals(0.00005, Math.abs(bella.longitude - sklipek.longitude), 1e-9);
        assertEquals(bella.latitude, sklipek.latitude, 1e-9);

        map.findViewById(R.id.kour_button3).performClick(); // open ones only
        reloaded(gmap);
        assertFalse(titles(gmap).contains("Vinárna U Sklípku"));
        gmap.clickMarker(MainScreensTest.marker(gmap, "Moje poloha"));
        // The own-position marker is not a place, so tapping it starts nothing.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        gmap.clickMarker(MainScreensTest.marker(gmap, "Bar Orion"));
        assertEquals("bar_orion", shadowOf(map).getNextStartedActivity().getStringExtra("db_name"));

        map.findViewById(R.id.kour_button2).performClick();
        ((EditText) map.findViewById(R.id.sedit)).setText("Čajovna");
        Phone.until(() -> titles(gmap).equals(List.of("Moje poloha", "Čajovna Lotos")), 5000);
        assertEquals(List.of("Moje poloha", "Čajovna Lotos"), titles(gmap));
        ((EditText) map.findViewById(R.id.sedit)).onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        assertEquals(View.GONE, map.findViewById(R.id.swrap).getVisibility());
    }

    @Test
    public void closingTheMapAsItsRestaurantsArriveIsQuiet() throws Exception {
        final int before = StandInServer.requests.getOrDefault(NEAREST, 0);
        // Built by hand instead of through `open`, so the test doesn't wait for the second load
        // and can act while loads are still arriving.
        org.robolectric.android.controller.ActivityController<activity_mapy> screen = Robolectric.buildActivity(activity_mapy.class, SlevyTest.fromStartScreen(activity_mapy.class)).setup();
        final View bar = screen.get().findViewById(R.id.help_bar);
        Phone.until(() -> StandInServer.requests.getOrDefault(NEAREST, 0) > before && bar.getVisibility() == View.GONE, 5000);
        screen.get().findViewById(R.id.mapy_button3).performClick(); // open ones only: a new load
        java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown runs only after
        // the load queued before it has finished its background work.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown); // the list has come, not yet shown
        assertTrue(fetched.await(20, java.util.concurrent.TimeUnit.SECONDS));
        // The screen is destroyed while the loaded list is still waiting to be posted to the main
        // thread. The test passes if running the remaining tasks afterwards throws nothing.
        screen.destroy(); // before the looper shows it
        Phone.tasksDone();
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void kofolaMapSearchesCategoriesAndOpensPlaces() throws Exception {
        kofola map = open(kofola.class, withPosition(kofola.class));
        final GoogleMap gmap = MainScreensTest.map(map, R.id.kour_map);
        map.findViewById(R.id.kour_opt4).performClick();
        assertEquals(9, gmap.getMarkers().size());
        // The Kofola screen uses its own pin colours for the same smoking kinds as the smoke-free
        // screen.
        assertEquals(0xFF4E342E, pin(MainScreensTest.marker(gmap, "Bar Orion"))); // smoking
        assertEquals(0xFFA1887F, pin(MainScreensTest.marker(gmap, "U Zlatého kohouta")));

        map.findViewById(R.id.kour_button4).performClick();
        // The context menu filters by kind here as on the restaurant map, and the first entry
        // again restores every kind.
        map.findViewById(R.id.context_btn2).performClick(); // kavárna
        reloaded(gmap);
        assertEquals(List.of("Moje poloha", "Kavárna Slunečnice"), titles(gmap));
        map.findViewById(R.id.context_btn0).performClick();
        reloaded(gmap);

        map.findViewById(R.id.kour_button2).performClick();
        EditText search = (EditText) map.findViewById(R.id.sedit);
        search.setText("Čajovna");
        Phone.until(() -> titles(gmap).equals(List.of("Moje poloha", "Čajovna Lotos")), 5000);
        assertEquals(List.of("Moje poloha", "Čajovna Lotos"), titles(gmap));
        search.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        assertEquals(View.GONE, map.findViewById(R.id.swrap).getVisibility());
        // Clearing the text brings back all nine markers, and the search stays hidden after Done.
        search.setText("");
        Phone.until(() -> map.findViewById(R.id.swrap).getVisibility() == View.GONE && gmap.getMarkers().size() == 9, 5000);
        assertEquals(View.GONE, map.findViewById(R.id.swrap).getVisibility());
        assertEquals(9, gmap.getMarkers().size());

        gmap.clickMarker(MainScreensTest.marker(gmap, "U Zlatého kohouta"));
        // On this screen a plain marker tap opens the place, with no info window in between.
        assertEquals("u_zlateho_kohouta", shadowOf(map).getNextStartedActivity().getStringExtra("db_name"));
    }
}
