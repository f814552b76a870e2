/*
 * Shows restaurants near a point on a Google map and fetches them again from the server when the
 * search point, category filter, open-only toggle or search text changes. onCreate reads the start
 * coordinates and an optional preferred restaurant from the launching intent, builds the icon
 * table, and wires the buttons and map listeners; menu buttons, the toggle, search text, map taps
 * and camera moves each start a LongOperation. That task posts the shared fields lat, lon, qry,
 * druh, pol and opened, parses the JSON rows off the UI thread, then on the UI thread replaces
 * markers, markerHash and everything drawn on the map. markerHash links each drawn Marker back to
 * its row, and the bounds box each fetch computes decides when a camera move starts the next
 * fetch.
 */
package com.taldaren.mobilrestaurace.mapy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.nekourise.class_marker;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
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

public class activity_mapy extends BaseActivity
{
	/**
	 * Request code handed to the Play services error dialog by checkPlayServices.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Endpoint for every fetch, built in onCreate from the SERVER_URL string resource plus a fixed
	 * script path; onCreate sets it before it starts the first LongOperation.
	 */
	String GETHOSPODA_URL;
	Button b2;
	/**
	 * Inner box computed by the last fetch that returned rows; a camera move whose target leaves
	 * it starts a new fetch. It stays null until such a fetch finishes.
	 */
	LatLngBounds bounds;
	int filter;
	/**
	 * Response stream written by the request step of doInBackground and read by the next step; if
	 * the request fails before assigning it, the field keeps its previous value.
	 */
	InputStream is;
	/**
	 * Search center sent with each fetch and passed on to the detail screen; onCreate takes it
	 * from the intent, and map taps and camera moves outside bounds change it.
	 */
	Double lat;
	Double lon;
	/**
	 * Start point from the intent, never changed in this class: the fixed end of the line to the
	 * preferred restaurant and the second point of the first camera fit.
	 */
	Double m_lat;
	Double m_lon;
	GoogleMap map;
	ProgressDialog pd2;
	String pol;
	/**
	 * Line from the preferred restaurant to the user; onPostExecute draws it and the location
	 * listener redraws it, doing nothing until a first line exists.
	 */
	Polyline poly;
	/**
	 * Preferred restaurant built from intent extras when prefer is true; it is drawn apart from
	 * markers and found through negative values in markerHash.
	 */
	class_marker pref_mark;
	/**
	 * Maps each drawn marker to its index in markers, or to a negative value for the preferred
	 * restaurant (-1 from onCreate, -2 from onPostExecute). Each finished fetch clears and
	 * rebuilds it, so stored indices refer to the current markers list.
	 */
	HashMap<Marker, Integer> markerHash = new HashMap<Marker, Integer>();
	/**
	 * Sent as the loaded parameter of every fetch; nothing in this class changes it from 0.
	 */
	int loaded = 0;
	/**
	 * True until the first redraw of the preferred restaurant, which fits the camera around it and
	 * the start point once and then clears the flag.
	 */
	boolean _pref = false;
	/**
	 * Gate for camera-driven fetches: false from onPreExecute until onPostExecute ends and after
	 * onDestroy, so camera moves during a fetch or before the first one start nothing.
	 */
	boolean register_map = false;
	/**
	 * Set by a map tap so the next fetch that returns rows moves the camera to them; a fetch with
	 * no rows leaves it set for the following one.
	 */
	boolean doZoom = false;
	/**
	 * Category filter sent as druh: -1 at start and after the first menu button, otherwise a value
	 * from 0 to 10 set by the other menu buttons.
	 */
	int druh = -1;

	/**
	 * Rows of the last fetch in server order, indexed by the values in markerHash; onPostExecute
	 * replaces its contents and onDestroy sets it to null.
	 */
	ArrayList<class_marker> markers = new ArrayList<class_marker>();

	/**
	 * Orders markers by getDistance ascending; Double.compare gives a consistent total order even
	 * for NaN and signed zeros.
	 */
	public class CustomComparator implements Comparator<class_marker>
	{
		@Override
		public int compare(class_marker o1, class_marker o2)
		{
			return Double.compare(o1.getDistance(), o2.getDistance());
		}
	}

