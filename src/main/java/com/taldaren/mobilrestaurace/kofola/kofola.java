/*
 * Shows a Google map of places fetched from a server around a point, with filters for category
 * (druh), search text (qry) and open state (opened), and lets a marker tap open
 * Activity_restaurace for that place. Every fetch runs through a new LongOperation: onPreExecute
 * empties the map and the markers list, doInBackground posts the fields lat, lon, qry, druh and
 * opened and parses the JSON reply, and onPostExecute fills markers and calls redraw. redraw draws
 * the markers that pass filter, using icons from the bp grid, and stores an inner box in bounds.
 * The camera listener compares camera moves against that box to start the next fetch. Buttons, the
 * search box, map clicks and camera moves only change these shared fields and start a fetch,
 * except the o1–o4 options, which redraw the current list without a server call.
 */
package com.taldaren.mobilrestaurace.kofola;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.nekourise.class_marker;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;
import com.slidinglayer.SlidingLayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class kofola extends BaseActivity {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Holds the body stream of the latest response; doInBackground sets it and reads it in the
	 * same run, but as a field it keeps its old value when a request fails.
	 */
	InputStream is = null;
	/**
	 * Marker snippets hold indexes into this list, so its order must not change between a redraw
	 * and a marker tap; onPreExecute empties it and onPostExecute refills it.
	 */
	ArrayList<class_marker> markers = new ArrayList<class_marker>();

	/**
	 * Starts true so the first LongOperation builds the bp icon grid; that run sets it false and
	 * later runs reuse bp.
	 */
	boolean render = true;
	/**
	 * lat and lon are the centre sent to the server; they start from the intent extras and are
	 * moved by map clicks and by camera moves that leave bounds.
	 */
	Double lat;
	Double lon;
	ProgressDialog pd2;
	int height;
	String GETHOSPODA_URL;
	/**
	 * Compared with each marker's getNekourise in redraw, with 3 meaning show all; as an int field
	 * it starts at 0, so before any option is picked only nekourise 0 markers show.
	 */
	int filter;

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is painted at its intrinsic
	 * size into a new ARGB_8888 bitmap, which needs a positive intrinsic width and height for
	 * createBitmap to accept.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	protected String getServiceName()
	{
		return "kofola";
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.layout_kofola;
	}
	GoogleMap map;
	/**
	 * Stays false until the first redraw ends, so the camera listener ignores the initial
	 * moveCamera and other moves made before any results exist.
	 */
	boolean register_map = false;
	/**
	 * Position of the own-location marker, fixed from the intent extras; map clicks move lat and
	 * lon but not this point.
	 */
	LatLng restPoint;
	/**
	 * One-shot flag set by a map click; the next redraw fits the camera to the results and then
	 * clears it.
	 */
	boolean doZoom = false;
	/**
	 * The literal text "null" is what the server receives when no search is active; the search
	 * watcher puts it back when the box is emptied.
	 */
	String qry = "null";
	int druh = -1;
	/**
	 * After a redraw with results this is the inner box around their centre, not the full extent;
	 * it stays null until a fetch returns at least one row.
	 */
	LatLngBounds bounds;
	/**
	 * Toggled between 0 and 1 by b3 and sent as the opened form field.
	 */
	int opened = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
		// ZKONTROLOVAT PRITOMNOST GOOGLE PLAY SERVICES
		if (!checkPlayServices()) {
			int resultCode_services = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getBaseContext());
			GooglePlayServicesUtil.getErrorDialog(resultCode_services, this, 10)
					.show();
		}
		// Initialises the maps library so BitmapDescriptorFactory.fromBitmap in redraw can be
		// used.
		MapsInitializer.initialize(this);

		
		final LinearLayout menu = (LinearLayout) findViewById(R.id.context_menu);
		// Besides hiding the menu this sets its tag to "0", which b4 reads; without it getTag()
		// would be null when b4 is first tapped.
		slideToBottom(menu);
		// Button ids do not map to druh in order: context_btn0 sends -1, context_btn2 sends 2 but
		// context_btn3 sends 1, context_btn4 sends 4 and context_btn5 sends 3; from context_btn6
		// on, druh is the id number minus one. druh stays set for later searches and map clicks.
		Button cb5 = (Button) findViewById(R.id.context_btn0);
		cb5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = -1;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb1 = (Button) findViewById(R.id.context_btn1);
		cb1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 0;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb2 = (Button) findViewById(R.id.context_btn2);
		cb2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 2;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb3 = (Button) findViewById(R.id.context_btn3);
		cb3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 1;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb4 = (Button) findViewById(R.id.context_btn4);
		cb4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 4;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb6 = (Button) findViewById(R.id.context_btn5);
		cb6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 3;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		
		Button cb15 = (Button) findViewById(R.id.context_btn6);
		cb15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 5;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb16 = (Button) findViewById(R.id.context_btn7);
		cb16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 6;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb7 = (Button) findViewById(R.id.context_btn8);
		cb7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 7;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb8 = (Button) findViewById(R.id.context_btn9);
		cb8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 8;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb9 = (Button) findViewById(R.id.context_btn10);
		cb9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 9;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		Button cb10 = (Button) findViewById(R.id.context_btn11);
		cb10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				druh = 10;

				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		
		
		
		final Button b1 = (Button) findViewById(R.id.kour_button1);
		final Button b2 = (Button) findViewById(R.id.kour_button2);
		final Button b3 = (Button) findViewById(R.id.kour_button3);
		final Button b4 = (Button) findViewById(R.id.kour_button4);
		final RelativeLayout swrap = (RelativeLayout) findViewById(R.id.swrap);
		final EditText sedit = (EditText) findViewById(R.id.sedit);

		sedit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Done hides the keyboard and the search bar but leaves qry unchanged, so results stay
		// filtered by the typed text until the box is cleared.
		sedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sedit.clearFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(sedit
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					swrap.setVisibility(View.GONE);
					
					InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inm.toggleSoftInput(0, 0);
					handled = true;
				}
				return handled;
			}
		});
		swrap.setVisibility(View.GONE);

		
		sedit.addTextChangedListener(new TextWatcher() {

			// Debounce: each change cancels the pending Timer and schedules a new one, so only the
			// last edit in a 500 ms burst starts a fetch. A cancelled java.util.Timer cannot
			// schedule again, which is why a new one is made every time.
			private final long DELAY = 500; 
			private Timer timer = new Timer();
			// Filled by beforeTextChanged, which runs before each onTextChanged, so it holds the
			// text as it was just before the latest edit.
			private String prev_qry;

			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				timer.cancel(); 
				timer = new Timer(); 
				

				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the Timer's own thread, while views and
						// AsyncTask.execute must be used from the main thread.
						kofola.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								qry = methods.removeAccents(sedit.getText()
										.toString()).toLowerCase();
								// Handles the box being emptied: for example deleting the last
								// letter of "a" gives an empty text with prev_qry "a", so the bar
								// closes and qry goes back to "null". The fetch below runs in both
								// cases.
								if (sedit.getText().toString().length() == 0
										&& prev_qry.length() > 0) {

									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											sedit.getWindowToken(), 0);

									swrap.setVisibility(View.GONE);
									qry = "null";

								}
								new LongOperation().execute();
							}
							});
					}

				}, DELAY);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				prev_qry = s.toString();
			}
		});

		
		pd2 = new ProgressDialog(this);

		// The path is appended directly, so any separator has to be part of the SERVER_URL
		// resource.
		GETHOSPODA_URL = getResources().getString(R.string.SERVER_URL)
				+ "client/Nekourise/getNearest.php";

		
		Intent i = getIntent();
		// These defaults apply only when the caller passes no lat or lon extras.
		lat = i.getDoubleExtra("lat", 50.075175);
		lon = i.getDoubleExtra("lon", 14.436893);
		final ImageButton o1 = (ImageButton) findViewById(R.id.kour_opt1);
		final ImageButton o2 = (ImageButton) findViewById(R.id.kour_opt2);
		final ImageButton o3 = (ImageButton) findViewById(R.id.kour_opt3);
		final ImageButton o4 = (ImageButton) findViewById(R.id.kour_opt4);

		final SlidingLayer slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
	
		slidingLayer.setStickTo(-2);

		slidingLayer.setChangeStateOnTap(false);
		slidingLayer.setOffsetDistance(dpToPx(20));
		// Posted so openLayer runs after onCreate returns and the layer is attached.
		slidingLayer.post(new Runnable() {
			@Override
			public void run() {

				slidingLayer.openLayer(false);
			}
		});
		
		// o1–o4 set filter to 1, 0, 2 and 3 and only redraw the current markers; no new server
		// request is made.
		o1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				filter = 1;
				if (map != null)
					redraw();
				slidingLayer.closeLayer(true);
			}
		});
		
		o2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				filter = 0;
				if (map != null)
					redraw();
				slidingLayer.closeLayer(true);
			}
		});
		
		o3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				filter = 2;
				if (map != null)
					redraw();
				slidingLayer.closeLayer(true);
			}
		});
		
		o4.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				filter = 3;
				if (map != null)
					redraw();
				slidingLayer.closeLayer(true);
			}
		});
		FragmentManager myFM = getSupportFragmentManager();
		// getMap can return null when the map is not available; in that case no fetch starts and
		// the map listeners below are not set.
		map = ((SupportMapFragment) myFM.findFragmentById(R.id.kour_map))
				.getMap();
		restPoint = new LatLng(lat, lon);

		if (map != null) {
			// Zoom 14 around the start point; this first fetch also builds bp.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(restPoint, 14));
			map.setMyLocationEnabled(true);
			new LongOperation().execute();
		}

		// Without a map (no Play Services) the error dialog is all this screen shows.
		if (map == null)
			return;
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				// the own-position marker has no index snippet
				if (arg0.getSnippet() == null)
					return false;
				Intent i = new Intent(kofola.this, Activity_restaurace.class);
				// The snippet is the index redraw gave the marker in markers, counting hidden ones
				// too. The lat and lon passed on are the current query centre, which after a map
				// click is no longer restPoint.
				i.putExtra("db_name",
						markers.get(Integer.parseInt(arg0.getSnippet()))
								.getDb_name());
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				startActivity(i);
				return true;
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// A tap moves the query centre to the tapped point, and doZoom makes the next
				// redraw fit the camera to what comes back.
				lat = point.latitude;
				lon = point.longitude;
				doZoom = true;
				new LongOperation().execute();

			}
		});

		// Debounced like the search box: only a camera that rests for 100 ms is checked.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			private Timer tme;
			final long DEL = 100;
			private float oldZoom = 0;
			{
				tme = new Timer();
			}

			@Override
			public void onCameraChange(CameraPosition cam) {
				tme.cancel();
				tme = new Timer();
				final CameraPosition cme = cam;
				

				tme.schedule(new TimerTask() {
					@Override
					public void run() {
						kofola.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Refetches only after a first redraw and only when the target
								// leaves the inner box. Example: with bounds of 50.02–50.06
								// latitude, panning the target to 50.07 starts a fetch centred
								// there. doZoom stays false, so this fetch does not move the
								// camera.
								if (register_map && bounds != null && !bounds.contains(cme.target)) {

									lat = cme.target.latitude;
									lon = cme.target.longitude;
									new LongOperation().execute();

								}
							}
						});
					}

				}, DEL);

			}
		});
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(kofola.this, Main_activity.class);
				// CLEAR_TOP returns to an existing Main_activity in the back stack and finishes
				// the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				swrap.setVisibility(View.VISIBLE);
				sedit.requestFocus();
				// Posted so the keyboard request comes after the bar has become visible and taken
				// focus.
				sedit.post(new Runnable() {
					@Override
					public void run() {

						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow(
								sedit.getApplicationWindowToken(),
								InputMethodManager.SHOW_FORCED, 0);
						sedit.requestFocus();

					}
				});
			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches opened, swaps the button label and refetches with the same lat, lon,
				// qry and druh.
				if(opened == 0)
				{
					opened = 1;
					b3.setText("Otevřené i zavřené");
				}else
				{
					opened = 0;
					b3.setText("Pouze otevřené");
				}
				new LongOperation().execute();
			}
		});
		b4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The tag is compared as the String "0", matching what slideToBottom stores.
				if(menu.getTag().equals("0"))
				{
					slideToTop(menu);
				}else{
					slideToBottom(menu);
				}
			}
		});
	}
	/**
	 * slideToBottom and slideToTop change visibility at once and keep the tag in step with it, "0"
	 * hidden and "1" shown.
	 */
	public void slideToBottom(View view){
        view.setVisibility(View.GONE);
        view.setTag("0");
    }
    public void slideToTop(View view){
        view.setVisibility(View.VISIBLE);
        view.setTag("1");
    }

	/**
	 * Icon grid indexed [nekourise][druh], 3 by 11, built once by the first LongOperation; a
	 * server value outside those ranges makes the lookup in redraw throw.
	 */
	Bitmap[][] bp;

	/**
	 * Must run on the main thread with map non-null; it rebuilds every marker from markers and
	 * then updates bounds and register_map.
	 */
	public void redraw() {
		

		
		// clear() also removes the own-position marker, so it is added again without a snippet.
		map.clear();
		map.addMarker(new MarkerOptions().position(restPoint).title("Moje poloha"));
		for (int i = 0; i < markers.size(); i++) {
			BitmapDescriptor bdes = null;
			// The icon is looked up for every marker, shown or not, so the bp index ranges apply
			// to all rows.
			bdes = BitmapDescriptorFactory
					.fromBitmap(bp[markers.get(i).nekourise][markers.get(i).druh]);
			// A marker is shown when its nekourise equals filter or filter is 3. Every LatLng here
			// is built with getLon() as latitude and getLat() as longitude, and the bounds code
			// below uses the same order.
			if(markers.get(i).getNekourise() == filter || filter == 3)
			map.addMarker(
					new MarkerOptions().position(
							new LatLng(markers.get(i).getLon(), markers.get(i)
									.getLat())).title(markers.get(i).getName())
							.icon(bdes).snippet("" + i));
		}
		// The extent covers all fetched markers, including those the filter hides.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (class_marker marker : markers) {
			builder.include(new LatLng(marker.getLon(), marker.getLat()));
		}

		// With no results, bounds keeps its previous value and the camera does not move.
		if (markers.size() > 0) {
			bounds = builder.build();
			LatLng topRight = bounds.northeast;
			LatLng bottomLeft = bounds.southwest;

			LatLng center = new LatLng((topRight.latitude + bottomLeft.latitude)
					/ 2, (topRight.longitude + bottomLeft.longitude) / 2);

			// A quarter of each span on each side of the centre gives a box half as wide as the
			// results. Example: latitudes 50.00–50.08 and longitudes 14.40–14.48 give centre
			// 50.04, 14.44 and an inner box of 50.02–50.06 by 14.42–14.46.
			double distX = Math.abs(topRight.latitude - bottomLeft.latitude)
					/ 4.0;
			double distY = Math.abs(topRight.longitude - bottomLeft.longitude)
					/ 4.0;

			LatLng ntopRight = new LatLng(center.latitude - distX, center.longitude
					- distY);
			LatLng nbottomLeft = new LatLng(center.latitude + distX, center.longitude
					+ distY);

			// Builder.include accepts the two corners in either order, so the box covers them
			// whichever one is north-east.
			LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
			builder1.include(ntopRight);
			builder1.include(nbottomLeft);
			// With two or more results the camera animates to fit them with 20 px padding; with
			// exactly one it jumps to that marker at zoom 14.
			if (doZoom) {
				if (markers.size() > 1) {
					int padding = 20; 
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							bounds, padding);
					map.animateCamera(cu);
				} else if (markers.size() > 0) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(markers.get(0).getLon(), markers.get(0)
									.getLat()), 14));

				}
				doZoom = false;
			}
			// The inner box replaces the full extent, and the camera listener tests moves against
			// it.
			bounds = builder1.build();
		}

	    this.findViewById(R.id.help_bar).setVisibility(View.GONE);
	    // From here on, camera moves outside bounds can start fetches.
	    register_map = true;
	}
	
	

	/**
	 * AsyncTask instances run only once, so every fetch creates a new one; each run keeps its own
	 * page list.
	 */
	private class LongOperation extends AsyncTask<String, String, String> {
		// Parsed off the UI thread, the rows replace markers in onPostExecute.
		ArrayList<class_marker> page = new ArrayList<class_marker>();
	    
        @Override
		protected String doInBackground(String... params) {

			// Each bp cell gets the row's marker drawable, resized by resize and passed through
			// overlay. Row 0 uses kof_mark1 and rows 1 and 2 use kof_mark2, so redraw has a ready
			// bitmap for each nekourise and druh pair.
			if (render) {
				render = false;
				bp = new Bitmap[3][11];
				Drawable d = null;
				for (int i = 0; i < bp.length; i++)
					for (int c = 0; c < bp[0].length; c++) {
						d = null;
						if (i == 0)
							d = resize(getResources().getDrawable(
									R.drawable.kof_mark1));
						else if (i == 1)
							d = resize(getResources().getDrawable(
									R.drawable.kof_mark2));
						else if (i == 2)
							d = resize(getResources().getDrawable(
									R.drawable.kof_mark2));

						if (c == 0)
							resize(getResources().getDrawable(
									R.drawable.restaurace));
						else if (c == 1)
							resize(getResources().getDrawable(
									R.drawable.pivnice));
						else if (c == 2)
							resize(getResources().getDrawable(
									R.drawable.kavarna));
						else if (c == 3)
							resize(getResources().getDrawable(
									R.drawable.ostatni));
						else if (c == 4)
							resize(getResources().getDrawable(
									R.drawable.bistro));
						else if (c == 5)
							resize(getResources().getDrawable(
									R.drawable.bar));
						else if (c == 6)
							resize(getResources().getDrawable(
									R.drawable.cukrarna));
						else if (c == 7)
							resize(getResources().getDrawable(
									R.drawable.vinarna));
						else if (c == 8)
							resize(getResources().getDrawable(
									R.drawable.pizzerie));
						else if (c == 9)
							resize(getResources().getDrawable(
									R.drawable.cajovna));
						else if (c == 10)
							resize(getResources().getDrawable(
									R.drawable.rozvoz));
						
						
						Bitmap bmp = Bitmap.createBitmap(1, 1,
								Bitmap.Config.ARGB_8888);

						bp[i][c] = overlay(drawableToBitmap(d), bmp);

					}
			}
			// Form fields for the server: lat and lon as Double text, qry possibly the literal
			// "null", druh, opened, and the enable_test preference string.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("lon", lon + ""));

			nameValuePairs.add(new BasicNameValuePair("lat", lat + ""));

			nameValuePairs.add(new BasicNameValuePair("qry", qry + ""));
			nameValuePairs.add(new BasicNameValuePair("druh", druh + ""));
			nameValuePairs.add(new BasicNameValuePair("opened", opened + ""));
			nameValuePairs.add(new BasicNameValuePair("enable", 
					methods.getPrefsString("enable_test", kofola.this))) ;

			String result = "";
			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(GETHOSPODA_URL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// getUngzippedContent below unwraps the body only when the response declares gzip
				// encoding and returns the plain stream otherwise.
				httppost.setHeader("Accept-Encoding", "gzip");
				httppost.setHeader("Content-Encoding", "gzip");
				httppost.setHeader("User-Agent", "gzip");
				HttpResponse response = httpclient.execute(httppost);

				is = AndroidHttpClient.getUngzippedContent(response.getEntity());

			} catch (Exception e) {

			}

			// If the request failed, this read throws on a null or already closed stream and the
			// catch leaves result empty, so the JSON step fails as well and the page stays empty:
			// the map then shows only the own-position marker.
			try {
				// Lines are joined again with "\n", which is enough for the JSON parser.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				is.close();

				result = sb.toString();
				Log.i("log_tag", "" + result);
			} catch (Exception e) {

			}

			// Expects an array of objects with db_name, name, nekourise, druh_rest, distance,
			// Latitude and Longitude. A missing key or bad row throws and ends parsing, but rows
			// added before it are kept.
			try {
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);

					int nekour = json_data.getInt("nekourise");
					// nekourise 2 is folded into 1, so it shares the icon row and filter value of
					// 1.
					if(nekour == 2)
						nekour = 1;
					
					page.add(new class_marker(json_data.getString("db_name"),
							json_data.getString("name"),nekour,json_data.getInt("druh_rest"),json_data
									.getDouble("distance"),
							json_data.getDouble("Latitude"), 
						
							json_data.getDouble("Longitude")));

				}

			} catch (JSONException e) {

			}

			return "Executed";
		}
        
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so markers is only replaced here, never while redraw reads
			// it.
			markers.clear();
			markers.addAll(page);
			// Compares every pair with exact double equality and moves the j-th of an equal pair
			// by 0.00005 in getLat, which redraw uses as longitude. Example: two places at the
			// same point: at j=0 the first is moved, and at j=1 they no longer match.
			for (int j = 0; j < markers.size(); j++) {

				for (int c = 0; c < markers.size(); c++) {

					if (markers.get(j).getLat() == markers.get(c).getLat()
							&& markers.get(j).getLon() == markers.get(c)
									.getLon() && j != c) {
						markers.get(j).setLat(markers.get(j).getLat() + 0.00005);
					}
				}
			}
		    findViewById(R.id.help_bar).setVisibility(View.GONE);

			redraw();

		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; the list stays empty until
			// onPostExecute puts the new results in.
			findViewById(R.id.help_bar).setVisibility(View.VISIBLE);

			map.clear();
			markers.clear();
			while(markers.size()>0){}

		}
	}

	/**
	 * Returns true only on SUCCESS; otherwise it shows the resolution dialog for a recoverable
	 * error or finishes the activity, and returns false in both cases.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		boolean res = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			res = false;
		}
		return res;
	}

	public int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 20 dp at density 2.625 gives
		// 52.5 + 0.5 = 53 px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Only bitmap drawables work here because of the cast; the image is scaled to 24 by 28 dp
	 * without filtering.
	 */
	private Drawable resize(Drawable image) {
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dpToPx(24),
				dpToPx(28), false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * The result has bmp1's size and config; bmp2 is drawn over it at the top-left corner, and any
	 * part beyond bmp1's size is clipped.
	 */
	public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),
				bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, 0, 0, null);
		return bmOverlay;
	}
}
