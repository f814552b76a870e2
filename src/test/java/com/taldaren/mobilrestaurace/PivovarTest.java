/*
 * Robolectric tests of the brewery screens, Main and the older pivovar, run against StandInServer.
 * They cover loading breweries and venues, caching the venues under the "pivovar_data" and
 * "pivovar_data_expire" preferences, clustering venue markers on the Google map, and filtering by
 * brewery, beer, category, kind and name. Helpers open a screen and wait for its beer list, move
 * the map camera, and read marker titles as sorted sets so checks ignore order and duplicates.
 * Tests that edit StandInServer.data restore a deep copy in a finally block, since the data is
 * static and shared by every test.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.slidinglayer.SlidingLayer;
import com.taldaren.mobilrestaurace.pivovar.Main;
import com.taldaren.mobilrestaurace.pivovar.pivomarker_class;
import com.taldaren.mobilrestaurace.pivovar.pivovar;
import com.taldaren.mobilrestaurace.utils.methods;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PivovarTest {

    /**
     * Runs before each test, so each one starts with the server up, location allowed, providers
     * on, no fix and no geocoder address.
     */
    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /**
     * Waits until the beer list has more than one row, counting any footer, which shows the
     * breweries have arrived.
     */
    static Main open() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class, MapsTest.withPosition(Main.class)).setup().get();
        Phone.until(() -> ((ListView) main.findViewById(R.id.pivovar_piva_list)).getAdapter().getCount() > 1, 5000);
        return main;
    }

    /** Looks at the Old Town; the clustering draws on its own threads. */
    static GoogleMap look(Main main, float zoom) {
        // Fixes the camera on a point in the Old Town. At zoom 13 the tests expect every one of
        // the 26 venues as its own marker.
        GoogleMap map = MainScreensTest.map(main, R.id.kour_map);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.0825, 14.43), zoom));
        return map;
    }

    /** The places of the single markers shown, each once. */
    static TreeSet<String> places(GoogleMap map) {
        // Cluster badges have a null title and are skipped, so only single venue markers are
        // counted, each name once.
        TreeSet<String> names = new TreeSet<String>();
        for (Marker m : map.getMarkers()) if (m.getTitle() != null) names.add(m.getTitle());
        return names;
    }

    /** Waits until the clustering shows these places as single markers, and checks them. */
    static void shows(final GoogleMap map, String... expected) throws InterruptedException {
        // Phone.until returns quietly when time runs out, so the second check is what fails, and
        // it shows both the wanted and the actual set.
        final TreeSet<String> want = new TreeSet<String>(Arrays.asList(expected));
        Phone.until(() -> places(map).equals(want), 5000);
        assertEquals(want, places(map));
    }

    @Test
    public void breweriesLoadTheirVenuesPageByPageCacheThemAndClusterOnTheMap() throws Exception {
        // Three breweries are split into two columns, two on the left and one on the right.
        final Main main = open();
        LinearLayout left = (LinearLayout) main.findViewById(R.id.leftmenu_l1);
        LinearLayout right = (LinearLayout) main.findViewById(R.id.leftmenu_l2);
        assertEquals(2, left.getChildCount());
        assertEquals(1, right.getChildCount());
        // Waits until the cache preference no longer holds "0", the value it keeps while nothing
        // has been cached, and until the first brewery's picture is drawn.
        Phone.until(() -> !"0".equals(methods.getPrefsString("pivovar_data", main)) && ((ImageView) left.getChildAt(0)).getDrawable() != null, 10000);
        assertNotNull(((ImageView) left.getChildAt(0)).getDrawable()); // the server's picture of the brewery
        ListView beers = (ListView) main.findViewById(R.id.pivovar_piva_list);
        assertEquals(13, rows(beers)); // three breweries and their ten beers
        final ImageView beer = (ImageView) com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(beers, 1).findViewById(R.id.pivovar_pivo_img);
        Phone.until(() -> beer.getDrawable() != null, 5000);
        assertNotNull(beer.getDrawable()); // the beer's picture
        // The cache holds all 31 venue entries as a JSON array, and its expiry time lies in the
        // future.
        assertEquals(31, new JSONArray(methods.getPrefsString("pivovar_data", main)).length());
        assertTrue(Long.parseLong(methods.getPrefsString("pivovar_data_expire", main)) > System.currentTimeMillis());

        final GoogleMap map = MainScreensTest.map(main, R.id.kour_map); // as the start shows it, at zoom 10
        // At the start's zoom of 10, all venues fold into one untitled cluster marker; clicking it
        // zooms in past 13 so single venues appear.
        Phone.until(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getTitle() == null, 5000);
        assertEquals(1, map.getMarkers().size()); // 26 venues in Prague: one badge
        Marker cluster = map.getMarkers().get(0);
        assertNull(cluster.getTitle());
        map.clickMarker(cluster);
        final List<String> some = Arrays.asList("Bar Orion", "Bistro Na Rohu", "Pizzerie Bella Vista", "U Zlatého kohouta");
        Phone.until(() -> places(map).containsAll(some), 5000);
        assertTrue(map.getCameraPosition().zoom > 13); // zoomed to the cluster's venues
        assertTrue(places(map).containsAll(some));
        Marker orion = MainScreensTest.marker(map, "Bar Orion");
        // The snippet joins the phone number and the address with a comma.
        assertEquals("+420 224 000 108, Dlouhá 15, Praha 1", orion.getSnippet());
        assertNotNull(orion.getIcon());
        // Clicking a venue's info window starts that venue's screen with its db_name as an extra.
        map.clickInfoWindow(orion);
        assertEquals("bar_orion", shadowOf(main).getNextStartedActivity().getStringExtra("db_name"));
    }

    /** The rows of the beer list, without the ad under it. */
    static int rows(ListView beers) {
        // Footer views are counted by getCount, so for the Vltava list with its ad, 5 items minus
        // 1 footer gives 4 rows; the footer's position equals this value.
        return beers.getCount() - beers.getFooterViewsCount();
    }

    /**
     * Counts every marker with that exact title, so unlike places it would catch the same venue
     * drawn twice.
     */
    static int count(GoogleMap map, String title) {
        int n = 0;
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) n++;
        return n;
    }

    @Test
    public void filtersByBreweryBeerCategoryKindAndNameAndBackStepsBetweenTheLayers() throws Exception {
        final Main main = open();
        // Waits for the cache to fill and for 26 separate markers, so each filter below starts
        // from the whole unfiltered set.
        Phone.until(() -> !"0".equals(methods.getPrefsString("pivovar_data", main)), 10000);
        final GoogleMap map = look(main, 13);
        Phone.until(() -> map.getMarkers().size() == 26, 5000); // every venue in view on its own, before any filter
        SlidingLayer breweries = (SlidingLayer) main.findViewById(R.id.slidingLayer1);
        SlidingLayer beerList = (SlidingLayer) main.findViewById(R.id.slidingLayer2);
        ListView beers = (ListView) main.findViewById(R.id.pivovar_piva_list);
        LinearLayout left = (LinearLayout) main.findViewById(R.id.leftmenu_l1);
        LinearLayout right = (LinearLayout) main.findViewById(R.id.leftmenu_l2);
        assertTrue(breweries.isOpened());

        // Clicking a brewery closes the breweries layer, cuts the beer list to five rows and
        // limits the map to five venues.
        left.getChildAt(0).performClick(); // Pivovar Strahovská brána
        assertFalse(breweries.isOpened());
        assertEquals(5, rows(beers));
        shows(map, "Bar Orion", "Bistro Na Rohu", "Kavárna Slunečnice", "Pivnice U Tří lip", "U Zlatého kohouta");
        // button2 shows the name field; the text "Orion" leaves one venue, and emptying the field
        // hides it again.
        main.findViewById(R.id.pivovar_button2).performClick();
        final EditText name = (EditText) main.findViewById(R.id.pivovar_name_search);
        name.setText("Orion");
        shows(map, "Bar Orion");
        Phone.until(() -> count(map, "Bar Orion") == 1, 5000);
        assertEquals(1, count(map, "Bar Orion")); // of its four beers, one is the brewery's
        name.setText("");
        Phone.until(() -> name.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, name.getVisibility());

        right.getChildAt(0).performLongClick(); // Pivovar Vltava: its beers, its ad under the list
        assertTrue(beerList.isOpened());
        assertEquals(4, rows(beers));
        // The ad footer is fetched through the adapter at the first position after the rows; its
        // picture loads in the background.
        final ImageView ad = (ImageView) beers.getAdapter().getView(rows(beers), null, beers);
        Phone.until(() -> ad.getDrawable() != null, 5000);
        assertNotNull(ad.getDrawable());
        shadowOf(beers).performItemClick(rows(beers)); // the ad filters nothing
        assertTrue(beerList.isOpened());
        // Back closes the beer list and reopens the breweries without finishing the screen.
        main.onBackPressed(); // from the beers back to the breweries
        assertTrue(breweries.isOpened());
        assertFalse(beerList.isOpened());
        assertFalse(main.isFinishing());

        // Clicking a beer limits the map to venues pouring it. Clicking the brewery row then
        // widens it to six, and the "all" menu brings back all 13 rows.
        shadowOf(beers).performItemClick(2); // Tmavé 12°
        shows(map, "Pivnice U Tří lip", "Pizzerie Bella Vista", "U Zlatého kohouta");
        shadowOf(beers).performItemClick(0); // the brewery row
        Phone.until(() -> places(map).size() == 6, 5000);
        assertEquals(6, places(map).size());
        main.findViewById(R.id.pivovar_menu1_all).performClick();
        assertEquals(13, rows(beers));

        // button3 opens the category picker, and choosing a category closes it and filters the
        // map.
        main.findViewById(R.id.pivovar_button3).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.kat_wrap).getVisibility());
        main.findViewById(R.id.kat2).performClick(); // světlý ležák
        assertEquals(View.GONE, main.findViewById(R.id.kat_wrap).getVisibility());
        shows(map, "Bistro Na Rohu", "Pivnice U Tří lip", "Pizzerie Bella Vista", "U Zlatého kohouta", "Vinárna U Sklípku");
        main.findViewById(R.id.kat0).performClick();

        // button4 opens the kind chooser, and choosing a kind hides it before the map narrows to
        // that kind.
        main.findViewById(R.id.pivovar_button4).performClick();
        main.findViewById(R.id.button2).performClick(); // pivnice
        assertEquals(View.GONE, main.findViewById(R.id.pivovar_context).getVisibility());
        shows(map, "Pivnice U Tří lip");

        main.onBackPressed(); // "all" closed the breweries: back opens them, then leaves
        assertTrue(breweries.isOpened());
        assertFalse(main.isFinishing());
        // A second back with nothing left open finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCategoryTakesEveryBeerOfABreweryInIt() throws Exception {
        // A deep copy is taken so the finally block can restore the shared server data even if an
        // assertion fails.
        JsonObject saved = StandInServer.data.deepCopy();
        try {
            // Strahovská brána's Výčepní 10° becomes its second light lager; Kavárna Slunečnice pours only it.
            StandInServer.data.getAsJsonArray("breweries").get(0).getAsJsonObject().getAsJsonArray("piva").get(1).getAsJsonObject().addProperty("kategorie", 1);
            // Opening only after the edit means the screen loads the changed beer categories.
            // Kavárna Slunečnice then shows under světlý ležák, unlike in the previous test.
            final Main main = open();
            Phone.until(() -> !"0".equals(methods.getPrefsString("pivovar_data", main)), 10000);
            final GoogleMap map = look(main, 13);
            Phone.until(() -> map.getMarkers().size() == 26, 5000);
            main.findViewById(R.id.pivovar_button3).performClick();
            main.findViewById(R.id.kat2).performClick(); // světlý ležák
            shows(map, "Bistro Na Rohu", "Kavárna Slunečnice", "Pivnice U Tří lip", "Pizzerie Bella Vista", "U Zlatého kohouta", "Vinárna U Sklípku");
        } finally {
            StandInServer.data = saved;
        }
    }

    /**
     * The venue page path, used as the key for the server's request counts.
     */
    static final String HOSPODY = "/client/pivovar/getHospody.php";

    @Test
    public void theOlderBreweryScreenListsTheBeersLoadsPastAnExpiredCacheAndBackClearsAFilterFirst() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The cache holds an empty array whose expiry passed a second ago, so the screen must ask
        // the server again. getOrDefault covers a path that has not been requested yet.
        methods.putPrefsString("pivovar_data", "[]", app);
        methods.putPrefsString("pivovar_data_expire", "" + (System.currentTimeMillis() - 1000), app);
        final int asked = StandInServer.requests.getOrDefault(HOSPODY, 0);
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        org.robolectric.android.controller.ActivityController<pivovar> c = Robolectric.buildActivity(pivovar.class, MapsTest.withPosition(pivovar.class)).setup();
        pivovar old = c.get();
        final ListView beers = (ListView) old.findViewById(R.id.pivovar_piva_list);
        // The older screen lists 10 beers with no brewery rows, against 13 rows on Main.
        Phone.until(() -> beers.getCount() == 10, 5000);
        assertEquals(10, beers.getCount()); // the beers of every brewery
        Phone.until(() -> StandInServer.requests.getOrDefault(HOSPODY, 0) > asked, 5000);
        assertTrue(StandInServer.requests.getOrDefault(HOSPODY, 0) > asked); // the expired cache is not used

        old.findViewById(R.id.pivovar_button2).performClick();
        final EditText name = (EditText) old.findViewById(R.id.pivovar_name_search);
        name.setText("Orion");
        name.setText("");
        Phone.until(() -> name.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, name.getVisibility()); // emptied, the field hides

        ((LinearLayout) old.findViewById(R.id.leftmenu_l1)).getChildAt(0).performClick();
        assertEquals(4, beers.getCount()); // Strahovská brána's beers
        old.onBackPressed(); // clears the brewery filter
        assertFalse(old.isFinishing());
        old.onBackPressed();
        assertTrue(old.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void leavingTheOlderBreweryScreenBeforeItsBreweriesArriveIsQuiet() throws Exception {
        // The screen is stopped straight after setup, and tasksDone lets its pending brewery load
        // finish afterwards. The test passes only if that runs without an exception and the screen
        // reports finishing.
        org.robolectric.android.controller.ActivityController<pivovar> screen = Robolectric.buildActivity(pivovar.class, MapsTest.withPosition(pivovar.class)).setup();
        screen.pause().stop();
        Phone.tasksDone();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aSecondStartTakesTheVenuesFromTheCacheUntilItExpires() throws Exception {
        // The cache holds a single venue with a recognisable name and an expiry an hour ahead
        // (3,600,000 ms).
        JSONObject venue = new JSONObject("{Latitude:50.0852,Longitude:14.4197,db_name:'u_zlateho_kohouta',pivovar_id:1,"
                + "name:'Hospoda z mezipaměti',telefon:'+420 224 000 101',adress:'Michalská 12, Praha 1',pivo:11,druh_rest:0}");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        methods.putPrefsString("pivovar_data", new JSONArray().put(venue).toString(), app);
        methods.putPrefsString("pivovar_data_expire", "" + (System.currentTimeMillis() + 3600000), app);
        // An Integer is used because the path may never have been requested. assertEquals then
        // compares null with null, showing no request was made.
        Integer asked = StandInServer.requests.get("/client/pivovar/getHospody.php");
        Main main = open();
        shows(MainScreensTest.map(main, R.id.kour_map), "Hospoda z mezipaměti"); // at once, where the start looks
        assertEquals(asked, StandInServer.requests.get("/client/pivovar/getHospody.php"));

        // Moving the expiry a second into the past makes the next open load from the server and
        // overwrite the cached venue.
        methods.putPrefsString("pivovar_data_expire", "" + (System.currentTimeMillis() - 1000), app);
        final Main later = open();
        Phone.until(() -> !methods.getPrefsString("pivovar_data", later).contains("mezipam"), 10000);
        assertFalse(methods.getPrefsString("pivovar_data", later).contains("mezipam")); // loaded from the server again
        // A missing count before this test is treated as 0.
        assertTrue(StandInServer.requests.get("/client/pivovar/getHospody.php") > (asked == null ? 0 : asked));
    }

    @Test
    public void loadingStopsAfterFiftyPagesWhenTheServerNeverCompletes() throws Exception {
        // Gives the first restaurant 600 beers, ids 1000 to 1599, so paging keeps going. The test
        // expects exactly 51 venue requests and waits up to twice 20000 ms for them.
        JsonObject saved = StandInServer.data.deepCopy();
        try {
            JsonArray many = new JsonArray();
            for (int beer = 1000; beer < 1600; beer++) many.add(beer);
            StandInServer.data.getAsJsonArray("restaurants").get(0).getAsJsonObject().add("piva", many);
            int asked = StandInServer.requests.getOrDefault("/client/pivovar/getHospody.php", 0);
            final int last = asked + 51;
            Main main = open();
            Phone.until(() -> StandInServer.requests.get("/client/pivovar/getHospody.php") >= last, 20000);
            // Draining the background tasks shows no request beyond the 51th was made, and the
            // cache keeps "0".
            Phone.tasksDone();
            assertEquals(asked + 51, (int) StandInServer.requests.get("/client/pivovar/getHospody.php"));
            assertEquals("0", methods.getPrefsString("pivovar_data", main)); // nothing cached without COMPLETE
        } finally {
            StandInServer.data = saved;
        }
    }

    @Test
    public void everyFilterNarrowsTheOthers() throws Exception {
        // Without setup() the activity is only constructed, so matchesName is called directly
        // without the screen loading anything.
        Main main = Robolectric.buildActivity(Main.class, MapsTest.withPosition(Main.class)).get();
        pivomarker_class orionIpa = new pivomarker_class(new JSONObject("{Latitude:50.0905,Longitude:14.425,db_name:'bar_orion',pivovar_id:2,"
                + "name:'Bar Orion',telefon:'',adress:'',pivo:23,druh_rest:5}"));
        List<Integer> none = new ArrayList<Integer>();
        // Going by these asserts, the arguments are brewery id, beer id, name text, kind and a
        // list of beer ids for a category. -1, "-1" and an empty list each mean no filter, and the
        // match fails if any one filter rejects the venue.
        assertTrue(main.matchesName(orionIpa, -1, -1, "-1", -1, none));
        assertTrue(main.matchesName(orionIpa, 2, -1, "Orion", 5, Arrays.asList(21, 23)));
        assertFalse(main.matchesName(orionIpa, 1, -1, "Orion", -1, none)); // another brewery's beer
        assertFalse(main.matchesName(orionIpa, -1, 22, "Orion", -1, none)); // another beer
        assertFalse(main.matchesName(orionIpa, 2, -1, "Lotos", -1, none));
        assertFalse(main.matchesName(orionIpa, 2, -1, "-1", 1, none)); // not a pivnice
        assertFalse(main.matchesName(orionIpa, -1, -1, "-1", -1, Arrays.asList(21, 31))); // no beer of the category
    }
}
