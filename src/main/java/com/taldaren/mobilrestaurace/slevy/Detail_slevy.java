/*
 * Shows one offer built from intent extras, with a map, quantity controls, and the order and
 * redeem periods. The "from" extra decides the layout, the service name, the marker icon, the
 * image path and what Codes receives, so it must be present. The map gets one marker for the place
 * and one for the device position, then zooms to fit both once it has loaded. The order button
 * passes the chosen quantity to Codes, and the place button replaces this screen with
 * Activity_restaurace.
 */
package com.taldaren.mobilrestaurace.slevy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.WorkaroundMapFragment;
import com.taldaren.mobilrestaurace.utils.methods;
import com.squareup.picasso.Picasso;

public class Detail_slevy extends BaseActivity {
 /**
  * Ordered quantity, which the minus button keeps at 1 or more.
  */
 int num = 1;
 String from = ""; 
 Class_sleva sleva;
/**
 * Month names indexed 0 to 11. parseDate picks one using the month number minus 1.
 */
String months[]={"Ledna","Února","Března","Dubna","Května","Června","Července","Srpna","Září","Října","Listopadu","Prosince"};

 /**
  * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
  * bitmap of its intrinsic size.
  */
 public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable) drawable).getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }

	    return bitmap;
	}

@Override
protected String getServiceName() {
	return (getIntent().getStringExtra("from").equals("pivo"))?"pivo_detail":"slevy_detail";
}

@Override
protected int getLayoutResourceId() {
	return (getIntent().getStringExtra("from").equals("pivo"))? R.layout.pivo_detail : R.layout.slevy_detail ;
}

GoogleMap map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	if(getIntent().getStringExtra("from").equals("pivo"))
	{
		
	}
	Intent i = getIntent();
	
	// Class_sleva is filled from the extras the caller supplied. Missing numbers default to 0, and
	// missing strings arrive as null.
	sleva = new Class_sleva(i.getIntExtra("id", 0),i.getDoubleExtra("cena1", 0),i.getIntExtra("procent", 0),i.getDoubleExtra("cena2", 0),
			i.getStringExtra("name"),i.getStringExtra("hName"),i.getStringExtra("db_name"),i.getStringExtra("distance"),
			i.getStringExtra("popis"),i.getStringExtra("podminky"),i.getStringExtra("d1"),i.getStringExtra("d2"),
			i.getStringExtra("d3"),i.getStringExtra("d4"));
	
	sleva.setTel(i.getStringExtra("tel"));
	sleva.address = i.getStringExtra("address");
	sleva.web = i.getStringExtra("web");
	
	from = i.getStringExtra("from");
	
	String IMAGES = getResources().getString(R.string.SERVER_URL) + "images/";
	
	
 	TextView hName = (TextView)findViewById(R.id.det_hname);
	TextView detail = (TextView)findViewById(R.id.det_detail);
	TextView podminky = (TextView)findViewById(R.id.det_podminky);
	TextView objednat = (TextView)findViewById(R.id.det_objednat);
	TextView uplatnit = (TextView)findViewById(R.id.det_uplatnit);
	final TextView count = (TextView)findViewById(R.id.slevy_count);
 	ImageView im = (ImageView)findViewById(R.id.det_img);
 	TextView t1 = (TextView)findViewById(R.id.sleva_t1);
 	TextView t2 = (TextView)findViewById(R.id.sleva_t2);
 	Button rest = (Button)findViewById(R.id.det_restaurace);
 	rest.setText(sleva.gethName());
 	

	
	final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView1);
    map = ((WorkaroundMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.sleva_map)).getMap();
    
  
	((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.sleva_map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
	    @Override
	    public void onTouch() {
	        // Stops the ScrollView from taking touch moves, so the map can be dragged inside it.
	        scroll.requestDisallowInterceptTouchEvent(true);
	    }
	});
	

	
    
    final LatLng restPoint = new LatLng(getIntent().getDoubleExtra("lon", 0), getIntent().getDoubleExtra("lat", 0));
    final LatLng mp = new LatLng(getIntent().getDoubleExtra("mlat", 0), getIntent().getDoubleExtra("mlon", 0));
    if (map != null) {
    	Bitmap bitmap;
    	// For "pivo" the marker icon comes from methods.drawTextToBitmap with the price followed
    	// by ",-". Otherwise the icon is marker_color scaled to 24 x 28 dp.
    	if(getIntent().getStringExtra("from").equals("pivo"))
    	{
    		bitmap =methods.drawTextToBitmap(this,R.drawable.beer_map_icon,sleva.getCena()+",-");
    	}
    	else
    	{
    		bitmap = drawableToBitmap(resize(getResources().getDrawable(R.drawable.marker_color))); 
    	}
      
    	map.addMarker(new MarkerOptions().position(restPoint).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).
            snippet(""+i));
      map.addMarker(new MarkerOptions().position(mp).title("Moje pozice"));
    }

