/*
 * Shows a screen where entries downloaded from client/pivovar/getPivovar.php fill two columns of
 * image buttons and a list of the items each entry owns, while a MapAdapter shows markers. When
 * the Async reply arrives it fills pList, then AddLeftButtons builds the buttons and
 * AddRightList(-1) lists every item. Button taps and list taps narrow the selection by writing ids
 * into the shared params map and asking the map to refilter. Each key in params holds "-1" while
 * it is unset, and back presses clear the keys before the screen may close. recycle releases the
 * bitmaps, the request and the map link, then finishes the activity.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;
import com.slidinglayer.SlidingLayer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class pivovar extends BaseActivity {
	pivo_listview_adapter adapter;
	SlidingLayer menu1;
	SlidingLayer menu2;
	LinearLayout left;
	LinearLayout right;
	ViewHolder viewHolder; 
	/**
	 * Filter state shared by every handler, with keys lat, lon, pivovar, pivo and name, where "-1"
	 * means the key has no value.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	List<pivo_class> list;
	/**
	 * Every downloaded entry. Each one holds its own pList of items, which AddRightList copies
	 * into list.
	 */
	ArrayList<pivovar_class> pList= new ArrayList<pivovar_class>(); 
	Async main;
	ListView lv;
	public  ArrayList<ImageView> im_p = new ArrayList<ImageView>();
	MapAdapter mapAdapter;
	/**
	 * True until the first AddRightList call, which populates the map. Later calls only refilter
	 * it.
	 */
	boolean first = true;
	
	public Context getContext() {
		return this;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  viewHolder = new ViewHolder(this);
	  list = new ArrayList<pivo_class>();
	  
	  
	  lv = (ListView) findViewById(R.id.pivovar_piva_list);

	  menu1 = ((SlidingLayer) findViewById(R.id.slidingLayer1));
      menu2 = ((SlidingLayer) findViewById(R.id.slidingLayer2));
      final EditText et = (EditText) findViewById(R.id.pivovar_name_search);
      left = (LinearLayout) findViewById(R.id.leftmenu_l1);
      right = (LinearLayout) findViewById(R.id.leftmenu_l2);

      Button button2 = (Button) findViewById(R.id.pivovar_button2);
    
      et.setVisibility(View.GONE);
      button2.setOnClickListener(new View.OnClickListener() {
    	  
          @Override public void onClick(View v) {
                 et.setVisibility(View.VISIBLE);
          }
      });
      
      et.addTextChangedListener(new TextWatcher()
 	  {

 		private Timer timer=new Timer();
 		private final long DELAY = 500; // milliseconds

 		@Override public void onTextChanged(CharSequence s,int start, int before,int count)
 		{
 		}
 		@Override public void beforeTextChanged(CharSequence s,int start, int count, int after)
 		{
 		}
 		@Override public void afterTextChanged(final Editable s)
 		{
 			// Debounce: each edit cancels the pending task and schedules a new one, so only text
 			// left unchanged for DELAY (500 ms) reaches params. For example, three letters typed
 			// within 200 ms produce a single write.
 			timer.cancel();
 			// A cancelled Timer cannot schedule again, so each edit needs a fresh one.
 			timer = new Timer();
 			timer.schedule(new TimerTask()
 			{
 				@Override public void run() 
 				{
 					params.put("name", s.toString());
 					// Empty text counts as no filter. The field is hidden through runOnUiThread
 					// because a TimerTask runs on the timer's own thread.
 					if(s.toString().equals("")) 
 						{
 							params.put("name", "-1");
 							runOnUiThread(new Runnable() {
 								public void run(){et.setVisibility(View.GONE);}});
 						}
 				}
 			}, DELAY);
 		}
 	  });      
      //set click piva
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, final View view,
              int position, long id) {
        	  
        	  // The id of the tapped row becomes the pivo filter, and the markers are refiltered
        	  // before the panel closes.
        	  params.put("pivo", ""+list.get(position).id);
        	  mapAdapter.filterMarkers();
        	  menu2.closeLayer(true);
        	  
              
          }

      });     
      
      // The adapter is bound to the same list object that AddRightList clears and refills, so a
      // later notifyDataSetChanged is enough to show new rows.
      adapter = new pivo_listview_adapter(this, R.layout.row_pivovar_piva, (ArrayList<pivo_class>) list);
      lv.setAdapter(adapter);
      Double lat = getIntent().getDoubleExtra("lat", 0);
      Double lon = getIntent().getDoubleExtra("lon", 0);
      params.put("lat", ""+getIntent().getDoubleExtra("lat", 0));
      params.put("lon", ""+getIntent().getDoubleExtra("lon", 0));
      params.put("pivovar", "-1");
      params.put("pivo", "-1");
      params.put("name", "-1");
      
      
      // The listener parses each JSON object into pList, builds the UI from it, then drops the
      // request. A JSONException stops the parsing but keeps the entries already read.
      main = new Async(this,"client/pivovar/getPivovar.php",null);
      main.setOnResultListener(new Async.AsyncListener() {
	  @Override
	  public void onAsyncDone(JSONArray jarr,String resp) {
		  
		  try {
			for(int i=0;i<jarr.length();i++)
			{
				pList.add(new pivovar_class(jarr.getJSONObject(i)) );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		  Log.log("resp:"+resp+" - json:"+jarr.toString());
		  
		AddLeftButtons();
		AddRightList(-1);  
		main.cancel(true);
		main.setOnResultListener(null);
		main = null;
		System.gc();
	
	  }
	});
	main.execute();       
      // AddRightList calls mapAdapter, so mapAdapter must be set before the reply is handled.
      mapAdapter = new MapAdapter(this,new LatLng(lat,lon));
      
      findViewById(R.id.pivovar_menu1_all).setOnClickListener(new View.OnClickListener() {

          @Override public void onClick(View v) {
        	  // This button empties the map's cluster items and clears both id filters, then lists
        	  // every item again.
        	  mapAdapter.mClusterManager.clearItems();
        	  params.put("pivovar", "-1");
        	  params.put("pivo", "-1");
        	  AddRightList(-1);
              menu1.closeLayer(true);
          }
      });      
  }
  /**
   * Rebuilds list from pList. A parent_id above 0 keeps only the items of the entry with that id;
   * any other value, such as -1, takes the items of every entry. With entries 3 and 7,
   * AddRightList(7) shows only entry 7's items, and an unknown id leaves the list empty.
   */
  private void AddRightList(int parent_id)
  {
	  Log.log("RIGHT!");
	  list.clear(); 
	  while(list.size()>0){}
	 
	  for(int i=0;i<pList.size();i++)
      {
		  if(parent_id>0)
		  {
			  if(pList.get(i).getId() == parent_id)
			  {
				  list.addAll(pList.get(i).pList);
			  }
		  }
		  else
		  {
			  list.addAll(pList.get(i).pList);
		  }
      }	
	  // The adapter refresh and the view change go through runOnUiThread, so this method can be
	  // called from a thread other than the UI thread.
	  runOnUiThread(new Runnable() {
		  public void run(){
			  adapter.notifyDataSetChanged(); 
			  findViewById(R.id.help_bar).setVisibility(View.GONE);
			  }
	  });
      if(first==true)
      {
    	  first=false;
          mapAdapter.populate();
      }
      else
      {
          mapAdapter.filterMarkers();
      }
	  
  }
  /**
   * Adds one 100 dp square image per entry and alternates the columns by index (0 left, 1 right, 2
   * left). Picasso loads each image from getBaseUrl() plus images/pivovar@<id>.png.
   */
  private void AddLeftButtons()
  {
	  for(int i=0;i<pList.size();i++)
	  {
	  
	   final ImageView im = new ImageView(this);
	   im.setAdjustViewBounds(true);
	   im.setScaleType(ImageView.ScaleType.FIT_CENTER);
	   LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(methods.dpToPx(100),methods.dpToPx(100));
	   layoutParams.width = methods.dpToPx(100);
	   im.setLayoutParams(layoutParams);
	   
	  // A final copy of i lets the listeners read this entry's index after the loop has moved on.
	  final int listIndex = i;
      im.setOnClickListener(new View.OnClickListener() {

          @Override public void onClick(View v) {
        	  // A tap filters by this entry and lists only its items.
        	  params.put("pivovar", ""+pList.get(listIndex).getId());
        	  menu1.closeLayer(true);
              AddRightList(pList.get(listIndex).getId());
              menu1.closeLayer(true);
          }
      });
      
      im.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
        	  // A long press applies the same filter and also opens menu2.
        	  params.put("pivovar", ""+pList.get(listIndex).getId());
        	  AddRightList(pList.get(listIndex).getId());
        	  menu1.closeLayer(true);
        	  menu2.openLayer(true);
        	  return false;
          }
      });
      
      
	   final int rowIndex = i;
	  runOnUiThread(new Runnable() {
		  public void run(){if(rowIndex%2==0)
		  left.addView(im); 
		  else
		  right.addView(im);}});
		
	   final int imageIndex_ = i;
	   runOnUiThread(new Runnable() {
	  public void run()
	  {
		  Log.log(getBaseUrl()+"images/pivovar@"+pList.get(imageIndex_).getId()+".png");
		  Picasso.with(pivovar.this)
		  .load(getBaseUrl()+"images/pivovar@"+pList.get(imageIndex_).getId()+ ".png")
		  .into(im );
		  
		  
		  
	  }});
	   im_p.add(im);
	  }
  }
  /**
   * Each press resets every set key to "-1", and the screen closes only when all keys already held
   * "-1". lat and lon start as number text, which is never "-1", so the first press never exits.
   * With pivo set, for example, one press clears the filters and a second press leaves.
   */
  @Override
  public void onBackPressed() {
	    boolean exit=true;
	    for(String key:params.keySet())
	    {
	    	Log.log(key+" -> "+params.get(key));
	    	if(!params.get(key).equals("-1"))
	    	{
	    		exit=false;
	    		params.put(key,"-1");
	    	}
	    }
	    if(exit)
	    {
	    	super.onBackPressed();
	    	// The order matters: recycle nulls mapAdapter, so mapAdapter.recycle must run first.
	    	// The null mapAdapter then lets onStop skip a second release.
	    	mapAdapter.recycle();
	    	recycle();
	    }
  }
  @Override
  public void onTrimMemory(int level) {
	super.onTrimMemory(level);
     Log.log("MEMORY TRIM: "+level);
  }
  @Override
  protected void onStop() {
	super.onStop();
	// Back has released everything already when it left the screen.
	if(mapAdapter==null) return;
	mapAdapter.recycle();
	recycle();
}
@Override
protected int getLayoutResourceId() {
	return R.layout.layout_pivovar;
}
@Override
protected String getServiceName() {
	return "pivovar";
}
/**
 * Recycles each entry's image bitmap, drops pList, the request and the map's activity link, then
 * finishes the activity. It expects mapAdapter and pList to still be set when called.
 */
public void recycle()
{
	viewHolder = null;
 	for(int i = 0; i<pList.size();i++)
 	{
 		pList.get(i).image.recycle();
 		pList.set(i, null);
 	}
 	pList = null;
	// A reply still on its way no longer reaches the listener.
	if(main!=null) main.cancel(true);
	main = null;
	
	mapAdapter.activity = null;
	mapAdapter = null;
	System.gc();
	finish();
}
}
