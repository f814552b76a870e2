/*
 * Exercises the delivery screens: the restaurant list reached from the launcher or from the guide,
 * its address dialog, search by restaurant or dish, the empty result, the sort order with a
 * divider before extended-range restaurants, and the menu screen that totals an order. Lists are
 * filled from requests that StandInServer counts. open waits until the list's progress view is
 * gone, so each test starts from a loaded screen. The static row helper lays out ListView rows and
 * is shared with SlevyTest.
 */
package com.taldaren.mobilrestaurace.dovezeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.MainScreensTest;
import com.taldaren.mobilrestaurace.Phone;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.main.Main_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DovezemeTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /** The row of the list at a position, laid out as the user sees it. */
    public static View row(ListView lv, int position) {
        // populateItems makes the shadow lay out child views. getChildAt counts only attached
        // children, so the adapter position is shifted by the first visible position, and a row
        // outside that range comes back null.
        shadowOf(lv).populateItems();
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    @Test
    public void orderingCountsDishesPackagingAndDeliveryAndKeepsTheMinimum() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), dovezeme_listek.class);
        i.putExtra("db_name", "pizzerie_bella_vista");
        // The Double casts make Java pick the Serializable overload of putExtra, which stores
        // Double objects rather than primitive doubles.
        i.putExtra("cena_km", (Double) 0.0);
        i.putExtra("dovoz", (Double) 29.0);
        i.putExtra("max", (Double) 0.0);
        i.putExtra("navic", (Double) 0.0);
        // minim 250 and obal 15 per dish drive the minimum check and the packaging line below,
        // while dovoz 29 shows up as the delivery line.
        i.putExtra("minim", (Double) 250.0);
        i.putExtra("obal", (Double) 15.0);
        i.putExtra("lat", "50.0835");
        i.putExtra("lon", "14.4205");
        i.putExtra("tlfon", "+420 224 000 105");
        // search holds the literal string "null", the same value the list screen sends when no
        // search was made.
        i.putExtra("search", "null");
        i.putExtra("adresa", "Palackého 5, Praha");
        i.putExtra("manual_address", true);
        dovezeme_listek listek = Robolectric.buildActivity(dovezeme_listek.class, i).setup().get();
        final ListView lv = (ListView) listek.findViewById(R.id.listek_list);
        Phone.until(() -> lv.getCount() > 0, 5000);
        assertEquals(6, lv.getCount()); // Pizza, three pizzas, Těstoviny, one pasta

        assertEquals("Margherita", ((TextView) row(lv, 1).findViewById(R.id.listek_name)).getText().toString());
        // Plus on the first pizza, plus on the second, then minus twice on the first. The second
        // minus finds 0 and leaves it there, so only the second pizza stays ordered.
        row(lv, 1).findViewById(R.id.listek_plus).performClick();
        row(lv, 2).findViewById(R.id.listek_plus).performClick();
        row(lv, 1).findViewById(R.id.listek_minus).performClick();
        row(lv, 1).findViewById(R.id.listek_minus).performClick(); // never below 0
        assertEquals("0", ((TextView) row(lv, 1).findViewById(R.id.listek_ks)).getText().toString());
        listek.findViewById(R.id.listek_button2).performClick();
        // No activity starts, and a toast states the minimum instead.
        assertNull(shadowOf(listek).getNextStartedActivity()); // 199 Kč is under the minimum
        assertEquals("Minimální objednávka je 250Kč", ShadowToast.getTextOfLatestToast());

        // Adding row 3 brings food to 388 Kč, so that dish costs 189 Kč. Two dishes at 15 Kč
        // packaging give 30, and adding 29 delivery makes 447. That is at least 250, so the order
        // button now opens the dialer for the restaurant.
        row(lv, 3).findViewById(R.id.listek_plus).performClick();
        TextView souhrn = (TextView) listek.findViewById(R.id.listek_souhrn);
        assertEquals("Jídla: 388Kč\nObaly: 30Kč\nDoprava: 29Kč\nCelkem: 447Kč\nMinimální objednávka: 250Kč", souhrn.getText().toString());
        listek.findViewById(R.id.listek_button2).performClick();
        Intent dial = shadowOf(listek).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B420224000105", dial.getDataString());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the delivery list and waits up to 5000 ms for its progress view to become GONE, which
     * marks the first load as finished.
     */
    static Activity_dovezeme open(Intent i) throws Exception {
        final Activity_dovezeme dovezeme = Robolectric.buildActivity(Activity_dovezeme.class, i).setup().get();
        Phone.until(() -> dovezeme.findViewById(R.id.dovezeme_progress).getVisibility() == View.GONE, 5000);
        return dovezeme;
    }

    /**
     * Uses the same extras shape as the start screen: position as strings and pol "0".
     */
    static Intent fromGuide(double lat, double lon) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_dovezeme.class);
        i.putExtra("lat", "" + lat);
        i.putExtra("lon", "" + lon);
        i.putExtra("pol", "0");
        return i;
    }

    @Test
    public void fromTheLauncherTheRestaurantsDeliveringToThePhonesAddressAndItsChange() throws Exception {
        // The fix and the phone address are set before the launcher is built. The marker wait
        // makes sure the main screen has loaded before the delivery tile is clicked.
        Phone.fix(49.195, 16.607);
        Phone.address = "Husova 10, Brno";
        Main_activity main = Robolectric.buildActivity(Main_activity.class).setup().get();
        final com.google.android.gms.maps.GoogleMap map = MainScreensTest.map(main, R.id.main_map);
        Phone.until(() -> map.getMarkers().size() > 0, 10000);
        main.findViewById(R.id.rel_dovezeme).performClick();
        Activity_dovezeme dovezeme = open(shadowOf(main).getNextStartedActivity());

        ListView lv = (ListView) dovezeme.findViewById(R.id.dovezeme_list);
        // Two restaurants deliver to the first address, and the second row hides its divider.
        assertEquals(2, lv.getCount());
        View spilberk = row(lv, 0);
        assertEquals("Restaurace Špilberk", text(spilberk, R.id.row_dovzeme_hName));
        assertEquals("Moravská kuchyně", text(spilberk, R.id.row_dovezeme_druh));
        assertEquals("Minimální objednávka: 250Kč\nOtevřeno do: 22:00", text(spilberk, R.id.row_dovezeme_t1));
        assertEquals("Dovoz: 49Kč\nDoba rozvozu: 50 min", text(spilberk, R.id.row_dovezeme_t2));
        assertEquals("0.0 Km", text(spilberk, R.id.row_dovezeme_dist));
        assertEquals("Rozvoz Rychlík", text(row(lv, 1), R.id.row_dovzeme_hName));
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.row_dovezeme_divider).getVisibility());

        // dovezeme_button4 opens the address dialog. The street and city fields come prefilled
        // from the phone address: the part before the comma goes to the street, the part after it
        // to the city.
        dovezeme.findViewById(R.id.dovezeme_button4).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        AutoCompleteTextView street = (AutoCompleteTextView) dialog.findViewById(R.id.dovezeme_adresa_ulice);
        final AutoCompleteTextView city = (AutoCompleteTextView) dialog.findViewById(R.id.dovezeme_adresa_mesto);
        assertEquals("Husova 10", street.getText().toString());
        assertEquals("Brno", city.getText().toString());
        // Typing a prefix fills that field's autocomplete adapter, and the wait covers the lookup.
        city.setText("Pra");
        Phone.until(() -> city.getAdapter().getCount() > 0, 5000);
        assertEquals("Praha", city.getAdapter().getItem(0));
        street.setText("Mich");
        Phone.until(() -> street.getAdapter().getCount() > 0, 5000);
        assertEquals("Michalská 12", street.getAdapter().getItem(0));
        street.setText("Michalská 12");
        city.setText("Praha");
        // Confirming the new address reloads the list, which grows to three restaurants.
        dialog.findViewById(R.id.dovezeme_adresa_ok).performClick();
        Phone.until(() -> lv.getCount() == 3, 5000);
        assertEquals("U Zlatého kohouta", text(row(lv, 0), R.id.row_dovzeme_hName));

        // The order screen receives the restaurant's minimum, delivery and packaging charges as
        // doubles, along with its phone number. The address arrives joined as street, a space, a
        // comma and the city, and search is the string "null" when no search was made.
        shadowOf(lv).performItemClick(0);
        Intent order = shadowOf(dovezeme).getNextStartedActivity();
        assertEquals(dovezeme_listek.class.getName(), order.getComponent().getClassName());
        assertEquals("u_zlateho_kohouta", order.getStringExtra("db_name"));
        assertEquals(300.0, order.getDoubleExtra("minim", 0), 1e-9);
        assertEquals(49.0, order.getDoubleExtra("dovoz", 0), 1e-9);
        assertEquals(10.0, order.getDoubleExtra("obal", 0), 1e-9);
        assertEquals("+420 224 000 101", order.getStringExtra("tlfon"));
        assertEquals("Michalská 12 ,Praha", order.getStringExtra("adresa"));
        assertEquals("null", order.getStringExtra("search"));
    }

    @Test
    public void searchingByRestaurantOrDishAndBackClosesTheSearchBeforeLeaving() throws Exception {
        Activity_dovezeme dovezeme = open(fromGuide(49.195, 16.607));
        final ListView lv = (ListView) dovezeme.findViewById(R.id.dovezeme_list);
        assertEquals(2, lv.getCount());
        // dovezeme_button2 opens the search by restaurant name.
        dovezeme.findViewById(R.id.dovezeme_button2).performClick();
        EditText search = (EditText) dovezeme.findViewById(R.id.sedit);
        search.setText("rychl");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals("Rozvoz Rychlík", text(row(lv, 0), R.id.row_dovzeme_hName));
        final int asked = StandInServer.requests.get("/client/dovezeme/getDovezeme.php");
        // stale is set if, at any poll, the ListView's count differs from sList's size. The back
        // press must clear and refill the list without the view and the list getting out of step.
        final boolean[] stale = {false};
        dovezeme.onBackPressed();
        Phone.until(() -> {
            stale[0] |= lv.getCount() != dovezeme.sList.size(); // a row on screen that the list no longer holds
            return lv.getCount() == 2 && StandInServer.requests.get("/client/dovezeme/getDovezeme.php") > asked;
        }, 3000);
        assertFalse(stale[0]);
        // An extra second of Phone time shows that back caused exactly one request, with no late
        // second reload.
        Phone.run(1000);
        assertEquals(asked + 1, (int) StandInServer.requests.get("/client/dovezeme/getDovezeme.php")); // back loads once
        assertEquals(View.GONE, dovezeme.findViewById(R.id.swrap).getVisibility());
        assertFalse(dovezeme.isFinishing());

        // dovezeme_button3 opens the dish search. A dish match lists the restaurant serving it,
        // and the search text is carried on to the order screen.
        dovezeme.findViewById(R.id.dovezeme_button3).performClick();
        assertEquals(View.VISIBLE, dovezeme.findViewById(R.id.swrap).getVisibility());
        search.setText("vrabec");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals("Restaurace Špilberk", text(row(lv, 0), R.id.row_dovzeme_hName));
        shadowOf(lv).performItemClick(0);
        assertEquals("vrabec", shadowOf(dovezeme).getNextStartedActivity().getStringExtra("search"));
        // The first back closes the open search, and the second finishes the activity.
        dovezeme.onBackPressed();
        dovezeme.onBackPressed();
        assertTrue(dovezeme.isFinishing());

        dovezeme.findViewById(R.id.dovezeme_button1).performClick();
        assertEquals(Main_activity.class.getName(), shadowOf(dovezeme).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whereNobodyDeliversTheNotFoundViewShows() throws Exception {
        // No restaurant delivers to this position, so the list stays empty and the not-found view
        // shows.
        Activity_dovezeme dovezeme = open(fromGuide(49.8, 18.25));
        assertEquals(0, ((ListView) dovezeme.findViewById(R.id.dovezeme_list)).getCount());
        assertEquals(View.VISIBLE, dovezeme.findViewById(R.id.dovezeme_notfound).getVisibility());
    }

    /**
     * Builds a bare delivery entry: the name goes in as both the first and the last text argument,
     * with a closing time, zeros or empty strings elsewhere, and the extended flag set through
     * setRozsireny.
     */
    static class_dovoz place(String name, String distance, boolean extended) {
        class_dovoz d = new class_dovoz(name, distance, "", 0.0, 0.0, "", "22:00:00", "", "", name, 0.0);
        d.setRozsireny(extended);
        return d;
    }

    @Test
    public void nearOnesComeFirstThenTheExtendedOnesBehindOneDivider() throws Exception {
        // Starts from the empty list at that position and fills sList directly, without the
        // server.
        Activity_dovezeme dovezeme = open(fromGuide(49.8, 18.25));
        dovezeme.sList.add(place("daleko", "10", true));
        dovezeme.sList.add(place("blizko", "9", false));
        dovezeme.sList.add(place("hned", "0.5", false));
        dovezeme.sList.add(place("dale", "12", true));
        // Sorting puts the non-extended entries first by distance and then the extended ones by
        // distance: 0.5 and 9 as near entries, then 10 and 12 as extended.
        java.util.Collections.sort(dovezeme.sList);
        assertEquals("hned blizko daleko dale", dovezeme.sList.get(0).gethName() + " " + dovezeme.sList.get(1).gethName()
                + " " + dovezeme.sList.get(2).gethName() + " " + dovezeme.sList.get(3).gethName());
        ListView lv = (ListView) dovezeme.findViewById(R.id.dovezeme_list);
        int[] divider = new int[4];
        // Calling getView with a null convertView inflates a fresh row for each position. Only row
        // 1, the last near entry before the first extended one, shows the divider.
        for (int k = 0; k < 4; k++) divider[k] = dovezeme.adapter.getView(k, null, lv).findViewById(R.id.row_dovezeme_divider).getVisibility();
        assertEquals(View.GONE, divider[0]);
        assertEquals(View.VISIBLE, divider[1]);
        assertEquals(View.GONE, divider[2]);
        assertEquals(View.GONE, divider[3]);
    }
}