// newLatLngBounds needs the map's laid-out size, so fitting both points waits until the map has
// loaded. Without a map (no Play Services) there is nothing to fit.
if (map != null)
map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
	
	@Override
	public void onMapLoaded() {
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(restPoint.latitude,restPoint.longitude));
		builder.include(new LatLng(mp.latitude,mp.longitude));
		LatLngBounds bounds = builder.build();
		int padding = 50; // offset from edges of the map in pixels
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		map.animateCamera(cu);
	}
});

 	t1.setText("Telefon: "+sleva.tel+"\n Web: "+sleva.web);
 	t2.setText("Adresa "+sleva.address);
 	
 	
 	// sleva.b is shown first. Picasso then replaces it with slevy@<id>.jpg or pivo@<id>.jpg from
 	// the server's images folder, and any other from value keeps sleva.b.
 	im.setImageBitmap(sleva.b);
 	if(from.equals("slevy"))
 	Picasso.with(this).load(IMAGES + "slevy@" + sleva.getId() + ".jpg").into(im);
 	else if(from.equals("pivo"))
 	Picasso.with(this).load(IMAGES + "pivo@" + sleva.getId() + ".jpg").into(im);
 	
 	Button plus = (Button) findViewById(R.id.slevy_plus);
	plus.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
	    	num++;
	    	count.setText(""+num);
	    }
	});

	Button minus = (Button) findViewById(R.id.slevy_minus);
	minus.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		   // The guard keeps the quantity from dropping below 1.
		   if(num>1)
		   {
	    	num--;
	    	count.setText(""+num);
		   }
	    }
	});
 	
	Button rest1 = (Button) findViewById(R.id.det_restaurace);
	rest1.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
	        Intent i = new Intent(Detail_slevy.this, Activity_restaurace.class);
	        i.putExtra("db_name",sleva.getDb_name());
	        // Calling finish() before startActivity removes this screen, so going back from the
	        // place screen does not return here.
	        finish();
	        startActivity(i);
	    }
	});

	Button obj = (Button) findViewById(R.id.slevy_objednat);
	obj.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
	        Intent i = new Intent(Detail_slevy.this, Codes.class);
	        i.putExtra("db_name",sleva.getDb_name());
	        i.putExtra("tel",sleva.getTel());
	        i.putExtra("hname",sleva.gethName());
	        i.putExtra("name",sleva.getName());
	        i.putExtra("num",num);
	        // Codes reads this value: "pivo_detail" selects its pivo styling and service name, and
	        // "slevy" gives the default.
	        if(getIntent().getStringExtra("from").equals("pivo"))
	        	i.putExtra("from","pivo_detail");
	        else
	        	i.putExtra("from","slevy");
	        startActivity(i);
	    }
	});

	
	
	hName.setText(sleva.getName().trim());
	detail.setText(sleva.getPopis().trim());
	podminky.setText(sleva.getPodminky());
	
	objednat.setText("- od "+parseDate(sleva.getOrderFrom())+System.getProperty("line.separator")+"- do "+parseDate(sleva.getOrderTo()));
	uplatnit.setText("- od "+parseDate(sleva.getRedeemFrom())+System.getProperty("line.separator")+"- do "+parseDate(sleva.getRedeemTo()));
	Log.i("log_tag", sleva.name);
	

    
}

 /**
  * Rounds to the nearest pixel: at density 1.33, 24 dp gives 31.92 + 0.5 = 32.42, which becomes
  * 32.
  */
 public int dpToPx(int dp)
 {
     DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
     return (int) (dp * displayMetrics.density + 0.5F);
 }
/**
 * Expects a BitmapDrawable, and scales its bitmap to 24 x 28 dp without filtering.
 */
private Drawable resize(Drawable image) {
    Bitmap b = ((BitmapDrawable)image).getBitmap();
    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dpToPx(24), dpToPx(28), false);
    return new BitmapDrawable(getResources(), bitmapResized);
}
/**
 * Turns text split on '-' into "day. month", taking the month from the second part and the day
 * from the third. "xxxx-03-05" gives "5. " plus months[2], and empty text gives "". A month
 * outside 1 to 12, or fewer than three parts, throws.
 */
public String parseDate(String s){
	Log.i("log_tag","ParseDate: "+s);
	String s1 = "";
	if(s.length()>0)
	{
	String[] arr = s.split("-");
    int month = Integer.parseInt(arr[1])-1;
    s1 = ""+Integer.parseInt(arr[2]) + ". "+months[month];
	}
return s1;
	
}
}
