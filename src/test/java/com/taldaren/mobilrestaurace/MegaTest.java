/*
 * Robolectric tests of the Activity_mega screen, run against StandInServer, whose request counts
 * and last query parameters per path show what the screen asked for. open() builds the screen with
 * a position from MapsTest.withPosition and waits for its first rows. list() and names() read the
 * rendered rows through DovezemeTest.row and SlevyTest.text. The first test depends on the order
 * of its steps: rendering the last row is what makes the screen request the next page, and the
 * saved "mega_dialog_open" preference decides whether a second open shows the intro again.
 */
package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.dovezeme.DovezemeTest;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.utils.methods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MegaTest {

    /**
     * Runs before each test, so every test starts with the server up, location permission granted,
     * both providers on, no GPS fix and no geocoder address.
     */
    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /**
     * setup() takes the activity through create, start and resume. Phone.until then waits until
     * the adapter has a row, allowing up to twice the given 5000 ms of real time.
     */
    static Activity_mega open() throws Exception {
        final Activity_mega mega = Robolectric.buildActivity(Activity_mega.class, MapsTest.withPosition(Activity_mega.class)).setup().get();
        Phone.until(() -> list(mega).getCount() > 0, 5000);
        return mega;
    }

    static ListView list(Activity_mega mega) {
        return (ListView) mega.findViewById(R.id.mega_list);
    }

    /**
     * Fetching every row, the last one included, renders it, and the first test uses that to make
     * the screen ask for another page.
     */
    static List<String> names(ListView lv) {
        List<String> n = new ArrayList<String>();
        for (int k = 0; k < lv.getAdapter().getCount(); k++) n.add(SlevyTest.text(DovezemeTest.row(lv, k), R.id.mega_name));
        return n;
    }

    @Test
    public void firstStartExplainsMegaOnceAndListsTheDishesPageByPage() throws Exception {
        Activity_mega mega = open();
        // The intro dialog appears on the first open because the test never set the
        // "mega_dialog_open" preference.
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertTrue(((TextView) intro.findViewById(R.id.dialog_text_content)).getText().toString().contains("MEGA zvětšená"));
        intro.findViewById(R.id.dialog_text_nomore).performClick();
        assertFalse(intro.isShowing());
        // The "nomore" button stores "1" under this key, and that stored value is what stops the
        // intro on the next open.
        assertEquals("1", methods.getPrefsString("mega_dialog_open", mega));

        final ListView lv = list(mega);
        View first = DovezemeTest.row(lv, 0);
        assertEquals("MEGA řízek", SlevyTest.text(first, R.id.mega_name));
        assertEquals("289Kč", SlevyTest.text(first, R.id.mega_cena));
        assertEquals("U Zlatého kohouta - 0.2Km", SlevyTest.text(first, R.id.mega_hName));
        // The row's picture loads in the background, so the test waits for a drawable before
        // asserting it.
        Phone.until(() -> ((ImageView) DovezemeTest.row(lv, 0).findViewById(R.id.mega_image1)).getDrawable() != null, 5000);
        assertNotNull(((ImageView) DovezemeTest.row(lv, 0).findViewById(R.id.mega_image1)).getDrawable());

        Phone.until(() -> lv.getCount() == 6, 5000); // the last row asked for the next page
        assertEquals("MEGA topinka", names(lv).get(5)); // the new last row asks for more
        Phone.until(() -> "6".equals(StandInServer.lastRequest.get("/client/mega/getMega.php").get("loaded")), 5000);
        assertEquals("6", StandInServer.lastRequest.get("/client/mega/getMega.php").get("loaded")); // after the six, LAST
        // Takes the request count for the page path, renders every row again, and lets all
        // background tasks and their UI follow-ups run, so any further page request would have
        // raised the count.
        int asked = StandInServer.requests.get("/client/mega/getMega.php");
        names(lv);
        Phone.tasksDone();
        assertEquals(asked, (int) StandInServer.requests.get("/client/mega/getMega.php")); // LAST ended the paging
        // button3 switches the search to dishes; the query "mega" must reach the server as q_jidlo
        // and give five rows before the last row pages to six.
        mega.findViewById(R.id.mega_button3).performClick();
        ((EditText) mega.findViewById(R.id.sedit)).setText("mega"); // a new search pages again
        Phone.until(() -> "mega".equals(StandInServer.lastRequest.get("/client/mega/getMega.php").get("q_jidlo")) && lv.getCount() == 5, 5000);
        names(lv); // the last row asks for the next page
        Phone.until(() -> lv.getCount() == 6, 5000);
        assertEquals(6, lv.getCount());

        Dialog before = ShadowDialog.getLatestDialog();
        // Opening again with the preference already set must leave the latest dialog as the same
        // object.
        open();
        assertTrue(ShadowDialog.getLatestDialog() == before); // no second explanation
    }

    @Test
    public void searchesByRestaurantAndDishAndTheRowsLeadOn() throws Exception {
        // Setting the preference before opening suppresses the intro, which the assertNull on the
        // next lines checks.
        methods.putPrefsString("mega_dialog_open", "1", org.robolectric.RuntimeEnvironment.getApplication());
        Activity_mega mega = open();
        assertNull(ShadowDialog.getLatestDialog());
        final ListView lv = list(mega);
        // With button2 selected, the text "lip" narrows the list to the single row named MEGA
        // koleno.
        mega.findViewById(R.id.mega_button2).performClick();
        EditText search = (EditText) mega.findViewById(R.id.sedit);
        search.setText("lip");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals(List.of("MEGA koleno"), names(lv));
        // The count is taken first, so the wait below can tell that switching to a dish search
        // sent a new request.
        final int asked = StandInServer.requests.get("/client/mega/getMega.php");
        mega.findViewById(R.id.mega_button3).performClick(); // empties the box for a dish: the row stays
        Phone.until(() -> StandInServer.requests.get("/client/mega/getMega.php") > asked && lv.getCount() >= 5, 3000);
        assertEquals(View.VISIBLE, mega.findViewById(R.id.swrap).getVisibility());
        search.setText("burger");
        Phone.until(() -> lv.getCount() == 1, 3000);
        assertEquals(List.of("MEGA burger"), names(lv));
        search.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done

        // A row's description starts hidden, and clicking the list item shows it.
        View row = DovezemeTest.row(lv, 0);
        assertEquals(View.GONE, row.findViewById(R.id.mega_description).getVisibility());
        shadowOf(lv).performItemClick(0);
        assertEquals(View.VISIBLE, DovezemeTest.row(lv, 0).findViewById(R.id.mega_description).getVisibility());
        // Clicking the name part of the row starts an activity with the row's db_name as an extra.
        DovezemeTest.row(lv, 0).findViewById(R.id.mega_row_name_wrap).performClick();
        assertEquals("bistro_na_rohu", shadowOf(mega).getNextStartedActivity().getStringExtra("db_name"));
        // Emptying the search text brings back the full list and hides the search box wrapper.
        search.setText("");
        Phone.until(() -> lv.getCount() >= 5, 3000);
        assertEquals(View.GONE, mega.findViewById(R.id.swrap).getVisibility());

        // button4 starts a map with service "mega" and a longitude equal to Phone.PRAGUE_LON;
        // button1 starts Main_activity.
        mega.findViewById(R.id.mega_button4).performClick();
        Intent map = shadowOf(mega).getNextStartedActivity();
        assertEquals("mega", map.getStringExtra("service"));
        assertEquals(Phone.PRAGUE_LON, map.getDoubleExtra("lon", 0), 1e-9);
        mega.findViewById(R.id.mega_button1).performClick();
        assertEquals(Main_activity.class.getName(), shadowOf(mega).getNextStartedActivity().getComponent().getClassName());
    }
}
