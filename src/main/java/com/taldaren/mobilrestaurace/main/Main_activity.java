/*
 * Main screen of the app: it finds the device location, shows nearby restaurants on an embedded
 * map and launches the feature screens. On start it clears the cache directory, checks the
 * server's version file and, when Play services are available, animates the buttons and starts a
 * location search. GPS and network fixes arrive in onLocationChanged, and a 500 ms polling
 * Runnable waits for them for about ten seconds; a manually entered address geocoded by Geocode
 * can take their place. Once lat and lon are set, initPosition prepares the map and
 * DownloadMarkers posts the position, parses the JSON reply and draws category icons. Camera moves
 * that leave the stored bounds start a new download.
 */
package com.taldaren.mobilrestaurace.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme;
import com.taldaren.mobilrestaurace.kofola.kofola;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.lostConnectionDialog;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.nekourise.class_marker;
import com.taldaren.mobilrestaurace.nekourise.nekourise;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.pivovar.Main;
import com.taldaren.mobilrestaurace.slevy.Slevy;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.GPSTracker;
import com.taldaren.mobilrestaurace.utils.WorkaroundMapFragment;
import com.taldaren.mobilrestaurace.utils.methods;
import com.nullwire.trace.ExceptionHandler;


import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for fixes from both the GPS and network providers registered in initGPS. Throughout the
 * class, a null lat means no location is known yet.
 */
public class Main_activity extends BaseActivity implements LocationListener{

	/**
	 * Compared as an integer with the server's version file in GetStringFromUrl, so it must stay
	 * parseable by Integer.parseInt.
	 */
	public String MAIN_VERSION = "12";// <= aktualni verze aplikace
	GPSTracker tracker;
	/**
	 * Lets showSettingsAlert show only one alert at a time; the alert's dismiss listener clears it
	 * again.
	 */
	boolean isLocationDialogShowing=false;
	/**
	 * Set in onCreate from the SERVER_URL resource before any download can start; DownloadMarkers
	 * posts to it.
	 */
	String DOWNLOAD_MARKERS;

	ProgressDialog pd;
	/**
	 * Response stream of a marker download, opened and consumed inside
	 * DownloadMarkers.doInBackground.
	 */
	InputStream is;
	/**
	 * False from a download's onPreExecute until its markers are drawn; the camera listener starts
	 * no new download while it is false.
	 */
	boolean register_map=false;
	GoogleMap map;
	/**
	 * Box around the middle of the last drawn marker set; a camera target outside it triggers a
	 * reload. It stays null until a download returns at least two markers.
	 */
	LatLngBounds bounds;
	/**
	 * Only the first download with several markers animates the camera; later ones leave the view
	 * where the user put it.
	 */
	boolean first=true;
    LocationManager mLocationManager;

	/**
	 * Point sent to the server as device_lat/device_lon: the found location at first, then the
	 * camera target after the user pans.
	 */
	double map_lat, map_lon;

