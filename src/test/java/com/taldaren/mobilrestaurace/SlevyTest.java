/*
 * Drives the deal screens on Robolectric and checks them against the request counters and
 * last-request parameters that StandInServer records. The screens covered are the beer-for-fifteen
 * list, the deal list with paging and search, the second deal list that puts a preferred
 * restaurant first, the deal detail with its order counter and codes screen, and the map of deal
 * places. Each test builds an activity from an intent shaped like the one the start screen sends
 * and waits with Phone.until for rows or markers. It then clicks views and reads the intent the
 * activity started next. Rows are rendered through DovezemeTest.row, and rendering the last row is
 * what lets a list ask for its next page, so reading rows drives control flow too.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.slevy.Codes;
import com.taldaren.mobilrestaurace.slevy.Detail_slevy;
import com.taldaren.mobilrestaurace.slevy.Slevy;
import com.taldaren.mobilrestaurace.slevy2.activity_slevy;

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
public class SlevyTest {

    /**
     * Runs Phone.start before every test method, ahead of any activity being built.
     */
    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /**
     * Builds the extras a list screen gets from the start screen: latitude and longitude as
     * strings, and pol set to "0". Tests change pol or add prefer on top of this, while the map
     * test builds its own intent with double extras instead.
     */
    static Intent fromStartScreen(Class<?> service) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), service);
        i.putExtra("lat", "" + Phone.PRAGUE_LAT);
        i.putExtra("lon", "" + Phone.PRAGUE_LON);
        i.putExtra("pol", "0");
        return i;
    }

    /**
     * A missing id makes findViewById return null, and the cast then throws NullPointerException,
     * failing the test.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void beerForFifteenListsOffersAndOpensTheBeerDetail() throws Exception {
        // setup() takes the activity through create, start and resume, so the list view exists
        // before the wait begins.
        Activity_pivo pivo = Robolectric.buildActivity(Activity_pivo.class, fromStartScreen(Activity_pivo.class)).setup().get();
        final ListView lv = (ListView) pivo.findViewById(R.id.slevy_list);
        // Gives the four beer offers up to 5000 ms to arrive; without the wait, the row checks
        // would read an empty list.
        Phone.until(() -> lv.getCount() == 4, 5000);

        View first = com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, 0);
        assertEquals("Světlý ležák 0,5 l", text(first, R.id.slevy_name));
        // The offer price shows as a whole number while the original price keeps a decimal, for
        // example "15Kč" against "45.0Kč".
        assertEquals("15Kč", text(first, R.id.slevy_cena1));
        assertEquals("45.0Kč", text(first, R.id.slevy_cena2));
        // The restaurant line joins the name and the distance in kilometres with " - ".
        assertEquals("U Zlatého kohouta - 0.2Km", text(first, R.id.slevy_hName));

        // Clicking the first offer opens the shared deal detail, tagged with from "pivo" and the
        // row's restaurant db_name.
        shadowOf(lv).performItemClick(0);
        Intent detail = shadowOf(pivo).getNextStartedActivity();
        assertEquals(Detail_slevy.class.getName(), detail.getComponent().getClassName());
        assertEquals("pivo", detail.getStringExtra("from"));
        assertEquals("u_zlateho_kohouta", detail.getStringExtra("db_name"));
    }

    @Test
    public void serviceMapShowsEveryDealPlaceAndOpensItsRestaurant() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_map.class);
        i.putExtra("lat", Phone.PRAGUE_LAT);
        i.putExtra("lon", Phone.PRAGUE_LON);
        i.putExtra("service", "slevy");
        Activity_map map = Robolectric.buildActivity(Activity_map.class, i).setup().get();
        final GoogleMap gmap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_map)).getMap();
        // Seven markers, one per deal place, must be present before the list is read.
        Phone.until(() -> gmap.getMarkers().size() == 7, 5000);

        List<Marker> markers = gmap.getMarkers();
        assertEquals(7, markers.size());
        Marker spilberk = null;
        // The marker is found by title; if no marker has that title, the variable stays null and
        // the position check throws NullPointerException.
        for (Marker m : markers) if (m.getTitle().equals("Restaurace Špilberk")) spilberk = m;
        assertEquals(49.194, spilberk.getPosition().latitude, 1e-9);
        assertEquals(16.603, spilberk.getPosition().longitude, 1e-9);
        // Clicking the info window, not the marker itself, opens the restaurant screen for that
        // place.
        gmap.clickInfoWindow(spilberk);
        Intent rest = shadowOf(map).getNextStartedActivity();
        assertEquals(Activity_restaurace.class.getName(), rest.getComponent().getClassName());
        assertEquals("restaurace_spilberk", rest.getStringExtra("db_name"));
    }

    static ListView list(android.app.Activity a) {
        return (ListView) a.findViewById(R.id.slevy_list);
    }

    /**
     * Renders each adapter position through DovezemeTest.row and collects its slevy_name. Because
     * this also renders the last row, calling it can fire a page request, and the paging checks
     * below rely on that.
     */
    static List<String> names(ListView lv) {
        List<String> n = new ArrayList<String>();
        for (int k = 0; k < lv.getAdapter().getCount(); k++) n.add(text(com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, k), R.id.slevy_name));
        return n;
    }

    @Test
    public void dealsListNearestFirstPageToTheEndSearchAndLeadOn() throws Exception {
        Slevy slevy = Robolectric.buildActivity(Slevy.class, fromStartScreen(Slevy.class)).setup().get();
        final ListView lv = list(slevy);
        // The first page holds at least five rows, nearest first.
        Phone.until(() -> lv.getCount() >= 5, 5000);
        View first = com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, 0);
        assertEquals("Svíčková pro dva", text(first, R.id.slevy_name));
        assertEquals("343Kč", text(first, R.id.slevy_cena1)); // 458 Kč less 25 %
        assertEquals("458.0Kč", text(first, R.id.slevy_cena2));
        // The original price is struck through by a paint flag on the TextView, not by its text.
        assertTrue((((TextView) first.findViewById(R.id.slevy_cena2)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("25%", text(first, R.id.slevy_procent));
        assertEquals("U Zlatého kohouta - 0.2Km", text(first, R.id.slevy_hName));

        Phone.until(() -> lv.getCount() == 7, 5000); // the last row asked for the next page
        // The row is located by name rather than position, because the order within the second
        // page is not asserted here.
        assertEquals("119Kč", text(com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, names(lv).indexOf("Káva a dort")), R.id.slevy_cena1)); // 170 Kč less 30 %
        assertEquals("Zákusek a káva", names(lv).get(6)); // and the new last row for one more
        // The dbn parameter lists the db_name of every restaurant already shown, each quoted and
        // separated by commas, with no trailing comma. The slevy2 test expects a trailing comma in
        // its exclude string instead.
        final String shown = "'u_zlateho_kohouta','pizzerie_bella_vista','kavarna_slunecnice','pivnice_u_tri_lip','restaurace_spilberk','cukrarna_marcipan'";
        Phone.until(() -> shown.equals(StandInServer.lastRequest.get("/client/slevy/getSlevyWithPrefer.php").get("dbn")), 5000);
        assertEquals(shown, StandInServer.lastRequest.get("/client/slevy/getSlevyWithPrefer.php").get("dbn"));
        // asked records the request count. Rendering the last row again and letting pending tasks
        // finish must leave it unchanged, which shows paging stops once the server has marked the
        // end.
        int asked = StandInServer.requests.get("/client/slevy/getSlevyWithPrefer.php");
        names(lv); // the last row again: the server said LAST
        Phone.tasksDone();
        assertEquals(asked, (int) StandInServer.requests.get("/client/slevy/getSlevyWithPrefer.php"));

        // slevy_button2 opens the search box.
        slevy.findViewById(R.id.slevy_button2).performClick();
        final EditText search = (EditText) slevy.findViewById(R.id.sedit);
        search.setText("e"); // a new search after the end pages again
        Phone.until(() -> lv.getCount() == 6, 5000);
        assertEquals(6, lv.getCount());
        // searched is the count taken before the box is emptied. The wait below needs one more
        // request and a hidden progress view, so the reload has finished before the wrapper's
        // visibility is checked.
        final int searched = StandInServer.requests.get("/client/slevy/getSlevyWithPrefer.php");
        final View progress = slevy.findViewById(R.id.listy_progress);
        slevy.findViewById(R.id.slevy_button3).performClick(); // empties the box for a dish: the row stays
        Phone.until(() -> StandInServer.requests.get("/client/slevy/getSlevyWithPrefer.php") > searched && progress.getVisibility() == View.GONE, 3000);
        assertEquals(View.VISIBLE, slevy.findViewById(R.id.swrap).getVisibility());
        search.setText("pizz");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals(List.of("Dvě pizzy za cenu jedné"), names(lv));
        // Clearing the text by hand, unlike slevy_button3, reloads the full list and also hides
        // the search wrapper.
        search.setText("");
        Phone.until(() -> lv.getCount() >= 5, 3000);
        assertEquals(View.GONE, slevy.findViewById(R.id.swrap).getVisibility());
        // The wrapper was closed, so it has to be opened again before the next search.
        slevy.findViewById(R.id.slevy_button2).performClick();
        search.setText("lip");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals(List.of("Koleno pro partu"), names(lv));

        // The row's own detail button opens the restaurant screen rather than the deal detail.
        com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, 0).findViewById(R.id.sleva_r_detail).performClick();
        assertEquals("pivnice_u_tri_lip", shadowOf(slevy).getNextStartedActivity().getStringExtra("db_name"));
        // slevy_button4 opens the deal map with the service name and the position as a double
        // extra, even though this screen received the position as strings.
        slevy.findViewById(R.id.slevy_button4).performClick();
        Intent map = shadowOf(slevy).getNextStartedActivity();
        assertEquals("slevy", map.getStringExtra("service"));
        assertEquals(Phone.PRAGUE_LAT, map.getDoubleExtra("lat", 0), 1e-9);
        // slevy_button1 returns to the main screen.
        slevy.findViewById(R.id.slevy_button1).performClick();
        assertEquals(Main_activity.class.getName(), shadowOf(slevy).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits for a first row, clicks it and returns the intent that click started, so the caller
     * builds the detail from exactly what the list sent. If an earlier started activity had not
     * been consumed, getNextStartedActivity would return that one instead.
     */
    static Intent dealDetail(android.app.Activity list) throws InterruptedException {
        final ListView lv = list(list);
        Phone.until(() -> lv.getCount() > 0, 5000);
        shadowOf(lv).performItemClick(0);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void dealDetailShowsTheDealCountsAndOrdersCodes() throws Exception {
        Slevy slevy = Robolectric.buildActivity(Slevy.class, fromStartScreen(Slevy.class)).setup().get();
        Detail_slevy detail = Robolectric.buildActivity(Detail_slevy.class, dealDetail(slevy)).setup().get();
        // Gives the detail screen 500 ms of Phone time before its texts are read.
        Phone.run(500);
        assertEquals("Svíčková pro dva", text(detail.getWindow().getDecorView(), R.id.det_hname));
        assertEquals("Dvě porce svíčkové na smetaně a dvě malá piva.", text(detail.getWindow().getDecorView(), R.id.det_detail));
        // The order period and the redeem period each take two lines, the start first and then the
        // end.
        assertEquals("- od 1. Prosince\n- do 31. Ledna", text(detail.getWindow().getDecorView(), R.id.det_objednat));
        assertEquals("- od 7. Prosince\n- do 7. Března", text(detail.getWindow().getDecorView(), R.id.det_uplatnit));
        assertEquals("U Zlatého kohouta", ((Button) detail.findViewById(R.id.det_restaurace)).getText().toString());

        // The deal map has two markers: the restaurant first, then the phone's own position.
        GoogleMap map = MainScreensTest.map(detail, R.id.sleva_map);
        assertEquals(2, map.getMarkers().size());
        assertEquals(new com.google.android.gms.maps.model.LatLng(50.0852, 14.4197), map.getMarkers().get(0).getPosition());
        assertEquals("Moje pozice", map.getMarkers().get(1).getTitle());
        // The camera is centred halfway between the restaurant and the phone, at latitude (50.0852
        // + PRAGUE_LAT) / 2, checked to within 0.001.
        assertEquals((50.0852 + Phone.PRAGUE_LAT) / 2, map.getCameraPosition().target.latitude, 1e-3);

        TextView count = (TextView) detail.findViewById(R.id.slevy_count);
        // Pressing minus at 1 leaves 1, so the count never drops below one. Then plus, plus, minus
        // takes 1 to 3 and back to 2, and the order intent carries that 2 as num.
        detail.findViewById(R.id.slevy_minus).performClick();
        assertEquals("1", count.getText().toString());
        detail.findViewById(R.id.slevy_plus).performClick();
        detail.findViewById(R.id.slevy_plus).performClick();
        detail.findViewById(R.id.slevy_minus).performClick();
        assertEquals("2", count.getText().toString());
        detail.findViewById(R.id.slevy_objednat).performClick();
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals(2, order.getIntExtra("num", 0));

        // The codes screen is built from the order intent. Its text is the restaurant name
        // followed by one line per ordered item, so num 2 gives three lines. Each code is a dash
        // and five uppercase hex digits.
        Codes codes = Robolectric.buildActivity(Codes.class, order).setup().get();
        String[] lines = text(codes.getWindow().getDecorView(), R.id.code_codes).split("\n");
        assertEquals("U Zlatého kohouta", lines[0]);
        assertEquals(3, lines.length);
        assertTrue(lines[1].matches("-[0-9A-F]{5}"));
        // On the codes screen, slevy_plus dials the restaurant, with the number's plus sign
        // percent-encoded in the tel: URI.
        codes.findViewById(R.id.slevy_plus).performClick();
        assertEquals("tel:%2B420224000101", shadowOf(codes).getNextStartedActivity().getDataString());

        // The restaurant button finishes the detail as it opens the restaurant screen.
        detail.findViewById(R.id.det_restaurace).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("u_zlateho_kohouta", shadowOf(detail).getNextStartedActivity().getStringExtra("db_name"));
    }

    @Test
    public void restaurantsDealsComeFirstAndMoreLoadWithoutRepeatingARestaurant() throws Exception {
        Intent i = fromStartScreen(activity_slevy.class);
        // pol "1" together with prefer_db_name puts the preferred restaurant's deal in the first
        // row, ahead of the rest.
        i.putExtra("pol", "1");
        i.putExtra("prefer_db_name", "cukrarna_marcipan");
        activity_slevy slevy = Robolectric.buildActivity(activity_slevy.class, i).setup().get();
        final ListView lv = list(slevy);
        Phone.until(() -> lv.getCount() == 7, 5000);
        assertEquals(List.of("Zákusek a káva", "Svíčková pro dva", "Degustační menu", "Dvě pizzy za cenu jedné", "Káva a dort",
                "Koleno pro partu", "Moravský talíř"), names(lv));
        assertEquals("119Kč", text(com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, 4), R.id.slevy_cena1)); // 170 Kč less 30 %
        // The exclude parameter lists every restaurant already shown, preferred one first, each
        // quoted and followed by a comma, including the last.
        final String shown = "'cukrarna_marcipan','u_zlateho_kohouta','pizzerie_bella_vista','kavarna_slunecnice','pivnice_u_tri_lip','restaurace_spilberk',";
        Phone.until(() -> shown.equals(StandInServer.lastRequest.get("/client/slevy2/get.php").get("exclude")), 5000);
        assertEquals(shown, StandInServer.lastRequest.get("/client/slevy2/get.php").get("exclude"));

        EditText restaurant = (EditText) slevy.findViewById(R.id.sedit);
        restaurant.setText("k"); // one letter: no filter yet
        Phone.until(() -> lv.getCount() == 7, 3000);
        // A longer text filters by restaurant name, keeping only that restaurant's two deals.
        restaurant.setText("kohout");
        Phone.until(() -> lv.getCount() == 2, 3000);
        assertEquals(List.of("Svíčková pro dva", "Degustační menu"), names(lv));
        // asked is taken before the box is emptied. Waiting for one more request and a hidden
        // progress view means the reload has landed before the boxes are checked.
        final int asked = StandInServer.requests.get("/client/slevy2/get.php");
        slevy.findViewById(R.id.slevy_button3).performClick(); // the emptied restaurant box reloads
        final View progress = slevy.findViewById(R.id.listy_progress);
        Phone.until(() -> StandInServer.requests.get("/client/slevy2/get.php") > asked && progress.getVisibility() == View.GONE, 3000);
        EditText dish = (EditText) slevy.findViewById(R.id.slevy_jidlo_query);
        // After the reload the restaurant box is hidden and the dish box is used instead.
        assertEquals(View.GONE, restaurant.getVisibility());
        assertTrue(lv.getCount() > 2); // the emptied box dropped its filter
        dish.setText("talíř");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals(List.of("Moravský talíř"), names(lv));
        // Emptying the dish box hides it and brings back more than one row; the wait checks both
        // conditions together.
        dish.setText("");
        Phone.until(() -> dish.getVisibility() == View.GONE && lv.getCount() > 1, 3000);
        assertEquals(View.GONE, dish.getVisibility());
        assertTrue(lv.getCount() > 1);

        slevy.findViewById(R.id.slevy_button4).performClick();
        assertEquals("slevy", shadowOf(slevy).getNextStartedActivity().getStringExtra("service"));
    }

    @Test
    public void beerOfferDetailShowsTheBeerWithItsPriceAndBeerCodes() throws Exception {
        Intent fromRestaurant = fromStartScreen(Activity_pivo.class);
        // prefer names a restaurant whose offer then takes the first row, here one 185.81 km from
        // the position sent.
        fromRestaurant.putExtra("prefer", "pivnice_pegasuv_dvur");
        Activity_pivo pivo = Robolectric.buildActivity(Activity_pivo.class, fromRestaurant).setup().get();
        Phone.until(() -> list(pivo).getCount() == 4, 5000);
        assertEquals("Pivnice Pegasův dvůr - 185.81Km", text(com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(list(pivo), 0), R.id.slevy_hName));

        Detail_slevy detail = Robolectric.buildActivity(Detail_slevy.class, dealDetail(pivo)).setup().get();
        // Opened from the beer list, the detail shows the beer title in its action bar but keeps
        // the deal layout, including det_hname.
        assertEquals("PIVO ZA 15.cz", detail.getSupportActionBar().getTitle().toString());
        assertTrue(detail.findViewById(R.id.det_hname) != null);
        Marker beer = MainScreensTest.map(detail, R.id.sleva_map).getMarkers().get(0);
        assertEquals(64, beer.getIcon().getBitmap().getWidth()); // the beer icon with the price on it
        detail.findViewById(R.id.slevy_objednat).performClick();
        Intent order = shadowOf(detail).getNextStartedActivity();
        // The order from a beer detail is tagged pivo_detail. The codes screen then gives its
        // first button the btn_pivo background, compared by the resource id each drawable was
        // created from.
        assertEquals("pivo_detail", order.getStringExtra("from"));
        Codes codes = Robolectric.buildActivity(Codes.class, order).setup().get();
        assertEquals(shadowOf(codes.getResources().getDrawable(R.drawable.btn_pivo)).getCreatedFromResId(),
                shadowOf(codes.findViewById(R.id.code_button1).getBackground()).getCreatedFromResId());
    }
}
