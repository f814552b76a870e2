/*
 * Shows nearby venues on a Google map, fetched from a server endpoint around a centre point and
 * narrowed by category, an open-only switch and search text. Every reload goes through
 * LongOperation: onPreExecute clears the map on the UI thread, doInBackground builds the marker
 * icon table once, posts the query fields and parses the JSON array, and onPostExecute nudges
 * coincident points apart and calls redraw. redraw draws the own-position marker and the filtered
 * venue markers, may move the camera, and stores a reduced box in bounds. The UI listeners set the
 * shared fields lat, lon, qry, druh and opened before each task starts, and doInBackground reads
 * them.
 */
package com.taldaren.mobilrestaurace.nekourise;

import android.app.Dialog;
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
import android.view.View.OnClickListener;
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
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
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

public class nekourise extends BaseActivity {

	/**
	 * Request code handed to the Play Services error dialog when checkPlayServices finds a
	 * recoverable problem.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected String getServiceName() {
		// Returns a fixed key for this screen to the base activity.
		return "nekouri";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_nekourise;
	}

	ProgressDialog pd2;
	/**
	 * Built in onCreate from the SERVER_URL string resource plus a fixed path; every LongOperation
	 * posts to it.
	 */
	String GETHOSPODA_URL;
	/**
	 * Null until a result with at least one venue is drawn; redraw then sets it to a box half the
	 * height and width of the venue spread, centred on it, and the camera listener reloads once
	 * the view centre leaves that box.
	 */
	LatLngBounds bounds;
	/**
	 * Set once in onCreate from the intent coordinates; redraw puts the own-position marker here
	 * even after lat and lon have moved.
	 */
	LatLng restPoint;
	GoogleMap map;
	/**
	 * Centre of the next server query: starts at the intent extras and moves to a tapped point or
	 * to the camera target.
	 */
	Double lat;
	Double lon;
	/**
	 * Icon table indexed first by a venue's nekourise value (0..2, the pin) and then by its druh
	 * value (0..10, the symbol drawn on it); redraw throws on a value outside these ranges.
	 */
	Bitmap[][] bp;
	int height;
	/**
	 * The nekourise value that redraw shows; 3 shows every venue. Starts at 0.
	 */
	int filter;
	/**
	 * Venues from the latest result, replaced as a whole in onPostExecute; each venue's index here
	 * becomes its marker snippet, which the marker click listener parses back.
	 */
	ArrayList<class_marker> markers = new ArrayList<class_marker>();
	/**
	 * Carries the response stream from the HTTP step to the reading step inside doInBackground.
	 */
	InputStream is;
	/**
	 * True until the first task has built bp, so the 33 icons are rendered once per activity
	 * instance.
	 */
	boolean render = true;
	/**
	 * Stays false until the first redraw, so camera moves before any result, such as the initial
	 * moveCamera, start no reload.
	 */
	boolean register_map = false;
	/**
	 * Set by a map tap so the next redraw moves the camera onto the results; redraw clears it
	 * again.
	 */
	boolean doZoom = false;
	/**
	 * Lower-cased, accent-free search text; the literal string "null" is both the start value and
	 * the value restored when the search is cleared.
	 */
	String qry = "null";
	/**
	 * Category sent with each query; the context menu buttons set it to -1 or 0..10.
	 */
	int druh = -1;
	/**
	 * Toggled between 0 and 1 by b3 and sent with each query.
	 */
	int opened = 0;

