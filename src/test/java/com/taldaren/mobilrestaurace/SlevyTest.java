package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.slevy.Detail_slevy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlevyTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    static Intent fromStartScreen(Class<?> service) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), service);
        i.putExtra("lat", "" + Phone.PRAGUE_LAT);
        i.putExtra("lon", "" + Phone.PRAGUE_LON);
        i.putExtra("pol", "0");
        return i;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void beerForFifteenListsOffersAndOpensTheBeerDetail() throws Exception {
        Activity_pivo pivo = Robolectric.buildActivity(Activity_pivo.class, fromStartScreen(Activity_pivo.class)).setup().get();
        final ListView lv = (ListView) pivo.findViewById(R.id.slevy_list);
        Phone.until(() -> lv.getCount() == 4, 5000);

        View first = com.taldaren.mobilrestaurace.dovezeme.DovezemeTest.row(lv, 0);
        assertEquals("Světlý ležák 0,5 l", text(first, R.id.slevy_name));
        assertEquals("15Kč", text(first, R.id.slevy_cena1));
        assertEquals("45.0Kč", text(first, R.id.slevy_cena2));
        assertEquals("U Zlatého kohouta - 0.2Km", text(first, R.id.slevy_hName));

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
        Phone.until(() -> gmap.getMarkers().size() == 7, 5000);

        List<Marker> markers = gmap.getMarkers();
        assertEquals(7, markers.size());
        Marker spilberk = null;
        for (Marker m : markers) if (m.getTitle().equals("Restaurace Špilberk")) spilberk = m;
        assertEquals(49.194, spilberk.getPosition().latitude, 1e-9);
        assertEquals(16.603, spilberk.getPosition().longitude, 1e-9);
        gmap.clickInfoWindow(spilberk);
        Intent rest = shadowOf(map).getNextStartedActivity();
        assertEquals(Activity_restaurace.class.getName(), rest.getComponent().getClassName());
        assertEquals("restaurace_spilberk", rest.getStringExtra("db_name"));
    }
}
