/*
 * Fills the dish screen from the Intent extras the caller sets: name, price, description, picture
 * name and db_name. Picasso loads the picture from getBaseUrl() plus images/ and the img_url
 * extra. The two overrides give BaseActivity its service name and layout. The first button
 * finishes, and the second starts Activity_restaurace with only the dish's db_name, so that screen
 * reads its restaurant from that extra alone.
 */
package com.taldaren.mobilrestaurace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldaren.mobilrestaurace.utils.BaseActivity;

/**
 * Detail of one dish from a menu: its name, price, description and picture, with the way to its
 * restaurant.
 */
public class Activity_detail_jidla extends BaseActivity {

    @Override
    protected String getServiceName() {
        return "detail_jidla";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_detail_jidla;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so that the restaurant button's listener can still read db_name from this Intent
        // when it is clicked, long after onCreate has returned.
        final Intent i = getIntent();

        ((TextView) findViewById(R.id.jidlo_name)).setText(i.getStringExtra("name"));
        // Whole crowns, as the menu shows them: 129.9 gives "129Kč".
        ((TextView) findViewById(R.id.jidlo_cena)).setText((int) i.getDoubleExtra("cena", 0) + "Kč");
        ((TextView) findViewById(R.id.jidlo_description)).setText(i.getStringExtra("description"));
        // img_url is "listek@<id>" or "poledni@<id>".
        Picasso.with(this).load(getBaseUrl() + "images/" + i.getStringExtra("img_url") + ".jpg")
                .into((ImageView) findViewById(R.id.jidlo_img));

        Button back = (Button) findViewById(R.id.jidlo_button1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The restaurant button passes db_name through unchanged; a dish opened without that extra
        // sends null to Activity_restaurace.
        Button restaurant = (Button) findViewById(R.id.jidlo_button2);
        restaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rest = new Intent(Activity_detail_jidla.this, Activity_restaurace.class);
                rest.putExtra("db_name", i.getStringExtra("db_name"));
                startActivity(rest);
            }
        });
    }
}