	/**
	 * Needs a positive intrinsic width and height for the non-bitmap case, since that size is used
	 * for the new bitmap; a BitmapDrawable is returned as its own bitmap without drawing.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If Play Services is not usable, checkPlayServices has already shown a dialog or finished
		// the activity; this block then shows a further error dialog for the same status.
		if (!checkPlayServices()) {
			int status = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getBaseContext());
			Dialog dialog = GooglePlayServicesUtil
					.getErrorDialog(status, this, 10);
			dialog.show();
		}
		// Initialised before redraw calls BitmapDescriptorFactory, which needs the Maps library
		// ready.
		MapsInitializer.initialize(this);

		// The context menu starts hidden; its tag, "0" hidden or "1" shown, is what b4 reads to
		// decide which way to toggle.
		final LinearLayout menu = (LinearLayout) findViewById(R.id.context_menu);
		slideToBottom(menu);

		// Each context button sets druh, starts a reload and hides the menu. The druh values do
		// not follow the id numbers (context_btn2 sends 2, context_btn3 sends 1, context_btn5
		// sends 3), so check the pairing when editing one.
		Button cb5 = (Button) findViewById(R.id.context_btn0);
		cb5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = -1;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb1 = (Button) findViewById(R.id.context_btn1);
		cb1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 0;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb2 = (Button) findViewById(R.id.context_btn2);
		cb2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 2;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb3 = (Button) findViewById(R.id.context_btn3);
		cb3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 1;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb4 = (Button) findViewById(R.id.context_btn4);
		cb4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 4;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb6 = (Button) findViewById(R.id.context_btn5);
		cb6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 3;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb15 = (Button) findViewById(R.id.context_btn6);
		cb15.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 5;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb16 = (Button) findViewById(R.id.context_btn7);
		cb16.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 6;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb7 = (Button) findViewById(R.id.context_btn8);
		cb7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 7;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb8 = (Button) findViewById(R.id.context_btn9);
		cb8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 8;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb9 = (Button) findViewById(R.id.context_btn10);
		cb9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 9;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb10 = (Button) findViewById(R.id.context_btn11);
		cb10.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				druh = 10;
				new nekourise.LongOperation().execute();
				slideToBottom(menu);
			}
		});

		final Button b1, b2, b3, b4;
		b1 = (Button) findViewById(R.id.kour_button1);
		b2 = (Button) findViewById(R.id.kour_button2);
		b3 = (Button) findViewById(R.id.kour_button3);
		b4 = (Button) findViewById(R.id.kour_button4);
		final RelativeLayout swrap = (RelativeLayout) findViewById(R.id.swrap);

		final EditText sedit = (EditText) findViewById(R.id.sedit);
		sedit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		sedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// The Done action clears focus, hides the keyboard and the search bar, and
				// consumes the event; other actions fall through unhandled.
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
		// The search bar stays hidden until b2 opens it.
		swrap.setVisibility(View.GONE);

		// Debounces typing: every change cancels the pending timer and schedules a fresh one 500
		// ms ahead, so three letters typed within half a second send one request, 500 ms after the
		// last. The timer fires on its own thread, hence runOnUiThread before the field is read
		// and the task is started.
		sedit.addTextChangedListener(new TextWatcher() {
			private final long DELAY = 500; // milliseconds
			private Timer timer = new Timer();
			private String prev_qry;

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Holds the text as it was before the latest edit, so the timer can tell that the
				// last edit emptied the field.
				prev_qry = s.toString();
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {


								qry = methods.removeAccents(sedit.getText()
										.toString()).toLowerCase();

								// On emptying, the keyboard and bar are hidden and qry goes back
								// to "null", the value the screen started with; the reload below
								// still runs.
								if (sedit.getText().toString().length() == 0 && prev_qry.length() > 0) {
									InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
											Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(
											sedit.getWindowToken(), 0);
									swrap.setVisibility(View.GONE);
									qry = "null";
								}

								new nekourise.LongOperation().execute();
							}
						});
					}
				}, DELAY);
			}
		});

		pd2 = new ProgressDialog(this);

		GETHOSPODA_URL = getResources().getString(R.string.SERVER_URL)
				+ "client/Nekourise/getNearest.php";

		final Intent i = getIntent();
		// These defaults are used when the starting intent carries no coordinates.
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
		// Posted to the layer's queue so it opens after onCreate has finished; the options panel
		// therefore starts open and each option button closes it.
		slidingLayer.post(new Runnable() {
			public void run() {
				slidingLayer.openLayer(false);
			}
		});

		// The four option buttons set filter to 1, 0, 2 and 3 and redraw from the markers already
		// loaded, without a new request.
		o1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filter = 1;
				if (map != null) {
					redraw();
				}
				slidingLayer.closeLayer(true);
			}
		});

		o2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filter = 0;
				if (map != null) {
					redraw();
				}
				slidingLayer.closeLayer(true);
			}
		});

		o3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filter = 2;
				if (map != null) {
					redraw();
				}
				slidingLayer.closeLayer(true);
			}
		});

		o4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filter = 3;
				if (map != null) {
					redraw();
				}
				slidingLayer.closeLayer(true);
			}
		});

		FragmentManager myFM = getSupportFragmentManager();
		// getMap returns null while the map is unavailable, so the first load starts only when
		// there is a map.
		map = ((SupportMapFragment) myFM.findFragmentById(R.id.kour_map))
				.getMap();

		restPoint = new LatLng(lat, lon);

		if (map != null) {
			map.moveCamera(CameraUpdateFactory
					.newLatLngZoom(restPoint, 14));
			map.setMyLocationEnabled(true);

			new nekourise.LongOperation().execute();
		}

		// Without a map (no Play Services) the error dialog is all this screen shows.
		if (map == null)
			return;
		map.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				// the own-position marker has no index snippet
				if (marker.getSnippet() == null)
					return false;

				// The snippet is the venue's index in markers as set by redraw; the current query
				// centre travels along as lat and lon.
				final Intent i = new Intent(nekourise.this,
						Activity_restaurace.class);

				i.putExtra("db_name", markers.get(Integer.parseInt(marker
						.getSnippet())).getDb_name());

				i.putExtra("lat", lat);
				i.putExtra("lon", lon);

				startActivity(i);
				// Returning true suppresses the default info window and centring; the false above
				// keeps that default for the own-position marker.
				return true;
			}
		});

		map.setOnMapClickListener(new OnMapClickListener() {
			public void onMapClick(LatLng point) {
				// The tapped point becomes the query centre, and doZoom makes the next redraw move
				// the camera onto the new results.
				lat = point.latitude;
				lon = point.longitude;
				doZoom = true;
				new nekourise.LongOperation().execute();
			}
		});

		// Debounces camera movement by 100 ms, so a drag ends in at most one bounds check instead
		// of one per frame.
		map.setOnCameraChangeListener(new OnCameraChangeListener() {
			final long DEL = 100;
			private Timer tme = new Timer();

			@Override
			public void onCameraChange(final CameraPosition cam) {
				tme.cancel();
				final CameraPosition cme = cam;
				tme = new Timer();
				tme.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {

								if (register_map) {
									// reload when the camera leaves the current bounds
									if (bounds != null
											&& !bounds.contains(cme.target)) {
										lat = cme.target.latitude;
										lon = cme.target.longitude;
										new nekourise.LongOperation().execute();
									}
								}
							}
						});
					}
				}, DEL);
			}
		});

		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(nekourise.this, Main_activity.class);
				// CLEAR_TOP returns to an existing Main_activity in the back stack and removes the
				// screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				swrap.setVisibility(View.VISIBLE);

				sedit.requestFocus();
				// Posted so the keyboard is forced open after the focus request has taken effect;
				// focus is requested again afterwards.
				sedit.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(
								sedit.getApplicationWindowToken(),
								InputMethodManager.SHOW_FORCED, 0);

						sedit.requestFocus();
					}
				});
			}
		});

		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles between 0 and 1, updates the label and reloads with the new setting.
				if (opened == 0) {
					opened = 1;
					b3.setText("Otevřené i zavřené");
				} else {
					opened = 0;
					b3.setText("Pouze otevřené");
				}
				new nekourise.LongOperation().execute();
			}
		});

		b4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tag is always set, since onCreate hides the menu through slideToBottom
				// before this listener exists.
				if (menu.getTag().equals("0"))
					slideToTop(menu);
				else
					slideToBottom(menu);
			}
		});

	}

	/**
	 * Hides the view at once, with no animation, and records "0" in its tag.
	 */
	public void slideToBottom(View view) {
		view.setVisibility(View.GONE);
		view.setTag("0");
	}