	/**
	 * Deletes depth first, children before their directory, because File.delete does not remove a
	 * non-empty directory. The directory passed in is deleted as well.
	 */
	static public void deleteDirectoryTree(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteDirectoryTree(child);
	        }
	    }

	    fileOrDirectory.delete();
	}

	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDoubleExtra returns 0 when the extra is absent, and 0 is turned into null, so only a
        // caller-supplied nonzero coordinate skips the location search in initGPS. A real
        // coordinate of exactly 0 counts as absent.
        lat = getIntent().getDoubleExtra("lat", 0);
        lat = lat == 0 ? null : lat;

        lon = getIntent().getDoubleExtra("lon", 0);
        lon = lon == 0 ? null : lon;

        tracker = new GPSTracker(this);
        // Paired with unregisterReceiver in onDestroy; it must not be registered a second time
        // without that.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        deleteDirectoryTree(getCacheDir()); // smazeme cache

        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
		pd.setTitle("Hledám polohu!");
		pd.setMessage("");
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {// zruseni zastavi hledani polohy a nabidne nastaveni GPS
			@Override
			public void onCancel(DialogInterface dialog) {
				stopRepeatingTask();
				showSettingsAlert();
				// Reset so a later search gets its full timeout again.
				mTime=0;
				pd.dismiss();
			}
		});
				
		DOWNLOAD_MARKERS=getResources().getString(R.string.SERVER_URL)+"client/getHospoda_first10.php";
        // Offline, nothing below runs here. onResume still calls initButtons and initGPS, and
        // initGPS checks connectivity itself.
        if (methods.isConnected(this)==true){
	        	// Runs in the background; its onPostExecute shows the update dialog when the
	        	// server number is higher.
	        	new GetStringFromUrl().execute(getResources().getString(R.string.SERVER_URL)+"client/version_android.txt");
	        
	        ExceptionHandler.register(this, "http://crash-reports.example/server.php");

	        // The map and buttons need Play services. Without them, only a non-cancelable error
	        // dialog is shown.
	        int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        if (state == ConnectionResult.SUCCESS) {
	            initButtons(); // inicializace tlačítek
	            initGPS();
	        } else {
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(state, this, -1);
	            dialog.setCancelable(false);
	            dialog.show();
	        }
        }
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(mConnReceiver);
        // Also unregisters the location listener, so no fix arrives after the activity is gone.
        stopRepeatingTask();
        super.onDestroy();
    }
    @Override
    protected int getLayoutResourceId() {
    	return R.layout.activity_main;
    }
    @Override
    protected String getServiceName() {
    	return "main";
    }
    /**
     * onResume follows onCreate, so on first launch the buttons animate twice and initGPS runs
     * twice. Returning from the GPS settings screen also lands here and retries the search while
     * lat is still null.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (state == ConnectionResult.SUCCESS) {
            initButtons(); // inicializace tlačítek
            initGPS();
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(state, this, -1);
            dialog.setCancelable(false);
            dialog.show();
        }
    }
    /**
     * Starts a search only when online and no coordinates are known. It registers this listener
     * with both providers with zero minimum time and distance, so the first fix from either one
     * counts. It then starts the 500 ms checker and the progress dialog. When tracker reports that
     * location cannot be obtained, it asks the user to enable GPS instead.
     */
    public void initGPS(){
        if(methods.isConnected(this)){
        	if(lat == null){
        		tracker.getLocation(); // zjistíme polohu
                    if(tracker.canGetLocation()==false) { // pokud není GPS povolené, nebo jI nemůžeme použít
                        lat = null;
                        showSettingsAlert();    // vyskočí okénko s otázkou na povolení GPS
                    }
                    else {
                        if (lat == null){ // pokud nejsou zadány souřadnice, tak je najdeme
                            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); //spusteni hledani GPS
                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this); // zkusí i síť

                            // The Handler is bound to the UI thread's looper, so every checker run
                            // happens on the UI thread. stopRepeatingTask sets it to null, which
                            // ends the rescheduling.
                            mHandler = new Handler();
                            startRepeatingTask();
                            pd.show();
                            mTime=0;
                        }
                     }
                    }
        	}
    }
	/**
	 * Null whenever no search is running; the checker reschedules itself only while it is
	 * non-null.
	 */
	private Handler mHandler;
    
    /**
     * Runs the first check at once; each later check is scheduled by the previous one.
     */
    void startRepeatingTask(){ // po 10 secrundach prestane hledat GPS
		mStatusChecker.run(); 
	}
 
	/**
	 * May be called repeatedly: each step checks for null. It is used on timeout, on success, on
	 * dialog cancel and in onDestroy.
	 */
	void stopRepeatingTask(){
		if(mHandler!=null){
			mHandler.removeCallbacks(mStatusChecker);
		}
		mHandler=null;
		if(mLocationManager!=null) mLocationManager.removeUpdates(this);
	}    
    
	/**
	 * Added to mTime on each check that finds no location.
	 */
	private int mInterval = 500; // interval kontroly polohy v ms
	private int mTime=0;
	/**
	 * Each run first tests the timeout, then either uses the location or waits 500 ms more. mTime
	 * is (k-1)*500 at run k, so the timeout fires at run 22, about 10500 ms after the start. After
	 * a timeout, lat is still null and the else branch runs, but mHandler is already null, so
	 * nothing is rescheduled. Geocode.onPostExecute also calls run directly once it has set lat.
	 */
	Runnable mStatusChecker = new Runnable() {
        @Override 
        public void run() {
        	Log.i("log_tag", "GPS LOC");
			if(mTime>10000 ){
				stopRepeatingTask(); // zastav hledani GPS a vyskoc hlaska
				showSettingsAlert();
				mTime=0;
				pd.dismiss();
				Log.i("log_tag", "TIMEOUT");
			}
			if(lat!=null){// pokud poloha je, tak vypni a hledej dalsi
				// DownloadMarkers is started before initPosition, but its onPostExecute runs on
				// this UI thread. It cannot run until initPosition has finished and assigned map.
				// Its background part reads map_lat and map_lon, so they are set first.
				map_lat=lat;
				map_lon=lon;
				new DownloadMarkers().execute();
				pd.dismiss();
				stopRepeatingTask();
				initPosition();
			}
			else{
				// mTime only counts checks; real time may be longer if the UI thread is busy.
				mTime+=mInterval;
				if(mHandler!=null){
					mHandler.postDelayed(mStatusChecker, mInterval);
				}
			}
        }
	};
    /**
     * Runs on every connectivity change. A missing NetworkInfo (no such radio) counts as
     * disconnected, so the dialog opens only when neither Wi-Fi nor mobile data is connected.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() { // pokud není připojen k internetu, vyskočí okénko 
            @Override
            public void onReceive(Context context, Intent intent) {
            	boolean isWifi=false, isMobile=false;
            	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null)
                      isWifi = networkInfo.isConnected();
                
                networkInfo=connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo != null)
                    isMobile = networkInfo.isConnected();
                   
                if(isWifi==false && isMobile==false){
                	 // začátek vyskakovacího okna o spojení s internetem
                	Intent intentone= new Intent(context.getApplicationContext(), lostConnectionDialog.class);
                    // NEW_TASK is needed to start an activity from a receiver's Context, and
                    // CLEAR_TOP brings an existing instance of the dialog forward.
                    intentone.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentone);
                }
            }
    };
    /**
     * Needs non-null lat and lon: both are unboxed for the reverse geocoder and the first camera
     * position. It publishes the position, wires the map inside the scroll view, sizes it to three
     * quarters of the screen height and installs the marker, long-press and camera listeners.
     */
    private void initPosition(){
		getMyLocationAddress();
		((Globals) getApplication()).setLat(lat);
		((Globals) getApplication()).setLon(lon);
		final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
		((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map))
        	.setListener(new WorkaroundMapFragment.OnTouchListener() {

            @Override
            public void onTouch() {
                // Stops the enclosing ScrollView from taking over a drag that starts on the map,
                // so panning moves the map and not the page.
                scroll.requestDisallowInterceptTouchEvent(true);
                
            }
        });
		
	    int state2 = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (state2 == ConnectionResult.SUCCESS) {
			WorkaroundMapFragment mySupportMapFragment = ((WorkaroundMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.main_map));// vytahne mapu
			// The rest of the setup, including all listeners, is skipped while map is null.
			map = mySupportMapFragment.getMap();
			
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(state2, this,
					-1);
			dialog.setCancelable(false);
			dialog.show();
			
		}
		
		if (map != null) {
			map.setMyLocationEnabled(true);
			final CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLngZoom( new LatLng(lat, lon), 17);
			
			map.moveCamera(cameraUpdate);// posun mapy na aktualni polohu
			
			WindowManager w = getWindowManager();
			int measuredHeight;

			// getSize needs API 13. Older devices use getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				w.getDefaultDisplay().getSize(size);
				measuredHeight = size.y;
			} else {
				Display d = w.getDefaultDisplay();
				measuredHeight = d.getHeight();
			}
			Log.i("log_tag",measuredHeight+"");
			SupportMapFragment mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map));

			ViewGroup.LayoutParams params = mMap.getView().getLayoutParams();
			if (params != null) {
				// For example, a 1920 px tall display gives a map 1440 px high.
				params.height =  (int) (measuredHeight*0.75);
				mMap.getView().setLayoutParams(params);
			}
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location arg0) {

				}
			});
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker arg0) {  // pokud klinu na hospodu, tak spusti detail hospody Activity_restaurace
					Intent i= new Intent(Main_activity.this,Activity_restaurace.class);
					
					// The snippet holds the marker's index into markers as text, set when the
					// markers are drawn. lat and lon are non-null here because initPosition runs
					// only after a location is known.
					i.putExtra("db_name", markers.get(Integer.parseInt(arg0.getSnippet())).getDb_name());
					i.putExtra("lat",""+lat);
					i.putExtra("lon",""+lon);
					
					startActivity(i);
					return true;
				}
			});
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
				}
			});
			// The hidden panel starts hidden and only the long-press listener below shows it.
			findViewById(R.id.hidewrap).setVisibility(View.GONE);
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {// po druhem dlouhem podrzeni mapy zobraz skryty panel

				@Override
				public void onMapLongClick(LatLng latLng) {
					
					// mapClick is never reset, so the second long press and every later one shows
					// the panel; each press vibrates for 100 ms.
					mapClick++;
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					 v.vibrate(100);
					if(mapClick>=2){
						findViewById(R.id.hidewrap).setVisibility(View.VISIBLE);
					}
				}
			});
			
			// když posunu mapu, tak najdu nové body na map
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				// Debounce: every camera change cancels the pending timer and schedules a new
				// check 100 ms later, so only the last change of a quick series is acted on.
				final long DEL = 100;
				float oldZoom = 0;

				private Timer tme = new Timer();
				
				@Override
				public void onCameraChange(CameraPosition cam) {
					// A cancelled Timer cannot schedule again, so a new one is created for each
					// change.
					tme.cancel();
					final CameraPosition cme = cam;
					tme = new Timer();
					tme.schedule(new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the Timer's own thread; the map and
							// AsyncTask.execute need the UI thread, hence the hop.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Reloads only when the previous markers are drawn, a box
									// exists and the new center lies outside it; panning within
									// the middle of the current markers starts no download.
									if (register_map == true && cme.target != null
											&& bounds!=null 
											&& !bounds.contains(cme.target)) {// pokud uz je nalezeno.
										oldZoom = map.getCameraPosition().zoom;
										map_lat=cme.target.latitude;
										map_lon=cme.target.longitude;
										if (map != null) {
											new DownloadMarkers().execute();
										}
									}
								}
							});
						}
					}, DEL);
				}
			});
			
		}
	}
	/**
	 * All eleven views share onClickListener, which dispatches on the view id. The array size must
	 * match the number of ids filled in.
	 */
	private void initButtons(){// ikonky tlačítek
    	
    	ImageView restart[] = new ImageView[11];
    	
    	restart[0] = (ImageView)findViewById(R.id.rel_listky);
    	
        restart[1] = (ImageView)findViewById(R.id.rel_mapa);// mapa tlačítko
        
        restart[2] = (ImageView)findViewById(R.id.rel_poledni);

        restart[3] = (ImageView)findViewById(R.id.rel_dovezeme);
        
        restart[4] = (ImageView)findViewById(R.id.rel_cisnik);
        
        restart[5] = (ImageView)findViewById(R.id.rel_slevy);
        
        restart[6] = (ImageView)findViewById(R.id.rel_mega);

        restart[7] = (ImageView)findViewById(R.id.rel_nekouri);
        
        restart[8] = (ImageView)findViewById(R.id.rel_pivo);
        
        restart[9] = (ImageView)findViewById(R.id.rel_kofola);
        
        restart[10] = (ImageView)findViewById(R.id.rel_pivovar);
		
        if(getIntent().getBooleanExtra("kofola", false)==true){
        	
        }
        for(int i=0;i<restart.length;i++){
        	
        	// A fresh Animation for each view because the start offset belongs to the Animation.
        	// With i*120 ms, the eleventh icon starts 1200 ms after the first.
        	Animation slideLeft=AnimationUtils.loadAnimation(this, R.anim.slide_left);
        	slideLeft.reset();
        	slideLeft.setStartOffset(i*120);

        	restart[i].startAnimation(slideLeft);
        	restart[i].setOnClickListener(onClickListener);
    	}
	}
	/**
	 * Each case opens one screen and passes the location in one of two forms. Main, kofola,
	 * Activity_mega and nekourise get Double extras. The others get the text of the Double. When
	 * lat is null, fixed fallback coordinates in the same form overwrite both extras.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View view) {
			Intent i;
			switch(view.getId())
			{
			case R.id.rel_pivovar:
				i= new Intent(Main_activity.this,Main.class);
				// lat here goes in as a Serializable Double, null included. Without a location it
				// is replaced by fixed coordinates, as doubles too, which is what the screen reads.
				i.putExtra("lat",lat);
				i.putExtra("lon",lon);
                if(lat==null){
                	i.putExtra("lat",49.7494215);
    				i.putExtra("lon",15.3386949);
    				startActivity(i);
                }
                else{
                	startActivity(i);
                }
   	    		break;
			case R.id.rel_pivo:
				i= new Intent(Main_activity.this,Activity_pivo.class);// pivo listky
		    	
		    	// ""+lat gives text such as "50.1"; when lat is null the "null" text is
		    	// overwritten by the fallback strings before the start.
		    	i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				// "pol" tells Listky and the other receivers which mode to open; rel_listky sends
				// "0" and rel_poledni sends "1" to the same Listky screen.
				i.putExtra("pol","0");
				if(lat==null){
	    			i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
			case R.id.rel_kofola:
				i= new Intent(Main_activity.this,kofola.class);
				i.putExtra("lat",lat);
				i.putExtra("lon",lon);
                if(lat==null){
                	i.putExtra("lat",49.7494215);
    				i.putExtra("lon",15.3386949);
    				startActivity(i);
                }
                else{
                	startActivity(i);
                }
		    	break;
		    	
			case R.id.rel_listky:// omnia listky
				i= new Intent(Main_activity.this,Listky.class);
				i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				i.putExtra("pol","0");
				if(lat==null){
	    			i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
		    	
			case R.id.rel_mapa:// mapy
				i= new Intent(Main_activity.this,activity_mapy.class);
				i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				if(lat==null){
	    			i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
		    	
			// Same screen as rel_listky; only pol differs.
			case R.id.rel_poledni:// polední omnia 
				i= new Intent(Main_activity.this,Listky.class);
				i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				i.putExtra("pol","1");
				if(lat==null){
	    			i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
		    	
			case R.id.rel_dovezeme://dovezeme
				i= new Intent(Main_activity.this,Activity_dovezeme.class);
				i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				i.putExtra("pol","0");
				if(lat==null){
					i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
					startActivity(i);
				} else{
					startActivity(i);
				}
		    	break;
		    	
			case R.id.rel_slevy:// slevy
				i= new Intent(Main_activity.this,Slevy.class);
				i.putExtra("lat",""+lat);
				i.putExtra("lon",""+lon);
				i.putExtra("pol","1");
				if(lat==null){
	    			i.putExtra("lat","49.7494215");
					i.putExtra("lon","15.3386949");
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
		    	
			case R.id.rel_mega://mega
				i= new Intent(Main_activity.this,Activity_mega.class);
				i.putExtra("lat",lat);// aby nemusel zapínat GPS znovu
				i.putExtra("lon",lon);
				if(lat==null){
	    			i.putExtra("lat",49.7494215);
					i.putExtra("lon",15.3386949);
	    			startActivity(i);
	    		} else{
	    			startActivity(i);
				}
		    	break;
		    	
			case R.id.rel_nekouri:// nekouri uprostřed tlačítka
				i= new Intent(Main_activity.this,nekourise.class);
				i.putExtra("lat",lat);
				i.putExtra("lon",lon);

                if(lat==null){
                	i.putExtra("lat",49.7494215);
    				i.putExtra("lon",15.3386949);
    				startActivity(i);
                }
                else{
                	startActivity(i);
                }

		    	break;
			}
			
		}
	};
	/**
	 * One composited icon per restaurant category, indexed by the server's druh_rest value (0 to
	 * 10), and rebuilt by renderMarker on every download.
	 */
	Bitmap[] bp = new Bitmap[11];
	/**
	 * The index of an entry is the snippet of its drawn marker, so this list is only replaced
	 * together with the map's markers.
	 */
	ArrayList<class_marker> markers = new ArrayList<class_marker>();

	/**
	 * For each of the 11 categories, it lays the resized category icon over the resized
	 * marker_color background and stores the bitmap in bp. Indexes 3 and 4 use the same icon. It
	 * is called from DownloadMarkers.doInBackground, so it runs off the UI thread on each
	 * download.
	 */
	public void renderMarker(){ // vykresli markery podle typu restaurace
		Drawable d1 = getResources().getDrawable(R.drawable.marker_color);
		d1=methods.resize(d1, Main_activity.this);
		 
		Drawable n = null;
		for(int i=0;i<bp.length;i++){
			if(i==0){
				n = getResources().getDrawable(R.drawable.restaurace);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==1){
				n = getResources().getDrawable(R.drawable.pivnice);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==2){
				n = getResources().getDrawable(R.drawable.kavarna);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==3){
				n = getResources().getDrawable(R.drawable.ostatni);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==4){
				n = getResources().getDrawable(R.drawable.ostatni);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==5){
				n = getResources().getDrawable(R.drawable.bar);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==6){
				n = getResources().getDrawable(R.drawable.cukrarna);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==7){
				n = getResources().getDrawable(R.drawable.vinarna);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==8){
				n = getResources().getDrawable(R.drawable.pizzerie);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==9){
				n = getResources().getDrawable(R.drawable.cajovna);
				n=methods.resize(n, Main_activity.this);
			}
			else if(i==10){
				n = getResources().getDrawable(R.drawable.rozvoz);
				n=methods.resize(n, Main_activity.this);
			}
			
			
			bp[i] = methods.overlay(methods.drawableToBitmap(d1),methods.drawableToBitmap(n));
		}
	}
    /**
     * Starts at 0, so the first Back press always shows the toast.
     */
    private long lastBackPressTime = 0;
    private Toast toast;

		
	@Override
	public void onBackPressed() {
        // A second Back press within 4000 ms of the toast closes the app. A later press shows the
        // toast again.
        if (this.lastBackPressTime < System.currentTimeMillis() - 4000) {
            this.toast = Toast.makeText(this, "Pro ukončení aplikace stiskněte tlačítko zpět ještě jednou", Toast.LENGTH_LONG);
            this.toast.show();
            this.lastBackPressTime = System.currentTimeMillis();
        } else {
            if (this.toast != null) {
                this.toast.cancel();
            }
            finish();
        }
    }

	/**
	 * Stores the fix and publishes it to Globals. The checker sees the non-null lat on its next
	 * tick, within 500 ms, and starts the download and the map.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i("log_tag","LOC FOUND!:"+location.getLatitude());
		lat = location.getLatitude();// má prioritu servisGPS
		lon = location.getLongitude();
        ((Globals) getApplication()).setLat(lat); // nastav hodnotu do globalnich parametru
        ((Globals) getApplication()).setLon(lon); // dtto
        try{
			if(pd!=null){
				if(pd.isShowing()){

				}
			}
		}catch(IllegalArgumentException ee){

		}catch(Exception ee){

		}
        // Both providers were registered with this same listener, so this one call removes both
        // and only the first fix is used.
        mLocationManager.removeUpdates(this);
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * Guarded by isLocationDialogShowing. Back finishes the activity, the positive button opens
	 * the system location settings and the negative button opens the manual address dialog.
	 * Cancelling that dialog calls this method again, so the user moves between the two until a
	 * location is set or Back is pressed.
	 */
	public void showSettingsAlert() {	
		if(isLocationDialogShowing==false){
		     
	        // Showing Alert Dialog
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle("Zapnout GPS");
	        alertDialog.setCancelable(true);
	        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface arg0, int keyCode,
	                    KeyEvent event) {
	            	// The Back key finishes the activity. Returning true
	            	// consumes every key pressed in this dialog.
	            	if(keyCode==KeyEvent.KEYCODE_BACK){
	            		finish();
	            	}
	                return true;
	            }
	        });
	        alertDialog.setMessage("Pro určení vzdálenosti od restaurací nutno povolit službu určování polohy a pro zvýšení přesnosti také -„použít satelity GPS“");
	
	        alertDialog.setPositiveButton("Otevřít nastavení GPS", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	                // The search is not restarted here; onResume calls initGPS when the user comes
	                // back.
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivity(intent);
	                dialog.dismiss();
	            }
	        });
	        
	        alertDialog.setNegativeButton("Zadat polohu ručně", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	            	// Cancelling first runs the dismiss listener, which clears the flag, so the
	            	// later call from the address dialog's cancel is not blocked by the guard.
	            	dialog.cancel();
	            	final Dialog d = new Dialog(Main_activity.this);
	            	d.setCancelable(true);
	            	d.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showSettingsAlert();
						}
					});
	            	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            	d.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
	            	d.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
	            	d.setContentView(R.layout.dialog_location);
	            	d.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
	            	d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	            	final LinearLayout wrap = (LinearLayout)d.findViewById(R.id.dialog_location_wrap);
	            	final ProgressBar pb = (ProgressBar)d.findViewById(R.id.dialog_location_loading);
	            	final EditText input = (EditText)d.findViewById(R.id.dialog_location_input);
	            	Button ok = (Button)d.findViewById(R.id.dialog_location_ok);
	            	d.show();
	            	
	            	ok.setOnClickListener(new View.OnClickListener() {
	            		@Override
	            		public void onClick(View v) {
	            			// Geocode gets the dialog so that it can close it on success or
	            			// restore the form on failure; meanwhile the form is hidden and the
	            			// spinner shown.
	            			Geocode geo = new Geocode(d, input.getText().toString());
	            			geo.execute();
	            			wrap.setVisibility(View.GONE);
	            			pb.setVisibility(View.VISIBLE);
	            		}
	            	});
	            }
	        });
	        
	        AlertDialog ad = alertDialog.create();
	        // Runs on every way the alert closes, buttons and cancel included.
	        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        	@Override
	        	public void onDismiss(DialogInterface arg0) {
	        		isLocationDialogShowing = false;
	        	}
	        });
	        // Showing Alert Message
	        ad.show();
	        isLocationDialogShowing=true;
		}
    }
	/**
	 * Joined address lines of the last reverse geocode; also stored in Globals.
	 */
	String adrString="";
    /**
     * Nullable Doubles: null means no location. The rest of the class tests for it before using
     * the values.
     */
    Double lat = null,lon = null;
    int mapClick = 0;
    /**
     * Asks the platform Geocoder for one address at lat/lon and joins its lines with ", ". An
     * empty result shows a toast, and an IOException is only logged; in both cases adrString and
     * Globals keep their previous value.
     */
    public void getMyLocationAddress() {
      
        Geocoder geocoder= new Geocoder(this);
        List<Address> addresses = null;
       
        try {
            /*
             * Return 1 address.
             */
            addresses = geocoder.getFromLocation(lat, lon, 1);
     
            if(addresses != null && !addresses.isEmpty()) {
                 
                Address fetchedAddress = addresses.get(0);
                StringBuilder strAddress = new StringBuilder();  
                 
                // getMaxAddressLineIndex is inclusive, hence <=. Lines "A" and "B" give "A, B, ",
                // which the trim below turns into "A, B".
                for(int i=0; i<=fetchedAddress.getMaxAddressLineIndex(); i++) {
                    strAddress.append(fetchedAddress.getAddressLine(i)).append(", ");
                }
                 
                adrString = strAddress.toString();
                if(adrString.length()>=2){ // odstrani posledni ", "
                    adrString = adrString.substring(0, adrString.length()-2);
                }
                ((Globals) getApplication()).setAdrString(adrString);
                
            } else
                Toast.makeText(this, "Žádný výsledek ", Toast.LENGTH_LONG).show();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * The background step posts the position with service -1 and an empty qry to DOWNLOAD_MARKERS,
     * reads the UTF-8 reply, rebuilds the icons and parses a JSON array into page. onPostExecute
     * then swaps page into markers and redraws the map.
     */
    private class DownloadMarkers extends AsyncTask<String,String,String>  {
        // Parsed off the UI thread, the download replaces markers in onPostExecute.
        ArrayList<class_marker> page = new ArrayList<class_marker>();
        @Override
        protected String doInBackground(String... params) {
    		int QUERY=-1;//hledej všechny
    		String qry="";
    	
    		Double send_lat=map_lat,send_lon=map_lon;

    		send_lat= send_lat==null ? lat : map_lat;// pokud nejsou definovany pouzij globalni souradnice
    		send_lon= send_lon==null ? lon : map_lon;
    		
    		String result = "";
    		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		// String concatenation of a Double gives Java's decimal text, for example "50.0875".
    		nameValuePairs.add(new BasicNameValuePair("device_lat", ""+send_lat));
    		nameValuePairs.add(new BasicNameValuePair("device_lon", ""+send_lon));
    		nameValuePairs.add(new BasicNameValuePair("service", QUERY+""));
    		nameValuePairs.add(new BasicNameValuePair("qry", qry));// jmeno producentu, staci slovo z nazvu
    		
    		//http post
    		try{
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost(DOWNLOAD_MARKERS);
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			HttpEntity entity = response.getEntity();
    			is = entity.getContent();
    		}
    		catch(Exception e){
    			Log.e("log_tag", "Error in http connection "+e.toString());
    		}

    		//convert response to string
    		try{
    			// The response is decoded as UTF-8. If the request above failed, reading
    			// throws and is logged, result stays empty, and the JSON parse below fails with no
    			// markers added.
    			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
    			StringBuilder sb = new StringBuilder();
    			String line = null;
    			while ((line = reader.readLine()) != null) {
    				sb.append(line + "\n");
    			}
    			is.close();
    			result=sb.toString();
    		}catch(Exception e){
    			Log.e("log_tag", "Error converting result "+e.toString());
    		}
    		renderMarker(); // vykresli mi bitmapy
    		try{
				JSONArray jArray = new JSONArray(result);				
				for(int i=0;i<jArray.length();i++){
    				JSONObject json_data = jArray.getJSONObject(i);
					// Each array element needs DB_NAME, name, druh_rest, distance, Latitude and
					// Longitude. A missing key throws JSONException, which ends the loop; the
					// elements parsed before it stay in page.
					page.add(new class_marker(json_data.getString("DB_NAME"),json_data.getString("name"),0 ,json_data.getInt("druh_rest"),json_data.getDouble("distance"),json_data.getDouble("Latitude"),json_data.getDouble("Longitude")));
				}
    		}catch(JSONException e){
    			e.printStackTrace();
    		}
    		return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
        	
        	// Clearing the map and the list together keeps each drawn marker's snippet index valid
        	// for markers.
        	map.clear();//smaže vykreslené markery
        	markers.clear();
        	markers.addAll(page);
        	Handler handler = new Handler(); 
        	// Markers are drawn 1080 ms after the download completes and the map is cleared.
        	// register_map turns true only once they are drawn and bounds is new.
        	handler.postDelayed(new Runnable() { 
        	     public void run() { 
        		register_map=true;
					// The snippet is set to i, the index into markers, which onMarkerClick parses
					// back.
					for (int i = 0; i < markers.size(); i++) {// vykresleni restauraci
						// druh_rest from the server indexes bp directly; renderMarker fills all 11.
						BitmapDescriptor bdes=BitmapDescriptorFactory.fromBitmap(bp[markers.get(i).getDruh()]);
						
						// zaroven vykresli hodny z arraylistu
				        map.addMarker(new MarkerOptions()
				        		.position(new LatLng( markers.get(i).getLon() , markers.get(i).getLat() ))
				        		.title(markers.get(i).getName())
				        		.icon(bdes)
				        		.snippet(i+""));
				        }
					if(first==true){
						
					}
	        	   	   					
					 // With two or more markers, the box spans the markers' full extent and is
					 // then shrunk around its center by a third of that extent on each side.
					 // Example: latitudes 50.00 to 50.06 give center 50.03 and spread 0.02, so the
					 // box is 50.01 to 50.05.
					 if(markers.size()>1){

						    LatLngBounds.Builder builder = new LatLngBounds.Builder();

						    for (class_marker m : markers) {
						        builder.include(new LatLng( m.getLon() , m.getLat() ));
						    }
						    bounds = builder.build();
						    LatLng northeast = bounds.northeast;
						    LatLng southwest = bounds.southwest;
						    LatLng midnoth = new LatLng((northeast.latitude+southwest.latitude)/2, (northeast.longitude+southwest.longitude)/2);
						    LatLng spread = new LatLng(Math.abs(northeast.latitude-southwest.latitude)/3, Math.abs(northeast.longitude-southwest.longitude)/3);
						    
						    // zuz hranice kolem stredu na tretinu rozsahu
						    LatLng curr_lat = new LatLng(( midnoth.latitude-spread.latitude ), ( midnoth.longitude-spread.longitude ) );
						    LatLng curr_lng = new LatLng(( midnoth.latitude+spread.latitude ), ( midnoth.longitude+spread.longitude ) );
						    LatLngBounds.Builder builder_curr = new LatLngBounds.Builder();
						    builder_curr.include(curr_lat);
						    builder_curr.include(curr_lng);
						    bounds = builder_curr.build();
						    
						    // 20 px padding keeps the box edges off the map border.
						    if(first==true){
						    	final int padding = 20; // offset from edges of the map in pixels
						    	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
						    	map.animateCamera(cu);
							}
						    first=false;
						    
						
					}
					else if(markers.size()>0) {
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng( markers.get(0).getLon() , markers.get(0).getLat() ), 14));
					}
        	     } 
        	}, 1080); 
        }
        @Override
        protected void onPreExecute() {
        	// markers is replaced in onPostExecute, together with the map's markers. The marker
        	// snippet is an index into this list, so list and drawn markers must come from the
        	// same download.
        	register_map=false;
            super.onPreExecute();
        }
    }
	/**
	 * Forward geocodes the typed address through the Google Geocoding web API and keeps the first
	 * result's geometry.location in coords. On any failure, including an empty results array,
	 * coords stays {0, 0}, which onPostExecute reads as failure.
	 */
	private class Geocode extends AsyncTask<String, String, String> {
		Dialog d;
		String adress;
		double[] coords = new double[2];

		public Geocode(Dialog d, String adress) {
			this.d = d;
			this.adress = adress;
		}

		@Override
		protected String doInBackground(String... url) {
			// Uri.encode escapes spaces and other reserved characters, so "Main St 1" becomes
			// "Main%20St%201".
			String uri = "http://maps.google.com/maps/api/geocode/json?address="
					+ Uri.encode(adress) + "&sensor=false";
			HttpGet httpGet = new HttpGet(uri);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());

				double lng = ((JSONArray) jsonObject.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lng");

				double lat = ((JSONArray) jsonObject.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lat");

				coords[0] = lat;
				coords[1] = lng;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				return null;
			}
		}

		protected void onPreExecute() {
		};

		@Override
		protected void onPostExecute(String result) {
			// A latitude of exactly 0 counts as failure, the same as no result.
			if (coords[0] != 0) { // success
				lat = coords[0];
				lon = coords[1];
				((Globals) getApplication()).setLat(lat); // nastav hodnotu do globalnich parametru
		        ((Globals) getApplication()).setLon(lon); // dtto
		        // As for a GPS fix, the checker downloads the markers and sets up the map; it needs
		        // lat and lon set first. The dialog stays open with its spinner until this point.
		        mStatusChecker.run();
				d.dismiss();
			} else {
				LinearLayout wrap = (LinearLayout) d
						.findViewById(R.id.dialog_location_wrap);
				ProgressBar pb = (ProgressBar) d
						.findViewById(R.id.dialog_location_loading);
				// Shows the input form again and hides the spinner, so the user can correct the
				// address and press OK again.
				wrap.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}
		}
	}
	/**
     * This is where you launch Google Play Store on the app
     */
    public void launchPlayStore() {
        final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taldaren.mobilrestaurace"));
        final PackageManager pm = getPackageManager();
        ComponentName cn = null;
        final List<ResolveInfo> appList = pm.queryIntentActivities(storeIntent, 0);
        for (ResolveInfo appInfo : appList) {
            String appInfoString = appInfo.activityInfo.applicationInfo.packageName;
            ActivityInfo ai = appInfo.activityInfo;
            String packageName = ai.applicationInfo.packageName;
            if (appInfoString.contains("android")) {
                cn = new ComponentName(packageName, ai.name);// packageName is the package name of market application
                break;
            }
        }
        if (cn != null) {
            Intent openAppPage = new Intent();
            openAppPage.setComponent(cn);
            openAppPage.setData(Uri.parse("market://details?id=com.taldaren.mobilrestaurace"));
            openAppPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(openAppPage);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.taldaren.mobilrestaurace"));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    }
	/**
	 * Downloads a text resource and keeps its lines, each ending in "\n", in rslt. Any exception
	 * returns null and leaves rslt empty.
	 */
	private class GetStringFromUrl extends AsyncTask<String, Void, String> {
        String rslt = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String...uri) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(uri[0]);
                HttpResponse response = httpClient.execute(httpGet);
                final HttpEntity entity = response.getEntity(); //Get the data in the entity
                BufferedHttpEntity buf = new BufferedHttpEntity(entity);
                InputStream is = buf.getContent();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));

                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line + "\n");
                }
        		rslt=total.toString();
        		return rslt;
            } catch (Exception e) {
            	return null;
            }

        }

        @Override 
        protected void onPostExecute(String result) {
            // Uses the rslt field rather than the result parameter.
            int serverVersion;
            try {
                serverVersion = Integer.parseInt(rslt.trim());
            } catch (NumberFormatException e) {
                // An empty or non-numeric reply becomes 0, which is never above MAIN_VERSION, so a
                // failed check shows no dialog.
                serverVersion = 0; // verzi ze serveru se nepodarilo nacist
            }
            // Example: a reply of "13\n" trims to 13, which is above 12, so the non-cancelable
            // dialog appears. Both of its buttons finish the activity.
            if(serverVersion>Integer.parseInt(MAIN_VERSION)){
            	AlertDialog dialog = new AlertDialog.Builder(Main_activity.this)
        		.setTitle("Nová verze aplikace dostupná!")
        		.setCancelable(false)
        		.setPositiveButton("Aktualizovat", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// finish runs right after the store is opened, so the old version does not
        				// stay in use behind it.
        				launchPlayStore();
        				finish();
        			}
	
        			}
        		)
        		.setNegativeButton("Vypnout aplikaci", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				finish();
        			}
        		})
        		.show();
            }
            super.onPostExecute(result);
        }
    }
    
   
}
