/*
 * Shows venues as clustered markers on a map and keeps them filtered to the visible region and the
 * screen's current choices. The constructor wires up the map, the cluster manager and a camera
 * listener. populate then installs the icon renderer and loads rows either from a cached JSON
 * string in preferences or page by page from the server through execute. Each batch goes through
 * renderMarkers into mList, and filterMarkers rebuilds the cluster items from mList using bound
 * and the activity's params map. recycle drops the held references when the screen goes away.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.graphics.Bitmap;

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
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.methods;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MapAdapter
{
	/**
	 * Every marker loaded so far, from all pages or from the cache; filterMarkers picks only from
	 * this list.
	 */
	ArrayList<pivomarker_class> mList = new ArrayList<pivomarker_class>();
	ClusterManager<pivomarker_class> mClusterManager;
	GoogleMap map;
	Renderer renderer;
	HashMap<Marker, Integer> markers = new HashMap<Marker, Integer>();
	pivovar activity;
	/**
	 * Visible map region, re-read on each camera change and used to keep off-screen markers out of
	 * the clusterer.
	 */
	LatLngBounds bound;
	/**
	 * Page counter sent to the server; it is set to 1000 once the server answers "COMPLETE", which
	 * stops further paging.
	 */
	int step = 0;
	long mTime = System.currentTimeMillis();

	public MapAdapter(pivovar pivo, LatLng myPos)
	{
		activity = pivo;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				SupportMapFragment myMAPF = ( SupportMapFragment ) activity.getSupportFragmentManager().findFragmentById(R.id.kour_map);
				map = myMAPF.getMap();
			}
		});

		bound = map.getProjection().getVisibleRegion().latLngBounds;
		
		mClusterManager = new ClusterManager<pivomarker_class>(pivo.getContext(),map); 
		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<pivomarker_class>()
		{
			@Override
			public boolean onClusterClick(final Cluster<pivomarker_class> cluster)
			{
				// Zooms one whole level in on the cluster over 300 ms, so zoom 10.4 becomes 11;
				// returning true marks the click as handled.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(map.getCameraPosition().zoom + 1)), 300, null);
					}
				});
				return true;
			}
        });

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
				// The region is re-read before filtering because filterMarkers tests every marker
				// against bound.
				bound = map.getProjection().getVisibleRegion().latLngBounds;
				
				mClusterManager.clearItems();
				filterMarkers();
				
				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						mClusterManager.cluster();
					}
				});
			}
		});

		map.setMyLocationEnabled(true);
		// The map starts centred on the given position at zoom 10.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myPos, 10f);
		map.moveCamera(cameraUpdate);
	}
	
	public void populate()
	{
		// Maps each brewery id to the icon built from that brewery's image; the renderer looks
		// markers up here by pivovar_id.
		final HashMap<Integer,BitmapDescriptor> bitmapsById = new HashMap<Integer,BitmapDescriptor>();
		for (pivovar_class pm : activity.pList)
		{
				bitmapsById.put(pm.getId(), BitmapDescriptorFactory.fromBitmap(pm.image));
		}

		// Created through runOnUiThread ahead of any rendering, so the renderer is set before
		// markers are clustered.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				renderer = new Renderer(activity.getContext(), map, mClusterManager, bitmapsById);
				mClusterManager.setRenderer(renderer);
			}
		});
		
		String data = methods.getPrefsString("pivovar_data", activity.getContext());
		// The expiry is stored as milliseconds in a string, so Long.parseLong needs this
		// preference to hold a number.
		long expire = Long.parseLong(methods.getPrefsString("pivovar_data_expire", activity.getContext()));
		
		// "0" or an expired cache is no usable cache, so markers are fetched from the server page
		// by page.
		if ( data.equals("0") || expire <= System.currentTimeMillis())
		{
			execute();
		}
		else
		{
			try
			{
				renderMarkers(new JSONArray(data));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void execute()
	{
		
		// The server gets the page number and how many rows are already held, for example step 3
		// and loaded 120.
		activity.params.put("step", "" + step);
		activity.params.put("loaded", "" + mList.size());
		
		Async markerAsync = new com.taldaren.mobilrestaurace.async.Async(activity.getContext(), "client/pivovar/getHospody.php", activity.params);
		markerAsync.setOnResultListener(new Async.AsyncListener()
		{
			Marker m;
			
			@Override
			public void onAsyncDone(final JSONArray jarr, String response)
			{
				// The screen was left while this page loaded.
				if ( activity == null) return;
				if ( response.equals("COMPLETE"))
				{
					// Gson writes each field under its Java name, and those names are the keys
					// pivomarker_class reads, so renaming a field stops the cache from loading.
					// The cache expires two days (2 × 86,400,000 ms) from now.
					Gson g = new Gson();
					String json = g.toJson(mList);
					Log.log(json);
					step = 1000;
					long expire = System.currentTimeMillis() + (86400000*2);
					methods.putPrefsString("pivovar_data", json,activity.getContext());
					methods.putPrefsString("pivovar_data_expire", ""+expire,activity.getContext());
				}

				renderMarkers(jarr);
				
				// Requests chain with step running 0, 1, … 50, so at most 51 pages are asked for
				// unless COMPLETE sets step to 1000 first.
				if ( step < 50 )
				{
					step++;
					execute();
				}
				
			}
		});
		markerAsync.execute();
		
	}
	
	/**
	 * Linear search of the activity's brewery list that returns the image of the first brewery
	 * whose id matches, or null when none does.
	 */
	public Bitmap getMarkerIcon(int pivovar_id)
	{
		Bitmap image = null;
		for ( int i = 0 ; i < activity.pList.size() ; i++ )
		{
			Log.log(activity.pList.get(i).getId() + ":::" + pivovar_id);
			
			if ( (activity.pList.get(i).getId()) == pivovar_id)
			{
				image = activity.pList.get(i).image;
				break;
			}
		}
		
		return image;
	}
	
	/**
	 * Parsing runs on the UI thread: each row becomes a pivomarker_class appended to mList, and
	 * the list is then refiltered and reclustered.
	 */
	private void renderMarkers(final JSONArray js)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				for(int i = 0 ; i < js.length() ; i++ )
				{
					try
					{
						pivomarker_class pm = new pivomarker_class(js.getJSONObject(i));
						mList.add(pm);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						// A bad row is skipped, and resetting the cache string to "0" makes the
						// next populate fetch from the server again.
						methods.putPrefsString("pivovar_data", "0", activity.getContext());
					}
				}
				
				filterMarkers();

				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						mClusterManager.cluster();
					}
				});
			}
		});
		
	}
	
	public void filterMarkers()
	{
		// "pivovar" and "pivo" must hold integer strings, with -1 meaning no restriction;
		// otherwise parseInt throws.
		final int param_pivovar = Integer.parseInt(activity.params.get("pivovar"));
		final int param_pivo = Integer.parseInt(activity.params.get("pivo"));
		final String name = activity.params.get("name");
		
		
		Log.log("mList.size: " + mList.size());
		// Items are cleared first, so each call rebuilds the cluster set from scratch instead of
		// adding duplicates.
		mClusterManager.clearItems();
		if ( name != "-1")
		{
			for ( pivomarker_class pm : mList )
			{
				// Only markers inside the visible region are passed to the clusterer.
				if ( bound.contains(pm.pos) )
				{
					if (matchesName(pm, param_pivovar, param_pivo,name))
					{
						mClusterManager.addItem(pm);
						
					}
				}
			}
		}
		else
		{
			for ( pivomarker_class pm : mList )
			{
				if ( bound.contains(pm.pos) )
				{
					if (matches(pm, param_pivovar, param_pivo))
					{
						mClusterManager.addItem(pm);
						
					}
				}
			}
		}
		// Reclustering changes map markers, so it is posted to the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				mClusterManager.cluster();
			}
		});
	}
	
	/**
	 * The brewery id p_pv and the beer id p_p each restrict the match only when they are not -1.
	 * For example, p_pv 3 with p_p -1 accepts any marker with pivovar_id 3, and p_pv -1 with p_p 7
	 * accepts any marker with pivo 7.
	 */
	public boolean matches(pivomarker_class pm , int p_pv, int p_p)
	{
		
		boolean b = true;
		
		if ( p_pv != -1 )
		if ( p_pv == pm.pivovar_id )
		{
			b = true;
		}
		else
		{
			b = false;
		}
		
		// The beer narrows what the brewery let through.
		if ( p_p != -1)
		if ( p_p  != pm.pivo )
		{
			b = false;
		}
		
		return b;
	}
	
	/**
	 * The result is set only by whether pm.name contains name, case-sensitively; for example,
	 * "Lion" matches "Red Lion Inn".
	 */
	public boolean matchesName(pivomarker_class pm , int p_pv, int p_p, String name )
	{
		
		boolean b = true;
		
		if ( p_pv != -1 )
		if ( p_pv != pm.pivovar_id )
		{
			
		}
		
		if ( p_p != -1)
		if ( p_p  != pm.pivo )
		{
			
		}
		
		b = pm.name.contains(name);
		
		return b;
	}
	
	
	
	/**
	 * Drops the lists, map, clusterer and bounds so the screen's objects can be collected; no
	 * other method here may run afterwards.
	 */
	public void recycle()
	{
		mList = null;
		markers = null;
		map = null;
		
		// Without a renderer the screen was left before the breweries arrived.
		if (renderer != null)
		{
			for(BitmapDescriptor descriptor: renderer.bitmaps)
			{
				descriptor = null;
			}
			
			for(Integer i : renderer.bitmapsById.keySet())
			{
				// Empties each brewery icon entry, while the keys stay in the map.
				renderer.bitmapsById.put(i, null);
			}
		}
		
		mClusterManager = null;
		bound = null;
	}

}
