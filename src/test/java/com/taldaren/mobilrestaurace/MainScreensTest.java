/*
 * Runs the app's start screens and the screens they open under Robolectric: Main_activity, the
 * guide MainActivity.Main, MainPagerActivity, the restaurant detail, help with its feedback forms,
 * and the lost-connection screen. Phone.start prepares each test, while Phone.fix and Phone.gps
 * set what position and GPS the phone reports. StandInServer holds the data and records the crash
 * reports and feedback the app sends. Helpers read a fragment's map, find markers by title, read
 * the latest alert or loader dialog, set connectivity, and check each service button's intent for
 * several tests.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.taldaren.mobilrestaurace.main.Main_activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /**
     * The update tests set the version to 13 and 15, which would otherwise reach later tests; with
     * 12, the launcher test sees no alert.
     */
    @After
    public void serverVersion() {
        StandInServer.data.addProperty("version", 12);
    }

    public static GoogleMap map(android.support.v4.app.FragmentActivity a, int id) {
        // Finds the map fragment by id and returns its GoogleMap through getMap.
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    /** The title of the alert dialog shown last, or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has been dismissed counts as none, so this gives null once a dialog
        // closes.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

    static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that title, or null when none has it; the title passed
        // must not be null, since equals is called on it.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void launcherShowsNearestRestaurantsReloadsWhenMovedAndOpensATappedOne() throws Exception {
        Phone.fix(Phone.PRAGUE_LAT, Phone.PRAGUE_LON);
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        final GoogleMap map = map(main, R.id.main_map);
        // Ten markers stand for the nearest restaurants at the fixed position.
        Phone.until(() -> map.getMarkers().size() == 10, 10000);

        assertEquals(null, alert());
        assertEquals(10, map.getMarkers().size());
        assertEquals("U Zlatého kohouta", map.getMarkers().get(0).getTitle());
        LatLng camera = map.getCameraPosition().target;
        // The camera's latitude only has to fall between 49.2 and 50.1, not match the fix exactly.
        assertTrue(camera.latitude > 49.2 && camera.latitude < 50.1);

        // Tapping a marker opens that restaurant's detail by its "db_name".
        map.clickMarker(marker(map, "Bar Orion"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_restaurace.class.getName(), detail.getComponent().getClassName());
        assertEquals("bar_orion", detail.getStringExtra("db_name"));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.8, 18.25), 12)); // Ostrava, out of the bounds
        // The empty check avoids get(0) on a list cleared during the reload; a new first marker
        // shows the places were loaded again.
        Phone.until(() -> "Pivnice Pegasův dvůr".equals(map.getMarkers().isEmpty() ? null : map.getMarkers().get(0).getTitle()), 10000);
        assertEquals("Pivnice Pegasův dvůr", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void newerServerVersionOffersTheUpdate() throws Exception {
        // With version 13 on the server, Main_activity shows the update alert.
        StandInServer.data.addProperty("version", 13);
        Robolectric.buildActivity(Main_activity.class).setup();
        Phone.until(() -> "Nová verze aplikace dostupná!".equals(alert()), 5000);
        assertEquals("Nová verze aplikace dostupná!", alert());
    }

    @Test
    public void withoutGpsAnAddressTypedByHandFindsThePlace() throws Exception {
        // With GPS off, the screen asks for it to be turned on.
        Phone.gps(false);
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        Phone.until(() -> "Zapnout GPS".equals(alert()), 5000);
        assertEquals("Zapnout GPS", alert());
        assertServiceButtons(main, main.getWindow().getDecorView(), 49.7494215, 15.3386949); // no position yet: the fallback
        // The negative button declines GPS and opens the dialog for a typed address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.run(200);

        Dialog manual = ShadowDialog.getLatestDialog();
        ((EditText) manual.findViewById(R.id.dialog_location_input)).setText("Ulice Neznámá, Atlantida");
        // An address that is not found brings the input back and hides the loading view.
        manual.findViewById(R.id.dialog_location_ok).performClick();
        final View wrap = manual.findViewById(R.id.dialog_location_wrap);
        Phone.until(() -> wrap.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, manual.findViewById(R.id.dialog_location_loading).getVisibility());

        ((EditText) manual.findViewById(R.id.dialog_location_input)).setText("Husova 10, Brno");
        // A found address loads the restaurants around it and closes the dialog.
        manual.findViewById(R.id.dialog_location_ok).performClick();
        final GoogleMap map = map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() == 10, 10000);
        assertEquals("Restaurace Špilberk", map.getMarkers().get(0).getTitle());
        assertNotNull(marker(map, "Rozvoz Rychlík").getIcon().getBitmap()); // a delivery service has its pin too
        assertFalse(manual.isShowing());
    }

    @Test
    public void withoutAFixTheSearchGivesUpAfterTenSeconds() throws Exception {
        Robolectric.buildActivity(Main_activity.class).setup();
        // Before any fix, the searching alert shows.
        assertEquals("Hledám polohu!", alert());
        // Idling the main looper for 11000 ms passes the ten-second limit, and the GPS alert
        // replaces the searching one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertEquals("Zapnout GPS", alert());
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty()); // the search has stopped
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceAndTwoLongPressesShowTheHiddenServices() throws Exception {
        Phone.fix(Phone.PRAGUE_LAT, Phone.PRAGUE_LON);
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        final GoogleMap map = map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() > 0, 10000);

        // The first back only shows a toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Pro ukončení aplikace stiskněte tlačítko zpět ještě jednou", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // The hidden services panel needs two long presses on the map; after one it stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.hidewrap).getVisibility());
        map.longClickMap(new LatLng(50.08, 14.42));
        assertEquals(View.GONE, main.findViewById(R.id.hidewrap).getVisibility());
        map.longClickMap(new LatLng(50.08, 14.42));
        assertEquals(View.VISIBLE, main.findViewById(R.id.hidewrap).getVisibility());
    }

    /**
     * Each service button opens its screen with the found position in the type that screen
     * reads: text for most, a double for Activity_mega, nekourise, kofola and pivovar.Main.
     */
    static void assertServiceButtons(android.app.Activity screen, View buttons, double lat, double lon) {
        // Each row holds a button id, the screen class, and the expected "pol" or null when it is
        // not checked. Listky appears twice, told apart by "pol".
        Object[][] services = {
                {R.id.rel_listky, com.taldaren.mobilrestaurace.listky.Listky.class, "0"},
                {R.id.rel_mapa, com.taldaren.mobilrestaurace.mapy.activity_mapy.class, null},
                {R.id.rel_poledni, com.taldaren.mobilrestaurace.listky.Listky.class, "1"},
                {R.id.rel_dovezeme, com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme.class, null},
                {R.id.rel_slevy, com.taldaren.mobilrestaurace.slevy.Slevy.class, null},
                {R.id.rel_mega, com.taldaren.mobilrestaurace.mega.Activity_mega.class, null},
                {R.id.rel_nekouri, com.taldaren.mobilrestaurace.nekourise.nekourise.class, null},
                {R.id.rel_pivo, com.taldaren.mobilrestaurace.pivo.Activity_pivo.class, null},
                {R.id.rel_kofola, com.taldaren.mobilrestaurace.kofola.kofola.class, null},
                {R.id.rel_pivovar, com.taldaren.mobilrestaurace.pivovar.Main.class, null},
        };
        // The waiter button starts no screen.
        buttons.findViewById(R.id.rel_cisnik).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        for (Object[] service : services) {
            buttons.findViewById((Integer) service[0]).performClick();
            Intent i = shadowOf(screen).getNextStartedActivity();
            Class<?> target = (Class<?>) service[1];
            assertEquals(target.getName(), i.getComponent().getClassName());
            // Only these four screens read the position as doubles.
            boolean doubles = target == com.taldaren.mobilrestaurace.mega.Activity_mega.class || target == com.taldaren.mobilrestaurace.nekourise.nekourise.class
                    || target == com.taldaren.mobilrestaurace.kofola.kofola.class || target == com.taldaren.mobilrestaurace.pivovar.Main.class;
            if (doubles) {
                assertEquals(lat, i.getDoubleExtra("lat", 0), 1e-9);
                assertEquals(lon, i.getDoubleExtra("lon", 0), 1e-9);
            } else {
                // The other screens get text, which must parse back to the same value.
                assertEquals(lat, Double.parseDouble(i.getStringExtra("lat")), 1e-9);
                assertEquals(lon, Double.parseDouble(i.getStringExtra("lon")), 1e-9);
            }
            if (service[2] != null) assertEquals(service[2], i.getStringExtra("pol"));
        }
    }

    @Test
    public void launcherServiceButtonsOpenTheirScreensAtThePosition() throws Exception {
        Phone.fix(Phone.PRAGUE_LAT, Phone.PRAGUE_LON);
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        final GoogleMap map = map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() > 0, 10000);
        assertServiceButtons(main, main.getWindow().getDecorView(), Phone.PRAGUE_LAT, Phone.PRAGUE_LON);
    }

    @Test
    public void lostConnectionOpensItsScreenWhichClosesOnceConnectedAgain() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        // The broadcast only triggers the check; the state it reads is the one network() has just
        // set.
        network(cm, false);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The lost-connection screen is started through the application, so it is read from the
        // application's shadow.
        Intent lost = shadowOf(app).getNextStartedActivity();
        assertEquals(lostConnectionDialog.class.getName(), lost.getComponent().getClassName());

        // The controller is kept so the screen can later be taken through pause, stop and destroy.
        org.robolectric.android.controller.ActivityController<lostConnectionDialog> closing = Robolectric.buildActivity(lostConnectionDialog.class, lost).setup();
        lostConnectionDialog screen = closing.get();
        assertEquals("Žádné připojení", alert());
        // Once connected again, the lost-connection screen finishes while Main_activity stays.
        network(cm, true);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(main.isFinishing());

        // After destroy, a new disconnect must not let the closed screen show an alert.
        closing.pause().stop().destroy();
        network(cm, false);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert()); // the closed screen shows nothing any more
    }

    static void network(android.net.ConnectivityManager cm, boolean connected) {
        // Wi-Fi and mobile get the same state. The active network is the mobile one when connected
        // and null otherwise. methods.isConnected reads only the active network, so null means
        // offline there.
        android.net.NetworkInfo.State state = connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED;
        android.net.NetworkInfo.DetailedState detailed = connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED;
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(detailed, android.net.ConnectivityManager.TYPE_WIFI, 0, true, state);
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(detailed, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, state);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheCrashServer() throws Exception {
        Robolectric.buildActivity(Main_activity.class).setup();
        int before = StandInServer.crashReports.size();
        // The exception leaves the thread uncaught, and the app's handler reports it.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("pokus o pád");
        });
        crash.start();
        // Java runs the uncaught-exception handler on the dying thread, so join returns only after
        // it has run. The count is then checked with no wait, and join's limit only guards against
        // a hung thread.
        crash.join(10000);
        assertEquals(before + 1, StandInServer.crashReports.size());
        // The report's "stacktrace" field holds the exception's class and message.
        String trace = StandInServer.crashReports.get(before).get("stacktrace");
        assertTrue(trace, trace.contains("IllegalStateException: pokus o pád"));
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Expects the latest dialog to have a loaderText view, and gives null when no dialog is
        // showing.
        return d == null || !d.isShowing() ? null : ((android.widget.TextView) d.findViewById(R.id.loaderText)).getText().toString();
    }

    @Test
    public void guideStartChecksInternetAndPositionThenShowsMarkersAndDetail() throws Exception {
        // A fix in Brno, where the nearest restaurant comes first.
        Phone.fix(49.195, 16.607);
        com.taldaren.mobilrestaurace.MainActivity.Main main = Robolectric.buildActivity(com.taldaren.mobilrestaurace.MainActivity.Main.class).setup().get();
        final GoogleMap map = map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() == 10, 10000);
        // No loader dialog remains once the markers show.
        assertNull(dialogText());
        assertEquals("Pivnice Pegasův dvůr", map.getMarkers().get(0).getTitle());
        // The snippet joins the address, city and phone with commas.
        assertEquals("Jakubská 4, Brno, +420 543 000 202", map.getMarkers().get(0).getSnippet());
        assertServiceButtons(main, main.getWindow().getDecorView(), 49.195, 16.607);

        // In the guide, a tap on the info window, not on the marker, opens the detail.
        map.clickInfoWindow(marker(map, "Restaurace Špilberk"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("restaurace_spilberk", detail.getStringExtra("db_name"));
    }

    @Test
    public void guideWithoutInternetOffersARetryAndWithoutGpsAnAddress() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both the network and GPS are off before the guide starts.
        network(cm, false);
        Phone.gps(false);
        com.taldaren.mobilrestaurace.MainActivity.Main main = Robolectric.buildActivity(com.taldaren.mobilrestaurace.MainActivity.Main.class).setup().get();
        Phone.until(() -> "Nelze navázat spojení s internetem".equals(dialogText()), 5000);
        assertEquals("Nelze navázat spojení s internetem", dialogText());

        network(cm, true);
        // The refresh button checks again. The internet now works, so the position is the next
        // thing to fail.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_refresh).performClick();
        Phone.until(() -> "Nelze nalézt vaši polohu.".equals(dialogText()), 5000);
        assertEquals("Nelze nalézt vaši polohu.", dialogText());

        // The second button opens the typed-address dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_connectivity_button2).performClick();
        final Dialog manual = ShadowDialog.getLatestDialog();
        ((EditText) manual.findViewById(R.id.dialog_location_input)).setText("Atlantida");
        manual.findViewById(R.id.dialog_location_ok).performClick();
        Phone.until(() -> manual.findViewById(R.id.dialog_location_wrap).getVisibility() == View.VISIBLE, 5000);
        // An unknown place shows its message in the same dialog.
        assertEquals("Adresa nebyla nalezena!", ((android.widget.TextView) manual.findViewById(R.id.dialog_location_message)).getText().toString());

        ((EditText) manual.findViewById(R.id.dialog_location_input)).setText(" Praha ");
        // The name with spaces around it still finds the place, and the camera moves to its
        // latitude.
        manual.findViewById(R.id.dialog_location_ok).performClick();
        final GoogleMap map = map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() == 10, 10000);
        assertFalse(manual.isShowing());
        assertEquals(50.0755, map.getCameraPosition().target.latitude, 1e-9);
    }

    /** The phone draws the frames of the panel's slide until it rests. */
    static void frames(View panel) throws InterruptedException {
        // Forty rounds of computeScroll with 20 ms each give the slide about 800 ms.
        for (int k = 0; k < 40; k++) {
            panel.computeScroll();
            Phone.run(20);
        }
    }

    @Test
    public void pagerStartFiltersRestaurantsAndStepsBackThroughThePanel() throws Exception {
        Phone.fix(Phone.PRAGUE_LAT, Phone.PRAGUE_LON);
        // A pager left before: none of its pages may still answer the back key.
        org.robolectric.android.controller.ActivityController<com.taldaren.mobilrestaurace.MainPager.MainPagerActivity> left = Robolectric.buildActivity(com.taldaren.mobilrestaurace.MainPager.MainPagerActivity.class).setup();
        final android.widget.ListView leftList = (android.widget.ListView) left.get().findViewById(R.id.hospoda_filter_list);
        // Twelve rows are the whole restaurant list before any filter.
        Phone.until(() -> leftList.getCount() == 12, 10000);
        // The first pager is destroyed before the second is built, so the back presses below reach
        // only the second.
        left.pause().stop().destroy();
        com.taldaren.mobilrestaurace.MainPager.MainPagerActivity pager = Robolectric.buildActivity(com.taldaren.mobilrestaurace.MainPager.MainPagerActivity.class).setup().get();
        final android.widget.TextView header = (android.widget.TextView) pager.findViewById(R.id.hospoda_filter_numres);
        final android.widget.ListView list = (android.widget.ListView) pager.findViewById(R.id.hospoda_filter_list);
        Phone.until(() -> list.getCount() == 12, 10000);
        assertEquals("Filtr (12 výsledků)", header.getText().toString());
        View page0 = pager.findViewById(R.id.scroll);
        // Page 0 holds the service buttons.
        assertServiceButtons(pager, page0, Phone.PRAGUE_LAT, Phone.PRAGUE_LON);

        android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager) pager.findViewById(R.id.MainPager);
        // Page 1 is set without smooth scrolling, so it is current at once.
        viewPager.setCurrentItem(1, false);
        com.sothree.slidinguppanel.SlidingUpPanelLayout panel = (com.sothree.slidinguppanel.SlidingUpPanelLayout) pager.findViewById(R.id.sliding_layout);
        // The filter panel is opened before its fields are used.
        panel.setPanelState(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED);
        frames(panel);
        ((EditText) pager.findViewById(R.id.filter_byname)).setText("u");
        ((android.widget.CheckBox) pager.findViewById(R.id.filter_nekuracke)).setChecked(true);
        // The header shows the filtered count before the filter is applied; the list keeps its 12
        // rows until execute.
        Phone.until(() -> header.getText().toString().equals("Filtr (5 výsledků)"), 5000);
        assertEquals("Filtr (5 výsledků)", header.getText().toString()); // non-smoking, with "u" in the name
        assertEquals(12, list.getCount());

        // Execute applies the filter, and the list shrinks to the 5 counted.
        pager.findViewById(R.id.hospoda_filter_execute).performClick();
        frames(panel);
        Phone.until(() -> list.getCount() == 5, 5000);
        assertEquals(5, list.getCount());

        panel.setPanelState(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED);
        frames(panel);
        pager.onBackPressed(); // collapses the panel
        frames(panel);
        // The panel has collapsed, and the page is still 1.
        assertEquals(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(1, viewPager.getCurrentItem());
        pager.onBackPressed(); // clears the filters, and the list follows
        Phone.until(() -> list.getCount() == 12 && header.getText().toString().equals("Filtr (12 výsledků)"), 5000);
        assertEquals(12, list.getCount());
        assertEquals("Filtr (12 výsledků)", header.getText().toString());
        assertEquals("", ((EditText) pager.findViewById(R.id.filter_byname)).getText().toString());
        assertFalse(((android.widget.CheckBox) pager.findViewById(R.id.filter_nekuracke)).isChecked());
        assertEquals(1, viewPager.getCurrentItem());
        pager.onBackPressed(); // back to the first page
        assertEquals(0, viewPager.getCurrentItem());
        assertFalse(pager.isFinishing());
        pager.onBackPressed();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void restaurantDetailShowsItsDataCallsNavigatesAndOpensItsServices() throws Exception {
        // The position is set on the Globals application directly, with no location fix.
        Globals globals = (Globals) org.robolectric.RuntimeEnvironment.getApplication();
        globals.setLat(Phone.PRAGUE_LAT);
        globals.setLon(Phone.PRAGUE_LON);
        Intent i = new Intent(globals, Activity_restaurace.class);
        i.putExtra("db_name", "pivnice_u_tri_lip");
        Activity_restaurace detail = Robolectric.buildActivity(Activity_restaurace.class, i).setup().get();
        final android.widget.TextView adress = (android.widget.TextView) detail.findViewById(R.id.rest_adress);
        // The detail arrives after set-up, and a filled address shows it has come.
        Phone.until(() -> adress.getText().length() > 0, 5000);
        assertEquals("Korunní 50, Praha 2", adress.getText().toString());
        assertEquals("+420 224 000 104", ((android.widget.TextView) detail.findViewById(R.id.rest_tel)).getText().toString());
        assertEquals("www.utrilip.example", ((android.widget.TextView) detail.findViewById(R.id.rest_web)).getText().toString());

        // The icons of the services it offers appear once the detail has arrived, whether or not
        // the page has loaded: not lunch (dr3), delivery (dr4) nor the waiter (dr6), always off.
        int[] icons = {R.id.dr1, R.id.dr2, R.id.dr3, R.id.dr4, R.id.dr5, R.id.dr6, R.id.dr7, R.id.dr8, R.id.dr9};
        for (int k = 0; k < icons.length; k++) {
            assertEquals("dr" + (k + 1), k == 2 || k == 3 || k == 5 ? View.GONE : View.VISIBLE, detail.findViewById(icons[k]).getVisibility());
        }

        android.webkit.WebView web = (android.webkit.WebView) detail.findViewById(R.id.rest_web_view);
        // The page loaded into the WebView is fetched again here to check its contents.
        String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h1>Pivnice U Tří lip</h1>")); // the restaurant's page

        detail.findViewById(R.id.rest_button2).performClick();
        // The dialled number is the shown one without its country prefix and spaces.
        assertEquals("tel:224000104", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.rest_button3).performClick();
        // The navigation link starts at the user's position and ends at the restaurant's.
        assertEquals("http://maps.google.com/maps?saddr=50.0835,14.4205&daddr=50.0755,14.4445", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.dr1).performClick();
        Intent listky = shadowOf(detail).getNextStartedActivity();
        // dr1 opens the menu list with "prefer" set to the name in lower case without accents, the
        // form Listky's preference test uses. It passes the position as text.
        assertEquals("pivnice u tri lip", listky.getStringExtra("prefer"));
        assertEquals("50.0835", listky.getStringExtra("lat"));
        detail.findViewById(R.id.dr2).performClick();
        // dr2 opens the map with the restaurant's name and coordinates as doubles.
        Intent mapy = shadowOf(detail).getNextStartedActivity();
        assertEquals("Pivnice U Tří lip", mapy.getStringExtra("name"));
        assertEquals(14.4445, mapy.getDoubleExtra("Latitude", 0), 1e-9);
        // dr5 passes the db_name as "prefer_db_name", and dr9 below passes it as "prefer".
        detail.findViewById(R.id.dr5).performClick();
        assertEquals("pivnice_u_tri_lip", shadowOf(detail).getNextStartedActivity().getStringExtra("prefer_db_name"));
        // dr7 and dr8 pass the app's position as doubles, not the restaurant's.
        detail.findViewById(R.id.dr7).performClick();
        assertEquals(Phone.PRAGUE_LAT, shadowOf(detail).getNextStartedActivity().getDoubleExtra("lat", 0), 1e-9);
        detail.findViewById(R.id.dr8).performClick();
        Intent nekouri = shadowOf(detail).getNextStartedActivity();
        assertEquals(Phone.PRAGUE_LON, nekouri.getDoubleExtra("lon", 0), 1e-9);
        detail.findViewById(R.id.dr9).performClick();
        assertEquals("pivnice_u_tri_lip", shadowOf(detail).getNextStartedActivity().getStringExtra("prefer"));
        assertNull(ShadowToast.getTextOfLatestToast()); // the analytics hit went through

        i.putExtra("db_name", "zavrena_hospoda"); // the server knows it no more
        // The intent now names a restaurant the server no longer has, and the screen must still
        // build.
        Activity_restaurace gone = Robolectric.buildActivity(Activity_restaurace.class, i).setup().get();
        // Pending tasks end before the button is tried.
        Phone.tasksDone();
        gone.findViewById(R.id.rest_button2).performClick(); // no number: nothing to dial
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void helpFromAServiceOpensAtItsSectionWithTheServersTexts() throws Exception {
        // Slevy is built from the start-screen intent.
        com.taldaren.mobilrestaurace.slevy.Slevy slevy = Robolectric.buildActivity(com.taldaren.mobilrestaurace.slevy.Slevy.class,
                SlevyTest.fromStartScreen(com.taldaren.mobilrestaurace.slevy.Slevy.class)).setup().get();
        // Slevy's search menu item opens help at section 5.
        shadowOf(slevy).clickMenuItem(R.id.action_search);
        Intent i = shadowOf(slevy).getNextStartedActivity();
        assertEquals(com.taldaren.mobilrestaurace.help.activity_help.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("page", -1));

        com.taldaren.mobilrestaurace.help.activity_help help = Robolectric.buildActivity(com.taldaren.mobilrestaurace.help.activity_help.class, i).setup().get();
        final android.widget.ListView lv = (android.widget.ListView) help.findViewById(R.id.help_lv2);
        Phone.until(() -> lv.getAdapter() != null, 5000);
        // Help lists nine sections from the server, and item 5 is the Slevy one.
        assertEquals(9, lv.getAdapter().getCount());
        class_help section = (class_help) lv.getAdapter().getItem(5);
        assertEquals("JÍDLA SLEVY.cz", section.getNadpis());
        assertTrue(section.getText().startsWith("Slevy na jídla."));
        // The fourth button closes help.
        help.findViewById(R.id.help_button4).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void feedbackFormsReachTheServerWithTheirTypeAndAboutShowsTheAuthors() throws Exception {
        com.taldaren.mobilrestaurace.help.activity_help screen = Robolectric.buildActivity(com.taldaren.mobilrestaurace.help.activity_help.class).setup().get();
        // Each pair holds a menu item and the "type" its form sends.
        int[][] forms = {{R.id.tell, 1}, {R.id.found_error, 2}, {R.id.found_missing, 3}};
        for (int[] form : forms) {
            int before = StandInServer.feedback.size();
            shadowOf(screen).clickMenuItem(form[0]);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.base_dialog_name)).setText("Jana");
            ((EditText) d.findViewById(R.id.base_dialog_contact)).setText("jana@example.cz");
            ((EditText) d.findViewById(R.id.dialog_input)).setText("Výborná svíčková " + form[1]);
            d.findViewById(R.id.dialog_send).performClick();
            // Sending closes the dialog before the server has the message, so the test waits for
            // it.
            assertFalse(d.isShowing());
            Phone.until(() -> StandInServer.feedback.size() > before, 5000);
            java.util.Map<String, String> sent = StandInServer.feedback.get(before);
            assertEquals("" + form[1], sent.get("type"));
            assertEquals("Jana", sent.get("name"));
            assertEquals("jana@example.cz", sent.get("contact"));
            assertEquals("Výborná svíčková " + form[1], sent.get("msg"));
        }

        int before = StandInServer.feedback.size();
        shadowOf(screen).clickMenuItem(R.id.tell);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_send).performClick(); // an empty form
        Phone.until(() -> StandInServer.feedback.size() > before, 5000);
        // An empty form still goes out, with an empty message.
        assertEquals("", StandInServer.feedback.get(before).get("msg"));

        shadowOf(screen).clickMenuItem(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog hides the name and contact fields.
        assertEquals(View.GONE, about.findViewById(R.id.base_dialog_wrap).getVisibility());
        assertTrue(((android.widget.TextView) about.findViewById(R.id.dialog_about)).getText().toString().contains("Hlavní vývojář"));
        about.findViewById(R.id.dialog_send).performClick();
        assertFalse(about.isShowing());
        // The about dialog's send button only closes it: the count is still one past the empty
        // form's.
        assertEquals(before + 1, StandInServer.feedback.size());
    }

    @Test
    public void guideSendsToTheStoreWhenTheServerHasANewerVersion() throws Exception {
        StandInServer.data.addProperty("version", 15);
        com.taldaren.mobilrestaurace.MainActivity.Main main = Robolectric.buildActivity(com.taldaren.mobilrestaurace.MainActivity.Main.class).setup().get();
        // Waits for the guide to finish by itself.
        Phone.until(main::isFinishing, 5000);
        assertTrue(main.isFinishing());
        Intent store = shadowOf(main).getNextStartedActivity();
        // The intent opens the store page for the app's package.
        assertEquals("https://play.google.com/store/apps/details?id=com.taldaren.mobilrestaurace", store.getDataString());
    }
}
