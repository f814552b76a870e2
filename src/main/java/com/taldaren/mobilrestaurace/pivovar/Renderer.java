/*
 * Draws the map's cluster items. Single markers get their brewery's icon with name, phone and
 * address, and groups of more than 25 become one cluster marker with a size label. The constructor
 * builds all fifteen cluster icons once, so onBeforeClusterRendered only picks one by index.
 * shouldRenderAsCluster decides which of the two paths a group takes.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.methods;

import java.util.HashMap;

class Renderer extends DefaultClusterRenderer<pivomarker_class>
{
	public Renderer(Context context, GoogleMap map, ClusterManager<pivomarker_class> clusterManager, HashMap<Integer,BitmapDescriptor> bitmapsById)
	{
		super(context, map, clusterManager);
		
		this.context = context;
		this.bitmapsById = bitmapsById;

		// Icons 0 to 9 carry the labels "1" to "10" on the smallest background; icons 10 to 14
		// carry "25+" to "5000+", with larger backgrounds and text sizes for larger counts.
		for( int i = 0 ; i < 10 ; i++)
		{
			bitmaps[i] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(18, 16, "" + (i+1), methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.cluster3p2))));
		}

		bitmaps[10] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(18, 16, "25+", methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.cluster3p2))));
		bitmaps[11] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(29, 24, "50+", methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.cluster2p2))));
		bitmaps[12] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(29, 24, "100+", methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.cluster2p2))));
		bitmaps[13] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(35, 31, "500+", methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.clusterp2))));
		bitmaps[14] = BitmapDescriptorFactory.fromBitmap(methods.overlay2(methods.textAsBitmap2(35, 31, "5000+", methods.dpToPx(10), Color.WHITE), methods.drawableToBitmap(context.getResources().getDrawable(R.drawable.clusterp2))));
	}
	
	/**
	 * Keyed by brewery id; MapAdapter.populate fills it, and MapAdapter.recycle empties its
	 * values.
	 */
	HashMap<Integer,BitmapDescriptor> bitmapsById;
	
	/**
	 * Cluster icons indexed as laid out in the constructor; onBeforeClusterRendered reads entries
	 * 10 to 14.
	 */
	BitmapDescriptor[] bitmaps = new BitmapDescriptor[15];
	Context context;
	
	@Override
	protected void onBeforeClusterItemRendered(pivomarker_class pm, MarkerOptions markerOptions)
	{		
		// With no icon for the brewery, the marker keeps the default pin and gets only a title.
		// Otherwise the snippet reads phone then address, joined by a comma and a space.
		if( bitmapsById.get(pm.pivovar_id) == null)
		{
			markerOptions.title(pm.name);
		}
		else
		{
			Log.log("" + pm.pivovar_id);
			markerOptions.icon(bitmapsById.get(pm.pivovar_id)).title(pm.name).snippet(pm.telefon + ", " + pm.adress);
		}
	}
	
	@Override
    protected void onBeforeClusterRendered(Cluster<pivomarker_class> cluster, MarkerOptions markerOptions)
	{
        super.onBeforeClusterRendered(cluster, markerOptions);

        // Only clusters of more than 25 items get here, so index is always reassigned. For
        // example, 26 items give 10 ("25+"), 51 give 11, 101 give 12, 600 give 13 and 6000 give 14.
        int size = cluster.getSize();
        int index = 11;
        
        if (size > 25) index = 10;
        if (size > 50) index = 11;
        if (size > 100) index = 12;
        if (size > 500) index = 13;
        if (size > 5000) index = 14;
        
        markerOptions.icon(bitmaps[index]);
    }

	/**
	 * A group of 25 items is drawn as 25 separate markers, while 26 become one cluster.
	 */
	@Override
	protected boolean shouldRenderAsCluster(Cluster<pivomarker_class> cluster)
	{
		return cluster.getItems().size() > 25;
	}
	
}