	/**
	 * Shows the view at once and records "1" in its tag.
	 */
	public void slideToTop(View view) {

		view.setVisibility(View.VISIBLE);
		view.setTag("1");
	}

	/**
	 * Must run on the UI thread with map non-null and bp built. It clears the map, then adds the
	 * own-position marker and every venue whose nekourise matches filter (all venues when filter
	 * is 3).
	 */
	public void redraw() {
		map.clear();
		map.addMarker(new MarkerOptions().position(restPoint).title(
				"Moje poloha"));
		for (int i = 0; i < markers.size(); i++) {
			BitmapDescriptor bdes = BitmapDescriptorFactory
					.fromBitmap(bp[markers.get(i).nekourise][markers.get(i).druh]);
			if (markers.get(i).getNekourise() == filter || filter == 3) {
				// The snippet is the index into the full list, not into the shown subset, so the
				// click listener finds the right venue under any filter.
				map.addMarker(new MarkerOptions().position(
						new LatLng(markers.get(i).getLon(), markers.get(i)
								.getLat())).title(markers.get(i).getName())
						.icon(bdes).snippet(i + ""));
			}
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// The box covers every venue, including those the filter hides.
		for (class_marker marker1 : markers) {

			builder.include(new LatLng(marker1.getLon(), marker1.getLat()));
		}

		if (markers.size() > 0) {
			bounds = builder.build();

			LatLng topRight = bounds.northeast;
			LatLng bottomLeft = bounds.southwest;

			// Worked example: venues spanning 50.00 to 50.08 give centre 50.04 and distX 0.02, so
			// the box below runs 50.02 to 50.06, half the original span; longitude is treated the
			// same way.
			LatLng center = new LatLng((topRight.latitude + bottomLeft.latitude) / 2, (topRight.longitude + bottomLeft.longitude) / 2);

			double distX = Math.abs(topRight.latitude - bottomLeft.latitude) / 4;
			double distY = Math.abs(topRight.longitude - bottomLeft.longitude) / 4;

			LatLng topRight1 = new LatLng(center.latitude - distX, center.longitude - distY);
			LatLng bottomLeft1 = new LatLng(center.latitude + distX, center.longitude + distY);

			LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
			// The builder orders its two corners itself, so the box is valid whichever of the two
			// is larger.
			builder1.include(topRight1);
			builder1.include(bottomLeft1);

			if (doZoom) {
				if (markers.size() > 1) {
					int padding = 20;
					// With several venues the camera fits the full box with a 20-pixel margin; a
					// single venue gets zoom 14 on its point instead.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
					map.animateCamera(cu);

				} else if (markers.size() > 0) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(0).getLon(), markers.get(0).getLat()), 14));
				}
				doZoom = false;
			}
			// The camera fit above used the full box; only afterwards is bounds replaced by the
			// reduced one that drives reloads.
			bounds = builder1.build();

		}
		findViewById(R.id.help_bar).setVisibility(View.GONE);

		// From now on the camera listener may start reloads.
		register_map = true;
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
	 * dialog when the error is recoverable, or finishes the activity when it is not, and returns
	 * false either way.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	public int dpToPx(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 20 dp at density 1.33 is 26.6, giving 27.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Each reload creates a new instance, because an AsyncTask runs only once; instances may
	 * overlap, and each collects into its own page list.
	 */
	private class LongOperation extends AsyncTask<String, String, String> {
		// Parsed off the UI thread, the rows replace markers in onPostExecute.
		ArrayList<class_marker> page = new ArrayList<class_marker>();

		@Override
		protected String doInBackground(String... params) {
			// Only the first task builds the icons; render is cleared before the build starts.
			if (render) {
				render = false;
				bp = new Bitmap[3][11];
				// pre-render
				for (int i = 0; i < bp.length; i++) {
					for (int c = 0; c < bp[0].length; c++) {

						Drawable d = null;
						if (i == 0)
							d = resize(getResources().getDrawable(
									R.drawable.marker_red));
						else if (i == 1)
							d = resize(getResources().getDrawable(
									R.drawable.marker_green));
						else if (i == 2)
							d = resize(getResources().getDrawable(
									R.drawable.marker_both));

						Drawable ic = null;
						if (c == 0)
							ic = resize(getResources().getDrawable(
									R.drawable.restaurace));
						else if (c == 1)
							ic = resize(getResources().getDrawable(
									R.drawable.pivnice));
						else if (c == 2)
							ic = resize(getResources().getDrawable(
									R.drawable.kavarna));
						else if (c == 3)
							ic = resize(getResources().getDrawable(
									R.drawable.ostatni));
						else if (c == 4)
							ic = resize(getResources()
									.getDrawable(R.drawable.bistro));
						else if (c == 5)
							ic = resize(getResources()
									.getDrawable(R.drawable.bar));
						else if (c == 6)
							ic = resize(getResources().getDrawable(
									R.drawable.cukrarna));
						else if (c == 7)
							ic = resize(getResources().getDrawable(
									R.drawable.vinarna));
						else if (c == 8)
							ic = resize(getResources().getDrawable(
									R.drawable.pizzerie));
						else if (c == 9)
							ic = resize(getResources().getDrawable(
									R.drawable.cajovna));
						else if (c == 10)
							ic = resize(getResources().getDrawable(
									R.drawable.rozvoz));

						// Both drawables come from resize, so pin and symbol share one size and
						// the symbol covers the pin's full area.
						bp[i][c] = overlay(drawableToBitmap(d),
								drawableToBitmap(ic));

					}
				}
			}

			String result = "";
			// All query state goes as form fields; "enable" comes from the stored preference
			// enable_test.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("lon", lon + ""));
			nameValuePairs.add(new BasicNameValuePair("lat", lat + ""));
			nameValuePairs.add(new BasicNameValuePair("qry", qry + ""));
			nameValuePairs.add(new BasicNameValuePair("druh", druh + ""));
			nameValuePairs.add(new BasicNameValuePair("opened", opened + ""));
			nameValuePairs.add(new BasicNameValuePair("enable", methods
					.getPrefsString("enable_test", nekourise.this)));

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(GETHOSPODA_URL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Asks for a gzip response; getUngzippedContent unwraps it when the response
				// declares gzip encoding and otherwise returns the plain stream.
				httppost.setHeader("Accept-Encoding", "gzip");
				httppost.setHeader("Content-Encoding", "gzip");
				httppost.setHeader("User-Agent", "gzip");

				HttpResponse response = httpclient.execute(httppost);

				is = AndroidHttpClient.getUngzippedContent(response.getEntity());


			} catch (Exception e) {

			}

			// convert response to string
			try {
				// Reads the body line by line and appends a newline to each, so result is the
				// whole text ending in a newline; any failure here is swallowed and result stays
				// empty.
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

			try {
				// Each object needs all seven keys; a missing key or a bad value throws, which
				// ends the loop but keeps the rows already added to page. An empty or unreadable
				// response gives no rows.
				JSONArray jArray = new JSONArray(result);


				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					page.add(new class_marker(json_data.getString("db_name"),
							json_data.getString("name"), json_data
									.getInt("nekourise"), json_data
									.getInt("druh_rest"), json_data
									.getDouble("distance"), json_data
									.getDouble("Latitude"), json_data
									.getDouble("Longitude")));
				}
			} catch (JSONException e) {
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so markers is swapped and drawn there; an empty page leaves
			// only the own-position marker.
			markers.clear();
			markers.addAll(page);
			// Separates points with identical coordinates: with two venues at the same spot, pass
			// j=0, c=1 matches and raises venue 0's lat by 0.00005, after which j=1, c=0 no longer
			// matches.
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
			// help_bar is visible while a request runs; onPostExecute and redraw hide it again.
			findViewById(R.id.help_bar).setVisibility(View.VISIBLE);
			map.clear();
			// The list stays empty until onPostExecute puts the new results in.
			markers.clear();
			while (markers.size() > 0) {

			}
		}

	}

	/**
	 * Requires a BitmapDrawable, since the cast throws otherwise. It scales to 24 × 28 dp without
	 * filtering, e.g. 48 × 56 px at density 2.
	 */
	private Drawable resize(Drawable image) {
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dpToPx(24),
				dpToPx(28), false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * The result has bmp1's size and config: bmp1 is drawn first and bmp2 on top at the top-left
	 * corner, with any part of bmp2 beyond bmp1's edges clipped.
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
