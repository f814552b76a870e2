package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.dovezeme.dovezeme_listek;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DovezemeTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /** The row of the list at a position, laid out as the user sees it. */
    static View row(ListView lv, int position) {
        shadowOf(lv).populateItems();
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    @Test
    public void orderingCountsDishesPackagingAndDeliveryAndKeepsTheMinimum() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), dovezeme_listek.class);
        i.putExtra("db_name", "pizzerie_bella_vista");
        i.putExtra("cena_km", (Double) 0.0);
        i.putExtra("dovoz", (Double) 29.0);
        i.putExtra("max", (Double) 0.0);
        i.putExtra("navic", (Double) 0.0);
        i.putExtra("minim", (Double) 250.0);
        i.putExtra("obal", (Double) 15.0);
        i.putExtra("lat", "50.0835");
        i.putExtra("lon", "14.4205");
        i.putExtra("tlfon", "+420 224 000 105");
        i.putExtra("search", "null");
        i.putExtra("adresa", "Palackého 5, Praha");
        i.putExtra("manual_address", true);
        dovezeme_listek listek = Robolectric.buildActivity(dovezeme_listek.class, i).setup().get();
        final ListView lv = (ListView) listek.findViewById(R.id.listek_list);
        Phone.until(() -> lv.getCount() > 0, 5000);
        assertEquals(6, lv.getCount()); // Pizza, three pizzas, Těstoviny, one pasta

        assertEquals("Margherita", ((TextView) row(lv, 1).findViewById(R.id.listek_name)).getText().toString());
        row(lv, 1).findViewById(R.id.listek_plus).performClick();
        row(lv, 2).findViewById(R.id.listek_plus).performClick();
        row(lv, 1).findViewById(R.id.listek_minus).performClick();
        row(lv, 1).findViewById(R.id.listek_minus).performClick(); // never below 0
        assertEquals("0", ((TextView) row(lv, 1).findViewById(R.id.listek_ks)).getText().toString());
        listek.findViewById(R.id.listek_button2).performClick();
        assertNull(shadowOf(listek).getNextStartedActivity()); // 199 Kč is under the minimum
        assertEquals("Minimální objednávka je 250Kč", ShadowToast.getTextOfLatestToast());

        row(lv, 3).findViewById(R.id.listek_plus).performClick();
        TextView souhrn = (TextView) listek.findViewById(R.id.listek_souhrn);
        assertEquals("Jídla: 388Kč\nObaly: 30Kč\nDoprava: 29Kč\nCelkem: 447Kč\nMinimální objednávka: 250Kč", souhrn.getText().toString());
        listek.findViewById(R.id.listek_button2).performClick();
        Intent dial = shadowOf(listek).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B420224000105", dial.getDataString());
    }
}
