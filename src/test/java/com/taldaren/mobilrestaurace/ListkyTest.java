/*
 * Runs the menu list screen Listky and the dish detail under Robolectric against the data
 * StandInServer serves. Phone.start prepares each test. The static helpers open Listky with a
 * "pol" mode and an optional "prefer" name, then read its two-level list: each outer group is a
 * restaurant, and each child is a nested ExpandableListView whose one group is a category and
 * whose children are dishes. scrollToEnd asks for the next page by building the last restaurant
 * row. The tests check paging, the name and dish searches, the back key, the intents that lead on,
 * the lunch labels and the preferred restaurant's place.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.listky.class_hospoda;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ListkyTest {

    /**
     * Every test starts from Phone.start; the one test that edits StandInServer.data restores it
     * in a finally block, and request counts are compared with a value read first rather than with
     * fixed numbers.
     */
    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void dishDetailShowsTheDishAndLeadsToItsRestaurant() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_detail_jidla.class);
        i.putExtra("db_name", "u_zlateho_kohouta");
        i.putExtra("name", "Svíčková na smetaně");
        // The price is passed as a double; 189.9 shows as "189Kč", so the screen drops the
        // fraction rather than rounding it up.
        i.putExtra("cena", 189.9);
        i.putExtra("description", "s houskovým knedlíkem");
        i.putExtra("img_url", "listek@103");
        final Activity_detail_jidla detail = Robolectric.buildActivity(Activity_detail_jidla.class, i).setup().get();
        // The image is loaded from "img_url" after set-up, so the test waits for a drawable before
        // any assertion.
        Phone.until(() -> ((ImageView) detail.findViewById(R.id.jidlo_img)).getDrawable() != null, 5000);

        assertEquals("Svíčková na smetaně", ((TextView) detail.findViewById(R.id.jidlo_name)).getText().toString());
        assertEquals("189Kč", ((TextView) detail.findViewById(R.id.jidlo_cena)).getText().toString());
        assertEquals("s houskovým knedlíkem", ((TextView) detail.findViewById(R.id.jidlo_description)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.jidlo_img)).getDrawable());

        // The second button leads to the dish's restaurant, carrying the same "db_name" the detail
        // was opened with.
        detail.findViewById(R.id.jidlo_button2).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Activity_restaurace.class.getName(), next.getComponent().getClassName());
        assertEquals("u_zlateho_kohouta", next.getStringExtra("db_name"));
    }

    /**
     * Builds the intent with SlevyTest.fromStartScreen and adds "pol": "0" lists menus, and "1"
     * lists lunch menus under their own title. It returns once the first restaurants are listed.
     * "prefer" is only put when given, so a null leaves the extra absent.
     */
    static Listky open(String pol, String prefer) throws Exception {
        Intent i = SlevyTest.fromStartScreen(Listky.class);
        i.putExtra("pol", pol);
        if (prefer != null) i.putExtra("prefer", prefer);
        final Listky listky = Robolectric.buildActivity(Listky.class, i).setup().get();
        Phone.until(() -> groups(listky) > 0, 5000);
        return listky;
    }

    /**
     * The outer list has one group per restaurant, and each group's children are that restaurant's
     * categories.
     */
    static ExpandableListView list(Listky listky) {
        return (ExpandableListView) listky.findViewById(R.id.listky_expandable);
    }

    static int groups(Listky listky) {
        return list(listky).getExpandableListAdapter().getGroupCount();
    }

    /**
     * Groups are class_hospoda objects, and g counts from 0 in the order shown.
     */
    static String restaurant(Listky listky, int g) {
        return ((class_hospoda) list(listky).getExpandableListAdapter().getGroup(g)).getName();
    }

    /** The category row of a restaurant as the list shows it: a list of its own. */
    static ExpandableListView category(Listky listky, int g, int c) {
        ExpandableListView exp = list(listky);
        // With null as the view to reuse, the adapter builds a row of its own. That row is a list
        // whose group 0 is the category and whose children are class_listek dishes.
        return (ExpandableListView) exp.getExpandableListAdapter().getChildView(g, c, false, null, exp);
    }

    static String header(ExpandableListView category) {
        // The celk_cena text of the category row is the category's title, as "Hlavní jídla".
        View v = category.getExpandableListAdapter().getGroupView(0, false, null, category);
        return ((TextView) v.findViewById(R.id.celk_cena)).getText().toString();
    }

    /** The list's progress bar is hidden: no page is on its way. */
    static boolean loaded(Listky listky) {
        return listky.findViewById(R.id.listy_progress).getVisibility() == View.GONE;
    }

    /** Scrolls to the last restaurant, which asks for the next page, and waits for that many restaurants. */
    static void scrollToEnd(final Listky listky, final int restaurants) throws InterruptedException {
        ExpandableListView exp = list(listky);
        ExpandableListAdapter a = exp.getExpandableListAdapter();
        // Only the adapter's row building is called, with isExpanded true and no view to reuse; no
        // real scrolling takes place.
        a.getGroupView(a.getGroupCount() - 1, true, null, exp);
        // The progress check matters when the count already matches. Once the list holds 12, a
        // wait on the count alone would return before the requested page has ended.
        Phone.until(() -> loaded(listky) && groups(listky) == restaurants, 5000);
        assertEquals(restaurants, groups(listky));
    }

    @Test
    public void menusListNearestRestaurantsWithTheirCategoriesAndPageToTheEnd() throws Exception {
        // In menu mode the first page holds five restaurants, and the first of them opens
        // expanded.
        Listky listky = open("0", null);
        assertEquals(5, groups(listky));
        assertEquals("U Zlatého kohouta", restaurant(listky, 0));
        assertTrue(list(listky).isGroupExpanded(0));
        assertEquals(2, list(listky).getExpandableListAdapter().getChildrenCount(0));

        // Child 1 of the first restaurant is its second category; in the menu list, categories
        // start collapsed even though their restaurant is open.
        ExpandableListView hlavni = category(listky, 0, 1);
        assertEquals("Hlavní jídla", header(hlavni));
        assertFalse(hlavni.isGroupExpanded(0));
        hlavni.expandGroup(0);
        View svickova = hlavni.getExpandableListAdapter().getChildView(0, 0, false, null, hlavni);
        assertEquals("Svíčková na smetaně", ((TextView) svickova.findViewById(R.id.listek_name)).getText().toString());
        // The dish row shows the same cut-off price as the detail does for 189.9.
        assertEquals("189Kč", ((TextView) svickova.findViewById(R.id.listek_cena)).getText().toString());

        // Pages add up as 5, then 10, then 12, because the last page brings only two restaurants.
        // The two calls after that keep 12, so a finished list neither grows nor repeats rows.
        scrollToEnd(listky, 10);
        scrollToEnd(listky, 12);
        assertEquals("Cukrárna Marcipán", restaurant(listky, 11));
        scrollToEnd(listky, 12); // the server has no more: "null" ends the paging
        scrollToEnd(listky, 12);
    }

    @Test
    public void searchesByRestaurantAndByDishAndBackClosesThem() throws Exception {
        final Listky listky = open("0", null);
        // The second button opens the name search field; typing alone starts the search, with no
        // button or Done.
        listky.findViewById(R.id.listky_button2).performClick();
        EditText name = (EditText) listky.findViewById(R.id.listky_search);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("tří lip");
        Phone.until(() -> loaded(listky) && groups(listky) == 1, 5000);
        assertEquals(1, groups(listky));
        assertEquals("Pivnice U Tří lip", restaurant(listky, 0));
        // Requests to getWithPrefer.php are counted from here on, since the earlier loads have
        // already raised the count.
        final int asked = StandInServer.requests.get("/client/Listky/getWithPrefer.php");
        listky.onBackPressed(); // searches at once, and again when the emptied text has rested
        // Waiting for two more requests as well as five restaurants makes sure the later search on
        // the emptied text has come back before the checks.
        Phone.until(() -> StandInServer.requests.get("/client/Listky/getWithPrefer.php") >= asked + 2 && loaded(listky) && groups(listky) == 5, 5000);
        assertEquals(View.GONE, name.getVisibility());
        // The first back closes the search instead of leaving the screen.
        assertFalse(listky.isFinishing());
        assertEquals(5, groups(listky));

        // The third button opens the dish search field.
        listky.findViewById(R.id.listky_button3).performClick();
        Phone.run(100);
        EditText dish = (EditText) listky.findViewById(R.id.listky_j_search);
        dish.setText("Řecký");
        // The keyboard's Done action runs the dish search.
        dish.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.until(() -> loaded(listky) && groups(listky) == 1, 5000);
        assertEquals(1, groups(listky));
        // Only Bistro Na Rohu has a dish matching "Řecký", and just one of its categories stays,
        // holding a single matching dish.
        assertEquals("Bistro Na Rohu", restaurant(listky, 0));
        assertEquals(1, list(listky).getExpandableListAdapter().getChildrenCount(0)); // "Burgery" had no match
        ExpandableListView salaty = category(listky, 0, 0);
        // A category kept by a dish search shows expanded.
        assertTrue(salaty.isGroupExpanded(0));
        assertEquals(1, salaty.getExpandableListAdapter().getChildrenCount(0));

        dish.setText("burger");
        // The sButton runs the same search as Done. The wait watches the category header, because
        // the restaurant count is 1 both before and after.
        listky.findViewById(R.id.sButton).performClick();
        Phone.until(() -> loaded(listky) && "Burgery".equals(header(category(listky, 0, 0))), 5000);
        assertEquals(1, list(listky).getExpandableListAdapter().getChildrenCount(0)); // the empty first category went too
        assertEquals("Burgery", header(category(listky, 0, 0)));

        // An empty dish search brings back the full list and hides the field.
        dish.setText("");
        dish.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.until(() -> loaded(listky) && groups(listky) == 5, 5000);
        assertEquals(View.GONE, dish.getVisibility());
        assertEquals(5, groups(listky));
        // With no search open, back leaves the screen.
        listky.onBackPressed();
        assertTrue(listky.isFinishing());
    }

    @Test
    public void searchesKeepEveryLetterAndTwoWordsStartAfreshAndBackShowsEachRestaurantOnce() throws Exception {
        // A deep copy is kept so that the finally block can put the unrenamed restaurants back for
        // later tests.
        JsonObject saved = StandInServer.data.deepCopy();
        try {
            // Restaurant 1 of the data gets a name containing "ň", which the name search must find
            // later.
            StandInServer.data.getAsJsonArray("restaurants").get(1).getAsJsonObject().addProperty("name", "Kuchyňka Na Rohu");
            final Listky listky = open("0", null);
            scrollToEnd(listky, 10);
            listky.findViewById(R.id.listky_button3).performClick();
            EditText dish = (EditText) listky.findViewById(R.id.listky_j_search);
            // Capitals with accents still find U Zlatého kohouta, the only restaurant whose dish
            // matches.
            dish.setText("ŘÍZEK");
            dish.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done: a new list, not the ten shown
            Phone.until(() -> loaded(listky) && groups(listky) == 1, 5000);
            assertEquals(1, groups(listky));
            assertEquals("U Zlatého kohouta", restaurant(listky, 0));

            dish.setText("pečená kachna");
            listky.findViewById(R.id.sButton).performClick();
            // The wait also checks the first dish, because the restaurant count is 1 for the
            // previous result too.
            Phone.until(() -> loaded(listky) && groups(listky) == 1 && "Pečená kachna".equals(firstDish(listky)), 5000);
            assertEquals("Pečená kachna", firstDish(listky));

            // Back from the dish search reloads the nearest restaurants.
            listky.onBackPressed();
            Phone.until(() -> loaded(listky) && groups(listky) == 5, 5000);
            assertEquals(5, groups(listky)); // each restaurant once

            listky.findViewById(R.id.listky_button2).performClick();
            ((EditText) listky.findViewById(R.id.listky_search)).setText("kuchyňka");
            // The accented "kuchyňka" finds the renamed restaurant.
            Phone.until(() -> loaded(listky) && groups(listky) == 1, 5000);
            assertEquals("Kuchyňka Na Rohu", restaurant(listky, 0));
        } finally {
            // Restores the data even when an assertion above fails.
            StandInServer.data = saved;
        }
    }

    /**
     * Returns the name of the first dish in the first category of the first restaurant.
     */
    static String firstDish(Listky listky) {
        ExpandableListView category = category(listky, 0, 0);
        return ((class_listek) category.getExpandableListAdapter().getChild(0, 0)).getName();
    }

    @Test
    public void restaurantsAndDishesOpenTheirDetailsAndTheButtonsLeadOn() throws Exception {
        Listky listky = open("0", null);
        ExpandableListView exp = list(listky);
        // A long click on the restaurant row, given the row's packed group position, opens that
        // restaurant's detail.
        exp.getOnItemLongClickListener().onItemLongClick(exp, null, 0, ExpandableListView.getPackedPositionForGroup(0));
        assertEquals("u_zlateho_kohouta", shadowOf(listky).getNextStartedActivity().getStringExtra("db_name"));
        // The row of restaurant 1 also has a detail button of its own.
        exp.getExpandableListAdapter().getGroupView(1, true, null, exp).findViewById(R.id.row_nadpis_red_detail).performClick();
        assertEquals("pizzerie_bella_vista", shadowOf(listky).getNextStartedActivity().getStringExtra("db_name"));

        ExpandableListView hlavni = category(listky, 0, 1);
        hlavni.expandGroup(0);
        // In the expanded category, flat position 0 is the category row and position 1 is its
        // first dish.
        hlavni.performItemClick(null, 1, 0);
        Intent dish = shadowOf(listky).getNextStartedActivity();
        assertEquals(Activity_detail_jidla.class.getName(), dish.getComponent().getClassName());
        assertEquals("Svíčková na smetaně", dish.getStringExtra("name"));
        // The dish intent carries the price as a double and the image key as text.
        assertEquals(189.0, dish.getDoubleExtra("cena", 0), 1e-9);
        assertEquals("listek@103", dish.getStringExtra("img_url"));

        // The fourth button opens the map with the position as text, and the first goes home with
        // FLAG_ACTIVITY_CLEAR_TOP.
        listky.findViewById(R.id.listky_button4).performClick();
        Intent map = shadowOf(listky).getNextStartedActivity();
        assertEquals(activity_mapy.class.getName(), map.getComponent().getClassName());
        assertEquals("" + Phone.PRAGUE_LAT, map.getStringExtra("lat"));
        listky.findViewById(R.id.listky_button1).performClick();
        Intent home = shadowOf(listky).getNextStartedActivity();
        assertEquals(Main_activity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lunchMenusOpenTodayAndGreyWhatAClosedRestaurantDoesNotServe() throws Exception {
        // Lunch mode lists four restaurants under its own title.
        Listky listky = open("1", null);
        assertEquals("Mobil POLEDNÍ MENU.cz", ((TextView) listky.findViewById(R.id.listky_nadpisek)).getText().toString());
        assertEquals(4, groups(listky));
        assertEquals("Vinárna U Sklípku", restaurant(listky, 1));

        ExpandableListView closedToday = category(listky, 1, 0);
        CheckedTextView label = (CheckedTextView) closedToday.getExpandableListAdapter().getGroupView(0, false, null, closedToday).findViewById(R.id.celk_cena);
        // Each lunch category label names its day. For a restaurant closed at the moment, the
        // label also ends with a note and turns grey #AAAAAA.
        assertTrue(label.getText().toString().startsWith("Dnes - "));
        assertTrue(label.getText().toString().endsWith(" - právě se nepodává"));
        assertEquals(Color.parseColor("#AAAAAA"), label.getCurrentTextColor());
        Spanned first = (Spanned) label.getText();
        // The label's first RelativeSizeSpan starts at offset 6 here and at offset 5 in the
        // tomorrow label below.
        assertEquals(6, first.getSpanStart(first.getSpans(0, first.length(), RelativeSizeSpan.class)[0]));
        // Today's category opens expanded even when nothing is being served now, while tomorrow's
        // stays collapsed.
        assertTrue(closedToday.isGroupExpanded(0));

        ExpandableListView tomorrow = category(listky, 0, 1);
        Spanned second = (Spanned) ((TextView) tomorrow.getExpandableListAdapter().getGroupView(0, false, null, tomorrow).findViewById(R.id.celk_cena)).getText();
        assertTrue(second.toString().startsWith("Zítra - "));
        assertFalse(second.toString().contains("nepodává"));
        assertEquals(5, second.getSpanStart(second.getSpans(0, second.length(), RelativeSizeSpan.class)[0]));
        assertFalse(tomorrow.isGroupExpanded(0));
        assertEquals(1, list(listky).getExpandableListAdapter().getChildrenCount(3)); // Špilberk has nothing tomorrow

        ExpandableListView today = category(listky, 0, 0);
        // Position 1 is the first dish of today's category, and its intent carries the lunch image
        // key.
        today.performItemClick(null, 1, 0);
        assertEquals("poledni@151", shadowOf(listky).getNextStartedActivity().getStringExtra("img_url"));
    }

    @Test
    public void fromARestaurantsDetailThatRestaurantComesFirst() throws Exception {
        // "prefer" is the restaurant's name in lower case without accents. That restaurant comes
        // first, followed by the nearest one.
        Listky listky = open("0", "pivnice u tri lip");
        assertEquals("Pivnice U Tří lip", restaurant(listky, 0));
        assertEquals("U Zlatého kohouta", restaurant(listky, 1));
    }
}