	/**
	 * One marker icon per category code 0 to 10, filled by renderMarker, which onCreate calls
	 * first so the icons exist before any marker is drawn. Each row's getDruh() indexes it
	 * directly, so only codes 0 to 10 have an icon.
	 */
	BitmapDescriptor[] bp = new BitmapDescriptor[7 + 4];
	/**
	 * Accent-free search text; it starts as the literal text null, which fetches send until the
	 * search field first changes.
	 */
	String qry = "null";
	/**
	 * Open-only toggle sent with each fetch, flipped between 0 and 1 by the third button.
	 */
	int opened = 0;
	int height = 0;

	/**
	 * Returns a BitmapDrawable's own bitmap; any other drawable is painted onto a new ARGB_8888
	 * bitmap of its intrinsic size, so it needs a positive intrinsic width and height, which
	 * createBitmap requires.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable)
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		else
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	protected String getServiceName()
	{
		return "mapa";
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.layout_mapy;
	}

	/**
	 * Order matters here: icons are built before any marker, the start point and preferred
	 * restaurant are read before the map is positioned, the menu tag is set before b4 can read it,
	 * and the URL is set before the first fetch. A missing or non-numeric lat or lon extra makes
	 * parseDouble throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		renderMarker();

		pol = getIntent().getStringExtra("pol");

		Intent i = getIntent();

		// lat and lon become the moving search center, while m_lat and m_lon below are parsed from
		// the same extras and stay fixed.
		lat = Double.parseDouble(i.getStringExtra("lat"));
		lon = Double.parseDouble(i.getStringExtra("lon"));

		m_lat = Double.parseDouble(i.getStringExtra("lat"));
		m_lon = Double.parseDouble(i.getStringExtra("lon"));

		boolean prefer = i.getBooleanExtra("prefer", false);

		if (prefer)
		{
			// Distance is passed as 0, since the preferred restaurant is not one of the fetched
			// rows.
			pref_mark = new class_marker(i.getStringExtra("db_name"), i.getStringExtra("name"), i.getIntExtra("nekourise", 0), i.getIntExtra("druh_rest", 0), 0, i.getDoubleExtra("Latitude", 0), i.getDoubleExtra("Longitude", 0), i.getStringExtra("tel"), i.getStringExtra("adr"));

			_pref = true;
		}
		// When Play services are not available a dialog is shown, but the setup below still runs.
		if (!checkPlayServices())
		{
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
			Dialog d = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
			d.show();
		}

		MapsInitializer.initialize(this);

		pd2 = new ProgressDialog(this);

		final Button b1 = (Button) findViewById(R.id.mapy_button1);
		b2 = (Button) findViewById(R.id.mapy_button2);
		final Button b3 = (Button) findViewById(R.id.mapy_button3);
		Button b4 = (Button) findViewById(R.id.mapy_button4);
		final LinearLayout menu = (LinearLayout) findViewById(R.id.context_menu);
		// Starts the menu hidden and tags it 0, which gives the b4 listener a tag to compare.
		slideToBottom(menu);

		Button cb5 = (Button) findViewById(R.id.context_btn0);
		cb5.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each menu button sets druh, fetches, then hides the menu; this one restores -1,
				// the starting filter.
				druh = -1;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		/** Bind with each item */
		Button cb1 = (Button) findViewById(R.id.context_btn1);
		cb1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 0;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb2 = (Button) findViewById(R.id.context_btn2);
		cb2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Button ids and druh values are not in the same order: btn2 sends 2, btn3 sends 1
				// and btn5 sends 3, so check the pairs before reordering buttons.
				druh = 2;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb3 = (Button) findViewById(R.id.context_btn3);
		cb3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 1;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});
		Button cb4 = (Button) findViewById(R.id.context_btn4);
		cb4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 4;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb6 = (Button) findViewById(R.id.context_btn5);
		cb6.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 3;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb15 = (Button) findViewById(R.id.context_btn6);
		cb15.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 5;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb16 = (Button) findViewById(R.id.context_btn7);
		cb16.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 6;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb7 = (Button) findViewById(R.id.context_btn8);
		cb7.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 7;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb8 = (Button) findViewById(R.id.context_btn9);
		cb8.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 8;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb9 = (Button) findViewById(R.id.context_btn10);
		cb9.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 9;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		Button cb10 = (Button) findViewById(R.id.context_btn11);
		cb10.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				druh = 10;
				new LongOperation().execute();
				slideToBottom(menu);
			}
		});

		final RelativeLayout swrap = (RelativeLayout) findViewById(R.id.swrap);
		final ImageButton sbutton = (ImageButton) findViewById(R.id.sbutton);
		final EditText sedit = (EditText) findViewById(R.id.sedit);

		swrap.setVisibility(View.GONE);

		sedit.setLines(1);
		// The IME action set here is the same code the editor listener compares below, so both
		// must change together.
		sedit.setImeOptions(6);
		sedit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// On that action the field drops focus and the soft keyboard is toggled; returning
				// true tells the editor the action was consumed.
				if (actionId == 6)
				{
					sedit.clearFocus();
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, 0);
					handled = true;
				}

				return handled;
			}
		});

		sedit.addTextChangedListener(new TextWatcher()
		{
			// A cancelled Timer cannot schedule again, so onTextChanged replaces it each time.
			private Timer timer = new Timer();
			private final long DELAY = 1000;

			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, final int count)
			{
				// Debounce: each change cancels the pending task and schedules a new one, so
				// typing three letters 300 ms apart starts only one fetch, 1000 ms after the last
				// letter. Timer threads may not touch views, hence the hop to the UI thread.
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{

								qry = methods.removeAccents(sedit.getText().toString());

								// Empty text hides the search bar but still fetches, now with an
								// empty qry.
								if (qry.equals(""))
								{
									swrap.setVisibility(View.GONE);
								}
								new LongOperation().execute();
							}
						});
					}

				}, DELAY);
			}
		});

		sbutton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		b1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity_mapy.this, Main_activity.class);
				// With CLEAR_TOP, if the main screen is already in the task, the screens above it,
				// this one included, are closed rather than a copy stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		b2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swrap.setVisibility(View.VISIBLE);
				sedit.requestFocus();
				// Posted so the keyboard request runs on a later pass, once the field made visible
				// above can take focus.
				sedit.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Show the keyboard
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(sedit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						sedit.requestFocus();
					}
				});
			}
		});

		b3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips opened between 0 and 1, relabels the button, and fetches again with the
				// new value.
				if (opened == 0)
				{
					opened = 1;

					b3.setText("Otevřené i zavřené");
				}
				else
				{
					opened = 0;
					b3.setText("Pouze otevřené");
				}
				new LongOperation().execute();
			}
		});

		b4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tag 0 is what slideToBottom sets, so a press shows the hidden menu; any other
				// tag hides it.
				if ((menu.getTag().equals("0")))
				{
					slideToTop(menu);
				}
				else
				{
					slideToBottom(menu);
				}
			}
		});

		GETHOSPODA_URL = getResources().getString(R.string.SERVER_URL) + "client/Nekourise/getNearest.php";

		FragmentManager myFM = getSupportFragmentManager();
		SupportMapFragment myMAPF = (SupportMapFragment) myFM.findFragmentById(R.id.mapy_map);

		// getMap can return null when the map is not ready; then the camera move, early preferred
		// marker and first fetch below are skipped.
		map = myMAPF.getMap();

		LatLng restPoint = new LatLng(lat, lon);

		if (map != null)
		{
			// Starts at zoom 14 on the intent point; later fetches move the camera only for the
			// preferred restaurant's first fit or after a map tap.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(restPoint, 14));
			map.setMyLocationEnabled(true);
			map.getUiSettings().setCompassEnabled(true);

			if (pref_mark != null)
			{

				Drawable bt1 = methods.resize(getResources().getDrawable(R.drawable.marker_blue), this);
				Drawable bt2 = methods.resize(getResources().getDrawable(R.drawable.restaurace), this);
				Bitmap b = overlay(drawableToBitmap(bt1), drawableToBitmap(bt2));

				// Drawn at once with index -1 so it shows before the first fetch, which clears the
				// map and draws it again with -2. Positions pass getLon() first and getLat()
				// second, the order every marker and bounds point in this class uses.
				Marker m = map.addMarker(new MarkerOptions().position(new LatLng(pref_mark.getLon(), pref_mark.getLat())).title(pref_mark.getName()).snippet("" + i).icon(BitmapDescriptorFactory.fromBitmap(b)));
				markerHash.put(m, -1);
			}

			new LongOperation().execute();
		}

		// Only list rows are made draggable, in onPostExecute, so i here is a non-negative row
		// index. A long press opens that row's detail screen; the dragged marker is then replaced
		// by a new one at the row's position with the same index so it does not stay moved.
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
		{

			@Override
			public void onMarkerDragStart(Marker marker)
			{
				int i = markerHash.get(marker);

				Intent in = new Intent(activity_mapy.this, Activity_restaurace.class);

				in.putExtra("db_name", markers.get(markerHash.get(marker)).getDb_name());
				in.putExtra("lat", lat);
				in.putExtra("lon", lon);
				startActivity(in);

				// Removing the old entry before putting the new one keeps a single markerHash
				// entry per row.
				marker.remove();
				markerHash.remove(marker);

				Marker m = map.addMarker(new MarkerOptions().position(new LatLng(markers.get(i).getLon(), markers.get(i).getLat())).title(markers.get(i).getName()).icon(bp[markers.get(i).getDruh()]).snippet(markers.get(i).getTel() + "\n" + markers.get(i).getAdr()));
				markerHash.put(m, i);

			}

			@Override
			public void onMarkerDragEnd(Marker marker)
			{

			}

			@Override
			public void onMarkerDrag(Marker marker)
			{

			}
		});

		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{

			// Null keeps the default window frame, with getInfoContents supplying the body.
			@Override
			public View getInfoWindow(Marker arg0)
			{
				return null;
			}

			@Override
			public View getInfoContents(Marker marker)
			{

				View v = getLayoutInflater().inflate(R.layout.infowindow, null);

				TextView adress = (TextView) v.findViewById(R.id.infow_adress);
				TextView telefon = (TextView) v.findViewById(R.id.infow_telefon);
				TextView name = (TextView) v.findViewById(R.id.infow_name);

				// Negative indices mark the preferred restaurant, which is not in the list
				if (markerHash.get(marker) < 0)
				{
					adress.setText(pref_mark.getAdr());
					telefon.setText(pref_mark.getTel());
					name.setText(pref_mark.getName());
				}
				else
				{
					adress.setText(markers.get(markerHash.get(marker)).getAdr());
					// Only list rows have the "+420 " prefix stripped from the phone number.
					telefon.setText(markers.get(markerHash.get(marker)).getTel().replace("+420 ", ""));
					name.setText(markers.get(markerHash.get(marker)).getName());
				}

				return v;
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng point)
			{
				// A tap makes the tapped point the new search center and asks the next result to
				// move the camera.
				Log.d("Map", "Map clicked");
				lat = point.latitude;
				lon = point.longitude;
				doZoom = true;
				new LongOperation().execute();
			}
		});

		// Only redraws an existing line; each later fetch draws it again to the fixed start point,
		// so the live end lasts until the next fetch.
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
		{
			@Override
			public void onMyLocationChange(Location loc)
			{
				if (map != null)
				{
					if (poly != null && pref_mark != null)
					{
						poly.remove();
						poly = map.addPolyline(new PolylineOptions().color(Color.argb(150, 112, 109, 255)).add(new LatLng(pref_mark.getLon(), pref_mark.getLat()), new LatLng(loc.getLatitude(), loc.getLongitude())).width(6.0f));
					}
				}
			}
		});

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			// Same debounce as the search field with 100 ms: only the last camera change of a
			// burst is checked.
			private Timer tme = new Timer();
			final long DEL = 100;
			float oldZoom = 00.0f;

			@Override
			public void onCameraChange(final CameraPosition cam)
			{
				tme.cancel();
				final CameraPosition cme = cam;
				tme = new Timer();
				tme.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// Fetches only when no fetch is running, a box exists and the new
								// center left it. Example: if bounds spans latitudes 49.1 to 49.3
								// and the camera settles at 49.35, lat and lon move there and a
								// fetch starts.
								if (register_map)
								{
									if (bounds != null)
									{
										if (!bounds.contains(cme.target))
										{
											oldZoom = map.getCameraPosition().zoom;
											lat = cme.target.latitude;
											lon = cme.target.longitude;

											new LongOperation().execute();
										}
									}
								}
							}
						});

					}
				}, DEL);

			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{

			@Override
			public boolean onMarkerClick(Marker arg0)
			{
				// Returning true consumes the click, so the map skips its default handling, such
				// as centering on the marker, and only the info window opens.
				arg0.showInfoWindow();
				return true;
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{

			@Override
			public void onInfoWindowClick(Marker marker)
			{
				// Opens the detail screen for the chosen restaurant, passing the current search
				// center as well as its db_name.
				Intent i = new Intent(activity_mapy.this, Activity_restaurace.class);

				// Negative indices mark the preferred restaurant, which is not in the list
				i.putExtra("db_name", markerHash.get(marker) < 0 ? pref_mark.getDb_name() : markers.get(markerHash.get(marker)).getDb_name());
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);

				startActivity(i);

			}
		});
	}

	/**
	 * Hides the view and tags it 0; the b4 listener reads this tag to tell the menu's state.
	 */
	public void slideToBottom(View view)
	{
		view.setVisibility(View.GONE);
		view.setTag("0");
	}

	/**
	 * Shows the view and tags it 1, the counterpart of slideToBottom.
	 */
	public void slideToTop(View view)
	{
		view.setVisibility(View.VISIBLE);

		view.setTag("1");
	}

	@Override
	public void onBackPressed()
	{
		final RelativeLayout swrap = (RelativeLayout) findViewById(R.id.swrap);
		final EditText sedit = (EditText) findViewById(R.id.sedit);

		// While the search bar is open, back closes it and clears the query instead of leaving the
		// screen.
		if (swrap.getVisibility() == View.VISIBLE)
		{
			// Clearing the text also fires the search watcher, which schedules another fetch one
			// second later besides the one started below.
			sedit.setText("");
			swrap.setVisibility(View.GONE);
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// Hide the keyboard
			inputManager.toggleSoftInput(0, 0);
			// Set directly so the immediate fetch sends an empty query without waiting for the
			// watcher.
			qry = "";
			sedit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			new LongOperation().execute();

			methods.hideKeyboard(this, sedit);
			sedit.onEditorAction(EditorInfo.IME_ACTION_DONE);

		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Builds each bp icon by drawing a category icon over the shared marker_color pin; the if
	 * chain covers indices 0 to 10, matching the array length of 11.
	 */
	public void renderMarker()
	{
		Drawable d = methods.resize(getResources().getDrawable(R.drawable.marker_color), this);
		Drawable ic = null;

		for (int i = 0; i < bp.length; i++)
		{
			if (i == 0)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.restaurace), this);
			}
			else if (i == 1)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.pivnice), this);
			}
			else if (i == 2)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.kavarna), this);
			}
			else if (i == 3)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.ostatni), this);
			}
			else if (i == 4)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.bistro), this);
			}
			else if (i == 5)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.bar), this);
			}
			else if (i == 6)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.cukrarna), this);
			}
			else if (i == 7)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.vinarna), this);
			}
			else if (i == 8)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.pizzerie), this);
			}
			else if (i == 9)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.cajovna), this);
			}
			else if (i == 10)
			{
				ic = methods.resize(getResources().getDrawable(R.drawable.rozvoz), this);
			}

			bp[i] = BitmapDescriptorFactory.fromBitmap(methods.overlay(methods.drawableToBitmap(d), methods.drawableToBitmap(ic)));
		}

	}

	/**
	 * Returns true only on SUCCESS. A recoverable problem shows the Play services dialog, any
	 * other finishes the activity, and both return false.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i("log_tag", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Adds 0.5 before truncating, which rounds to the nearest pixel: 24 dp at density 1.33 gives
	 * 31.92 + 0.5 = 32.42, stored as 32.
	 */
	public int dpToPx(int dp)
	{
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Scales to 24 by 28 dp without filtering; the cast requires a BitmapDrawable and throws for
	 * any other drawable.
	 */
	public Drawable resize(Drawable image)
	{
		Bitmap b = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dpToPx(24), dpToPx(28), false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * The result takes bmp1's size and config; bmp2 is drawn over it from the top-left corner, so
	 * any part of bmp2 beyond bmp1's size is cut off.
	 */
	public Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
	{
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, 0, 0, null);

		return bmOverlay;

	}

	// Free resources
	@Override
	protected void onDestroy()
	{
		// Markers are removed while map is still set. After this the map and list are not used:
		// a fetch still pending sees map null, and camera checks see register_map false.
		map.clear();
		markers = null;
		map = null;
		register_map = false;
		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * One fetch: onPreExecute blocks camera fetches and shows the help bar, doInBackground posts
	 * and parses into page, onPostExecute swaps page into markers and redraws. Each task reads the
	 * shared fields when its doInBackground runs, not when it was created.
	 */
	private class LongOperation extends AsyncTask<String, String, String>
	{
		boolean img_success = false;
		Bitmap img_bitmap;
		// Parsed off the UI thread, the rows replace markers in onPostExecute.
		ArrayList<class_marker> page = new ArrayList<class_marker>();

		@Override
		protected String doInBackground(String... params)
		{

			// result stays empty when the request or the read fails; parsing that throws
			// JSONException, page stays empty, and onPostExecute then removes the list markers.
			String result = "";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Read on the worker thread; the "" + concatenation turns a null pol or qry into the
			// text null.
			nameValuePairs.add(new BasicNameValuePair("lon", "" + lon));
			nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));
			nameValuePairs.add(new BasicNameValuePair("qry", "" + qry));
			nameValuePairs.add(new BasicNameValuePair("druh", "" + druh));
			nameValuePairs.add(new BasicNameValuePair("pol", "" + pol));
			nameValuePairs.add(new BasicNameValuePair("opened", "" + opened));
			nameValuePairs.add(new BasicNameValuePair("loaded", "" + loaded));
			nameValuePairs.add(new BasicNameValuePair("nekourise", "" + 0));
			nameValuePairs.add(new BasicNameValuePair("enable", methods.getEnabled(activity_mapy.this)));

			// http post
			try
			{
				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httppost = new HttpPost(GETHOSPODA_URL);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Asks for gzip; getUngzippedContent below wraps the body in a gzip stream only
				// when the response declares gzip encoding, so plain replies still read.
				httppost.setHeader("Accept-Encoding", "gzip");
				httppost.setHeader("Content-Encoding", "gzip");
				httppost.setHeader("User-Agent", "gzip");

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = AndroidHttpClient.getUngzippedContent(entity);
			}
			catch(Exception e)
			{
				Log.e("log_tag", "Error in http connection " + e.toString());
			}

			// convert response to string
			try
			{
				// Reads through an 8-character buffer and joins the lines back with newlines.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
				Log.i("log_tag", "" + result);
			}
			catch(Exception e)
			{
				Log.e("log_tag", "Error converting result " + e.toString());
			}

			String dname = "null";

			try
			{
				// A missing key throws JSONException, which ends parsing at that row; rows added
				// to page before it are kept and shown.
				JSONArray jArray = new JSONArray(result);
				for(int i = 0; i < jArray.length(); i++)
				{

					JSONObject json_data = jArray.getJSONObject(i);

					// Kept only so the error log can name the last row reached.
					dname = json_data.getString("name");

					class_marker mMark = new class_marker(json_data.getString("db_name"), json_data.getString("name"), json_data.getInt("nekourise"), json_data.getInt("druh_rest"), Double.parseDouble(json_data.getString("distance")), Double.parseDouble(json_data.getString("Latitude")), json_data.getDouble("Longitude"), json_data.getString("telefon"), json_data.getString("adress"));

					page.add(mMark);

					for(int c = 0; c < page.size(); c++)
					{
						if(mMark.getLat() == page.get(i).getLat() && mMark.getLon() == page.get(i).getLon())
						{

						}
					}
				}
			}

			catch(JSONException e)
			{
				Log.e("log_tag", "Error parsing data @ Listek " + e.toString() + "---" + dname);
			}

			return "Executed";
		}

		/**
		 * Runs on the UI thread: swaps page into markers, redraws each row with its category icon
		 * and index, redraws the preferred restaurant and its line, then computes the inner box
		 * that gates camera fetches.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			// The screen was closed while this fetch ran.
			if (map == null)
				return;
			// Each fetch replaces the whole result set. The list and marker map are emptied here
			// on the UI thread, together with the drawn markers.
			markers.clear();
			markerHash.clear();
			markers.addAll(page);
			for(int j = 0; j < markers.size(); j++)
			{
				for(int c = 0; c < markers.size(); c++)
				{
					if((markers.get(j).getLat() == markers.get(c).getLat() && markers.get(j).getLon() == markers.get(c).getLon()) && j != c)
					{
					}
				}
			}

			// clear also removes the preferred marker and the line, which is why both are drawn
			// again below.
			map.clear();
			for(int i = 0; i < markers.size(); i++)
			{
				// getDruh() indexes bp directly, so it must lie in 0 to 10; setDraggable lets a
				// long press reach the drag listener, which opens the details.
				Marker m = map.addMarker(new MarkerOptions().position(new LatLng(markers.get(i).getLon(), markers.get(i).getLat())).title(markers.get(i).getName()).icon(bp[markers.get(i).getDruh()]).snippet(markers.get(i).getTel() + "\n" + markers.get(i).getAdr()));

				markerHash.put(m, i);

				m.setDraggable(true);
			}
			if (pref_mark != null)
			{
				Drawable bt1 = methods.resize(getResources().getDrawable(R.drawable.marker_blue), activity_mapy.this);
				Drawable ic = null;
				Context c = activity_mapy.this;
				// The pin icon follows the preferred restaurant's category; only codes 0 to 10
				// assign ic.
				if (pref_mark.getDruh() == 0)
					ic = methods.resize(getResources().getDrawable(R.drawable.restaurace), c);
				else if (pref_mark.getDruh() == 1)
					ic = methods.resize(getResources().getDrawable(R.drawable.pivnice), c);
				else if (pref_mark.getDruh() == 2)
					ic = methods.resize(getResources().getDrawable(R.drawable.kavarna), c);
				else if (pref_mark.getDruh() == 3)
					ic = methods.resize(getResources().getDrawable(R.drawable.ostatni), c);
				else if (pref_mark.getDruh() == 4)
					ic = methods.resize(getResources().getDrawable(R.drawable.bistro), c);
				else if (pref_mark.getDruh() == 5)
					ic = methods.resize(getResources().getDrawable(R.drawable.bar), c);
				else if (pref_mark.getDruh() == 6)
					ic = methods.resize(getResources().getDrawable(R.drawable.cukrarna), c);
				else if (pref_mark.getDruh() == 7)
					ic = methods.resize(getResources().getDrawable(R.drawable.vinarna), c);
				else if (pref_mark.getDruh() == 8)
					ic = methods.resize(getResources().getDrawable(R.drawable.pizzerie), c);
				else if (pref_mark.getDruh() == 9)
					ic = methods.resize(getResources().getDrawable(R.drawable.cajovna), c);
				else if (pref_mark.getDruh() == 10)
					ic = methods.resize(getResources().getDrawable(R.drawable.rozvoz), c);

				// The line runs from the preferred restaurant to the fixed start point; the
				// location listener later moves its end to the current position.
				poly = map.addPolyline(new PolylineOptions().color(Color.argb(150, 112, 109, 255)).add(new LatLng(pref_mark.getLon(), pref_mark.getLat()), new LatLng(m_lat, m_lon)).width(6.0f));

				Bitmap b = overlay(drawableToBitmap(bt1), drawableToBitmap(ic));

				final Marker pref_map_marker = map.addMarker(new MarkerOptions().position(new LatLng(pref_mark.getLon(), pref_mark.getLat())).title(pref_mark.getName()).snippet("" + pref_mark.getDb_name()).icon(BitmapDescriptorFactory.fromBitmap(b)));
				// -2 marks the preferred restaurant for the info window and click handlers, which
				// test only for a negative value.
				markerHash.put(pref_map_marker, -2);

				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{

					}

				});

				// Only the first redraw fits both points with 30 px padding; later fetches leave
				// the camera alone here.
				if (_pref)
				{
					_pref = false;

					LatLngBounds.Builder bui = new LatLngBounds.Builder();
					bui.include(pref_map_marker.getPosition());
					bui.include(new LatLng(m_lat, m_lon));

					LatLngBounds bou = bui.build();

					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bou, 30);
					map.animateCamera(cu);
				}

			}

			if (markers.size() > 0)
			{
				if (map != null)
				{
				}
				// Box around all rows, using the same getLon-then-getLat order as the markers.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for(class_marker marker : markers)
				{
					builder.include(new LatLng(marker.getLon(), marker.getLat()));
				}
				bounds = builder.build();

				LatLng topRight = bounds.northeast;
				LatLng bottomLeft = bounds.southwest;

				LatLng center = new LatLng((topRight.latitude + bottomLeft.latitude) / 2.0, (topRight.longitude + bottomLeft.longitude) / 2.0);

				// tmp code to find corner points
				double distX = Math.abs(topRight.latitude - bottomLeft.latitude);
				// The inner box keeps the center and a quarter of each span on both sides, so it
				// is half as tall and half as wide. Example: rows spanning latitude 49.0 to 49.4
				// give center 49.2, distX 0.1 and an inner range of 49.1 to 49.3.
				distX = distX / 4;
				double distY = Math.abs(topRight.longitude - bottomLeft.longitude);
				distY = distY / 4;

				// The builder works out the south-west and north-east corners from the two points
				// itself, so which point gets which name does not matter.
				topRight = new LatLng(center.latitude - distX, center.longitude - distY);
				bottomLeft = new LatLng(center.latitude + distX, center.longitude + distY);

				LatLngBounds.Builder builder1 = new LatLngBounds.Builder();
				builder1.include(topRight);
				builder1.include(bottomLeft);
				bounds = builder1.build();

				if (doZoom)
				{
					// Several rows: fit the inner box with 20 px padding. One row: center on it at
					// zoom 14.
					if (markers.size() > 1)
					{
						int padding = 20;
						// on below line we are changing camera position.
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
						map.animateCamera(cu);
					}
					else
					{
						if (markers.size() > 0)
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(markers.get(0).getLon(), markers.get(0).getLat()), 14));
					}
					doZoom = false;
				}
			}

			findViewById(R.id.help_bar).setVisibility(View.GONE);

			// Camera moves can start fetches again from here on.
			register_map = true;
		}

		@Override
		protected void onPreExecute()
		{
			// A search timer may start a fetch after the screen was closed.
			if (map == null)
			{
				// Cancelling before the background work starts means AsyncTask calls onCancelled
				// instead of onPostExecute, so nothing is redrawn.
				cancel(true);
				return;
			}
			// Blocks camera-driven fetches until onPostExecute sets it back; the help bar stays
			// visible while loading.
			register_map = false;
			pd2.setTitle("Vyčkejte chvíli");
			pd2.setMessage("Načítám nejbližší restaurace restaurace");

			findViewById(R.id.help_bar).setVisibility(View.VISIBLE);
		}
	}

}
