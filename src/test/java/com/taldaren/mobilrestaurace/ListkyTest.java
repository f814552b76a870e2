package com.taldaren.mobilrestaurace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListkyTest {

    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void dishDetailShowsTheDishAndLeadsToItsRestaurant() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_detail_jidla.class);
        i.putExtra("db_name", "u_zlateho_kohouta");
        i.putExtra("name", "Svíčková na smetaně");
        i.putExtra("cena", 189.9);
        i.putExtra("description", "s houskovým knedlíkem");
        i.putExtra("img_url", "listek@103");
        final Activity_detail_jidla detail = Robolectric.buildActivity(Activity_detail_jidla.class, i).setup().get();
        Phone.until(() -> ((ImageView) detail.findViewById(R.id.jidlo_img)).getDrawable() != null, 5000);

        assertEquals("Svíčková na smetaně", ((TextView) detail.findViewById(R.id.jidlo_name)).getText().toString());
        assertEquals("189Kč", ((TextView) detail.findViewById(R.id.jidlo_cena)).getText().toString());
        assertEquals("s houskovým knedlíkem", ((TextView) detail.findViewById(R.id.jidlo_description)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.jidlo_img)).getDrawable());

        detail.findViewById(R.id.jidlo_button2).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Activity_restaurace.class.getName(), next.getComponent().getClassName());
        assertEquals("u_zlateho_kohouta", next.getStringExtra("db_name"));
    }
}
