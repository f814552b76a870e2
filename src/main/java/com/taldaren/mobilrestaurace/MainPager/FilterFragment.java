/*
 * Lists filtered places near the startup position and shows how many match. The three checkboxes
 * and the name field request only a count. Pressing the filter button, or collapsing the sliding
 * panel, loads the full list into the adapter. Nothing can be fetched until an InitDoneEvent
 * supplies the position through EventBus. A BackPressEvent first collapses the panel, then clears
 * the filters, and only then reports through CanGetBackEvent that back may leave the screen. The
 * fragment registers with EventBus in onCreateView and unregisters in onDestroyView.
 */
package com.taldaren.mobilrestaurace.MainPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.MainPager.MainPagerActivity.BackPressEvent;
import com.taldaren.mobilrestaurace.MainPager.filter.CanGetBackEvent;
import com.taldaren.mobilrestaurace.MainPager.filter.ListViewAdapter;
import com.taldaren.mobilrestaurace.MainPager.filter.class_hospoda;
import com.taldaren.mobilrestaurace.MainPager.filter.paramParser;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.utils.Constants;
import com.taldaren.mobilrestaurace.utils.DelayedTextWatcher;
import com.taldaren.mobilrestaurace.utils.methods;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterFragment extends Fragment{
	
	
	/**
	 * Public no-argument constructor, as Fragment re-creation requires; use newInstance to attach
	 * arguments.
	 */
	public FilterFragment(){}
	View rootView;
	paramParser paramParser;
	
	
    TextView num_res;
	/**
	 * Backing list that the adapter displays; update refills it in full (non-count) mode only.
	 */
	ArrayList<class_hospoda> hList = new ArrayList<class_hospoda>();
	ListViewAdapter adapter;
	
	/**
	 * The controls checked and reset on back press; editArr holds the same name field that gets
	 * the text watcher below.
	 */
	ArrayList<CheckBox> checkArr = new ArrayList<CheckBox>();
	ArrayList<EditText> editArr = new ArrayList<EditText>();
	
	/**
	 * Null until an InitDoneEvent arrives, and update reads it to build the URL.
	 */
	LatLng position;
	SlidingUpPanelLayout slider;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_main_fragment2, container, false);
        num_res = (TextView) rootView.findViewById(R.id.hospoda_filter_numres);
        paramParser = new com.taldaren.mobilrestaurace.MainPager.filter.paramParser(rootView);
        // The adapter wraps hList directly, so changes to that list show after
        // notifyDataSetChanged.
        adapter = new ListViewAdapter(getActivity(), 0, hList, inflater);
        
        ListView lv = (ListView) rootView.findViewById(R.id.hospoda_filter_list);
        
        
        
        // The animation adapter wraps the list adapter and is the one set on the ListView.
        AnimationAdapter mAnimAdapter = new SwingBottomInAnimationAdapter(adapter);
        mAnimAdapter.setAbsListView(lv);
        lv.setAdapter(mAnimAdapter);
        
        
        checkArr.add((CheckBox) rootView.findViewById(R.id.filter_nekuracke));
        checkArr.add((CheckBox) rootView.findViewById(R.id.filter_kuracke));
        checkArr.add((CheckBox) rootView.findViewById(R.id.filter_spolecne));
        editArr.add((EditText) rootView.findViewById(R.id.filter_byname));
        
        
        
        for( CheckBox b :checkArr ){
        	b.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Any checkbox change asks only for a count; the list itself is reloaded when
					// the panel collapses.
					update(paramParser.paramToString(), true);
				}
			});
        }
        
        EditText editTextName = (EditText) rootView.findViewById(R.id.filter_byname);
        editTextName.addTextChangedListener(new DelayedTextWatcher(200){
        	 @Override
             public void afterTextChangedDelayed(Editable s) {
        		 // Typing in the name field also asks only for a count.
        		 update(paramParser.paramToString(), true);
        	 }
        	     

        });
        
        slider = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slider.setParalaxOffset(methods.dpToPx(100));
        
        Button filter = (Button) rootView.findViewById(R.id.hospoda_filter_execute);
        
        filter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				update(paramParser.paramToString(), true);
				// Once the panel reaches the collapsed state, onPanelCollapsed loads the full
				// list.
				slider.setPanelState(PanelState.COLLAPSED);
			}
		});
        
        slider.setPanelSlideListener(new PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
				
			}
			
			@Override
			public void onPanelExpanded(View v) {
				
			}
			
			@Override
			public void onPanelCollapsed(View v) {
				update(paramParser.paramToString(), false);
				
			}
			
			@Override
			public void onPanelAnchored(View panel) {
				
			}

			@Override
			public void onPanelHidden(View view) {
				
			}
		});
        
        EventBus.getDefault().register(this);
        
        return rootView;
    }
    
    /**
     * Stores the startup position and loads the unfiltered list with an empty query.
     */
    public void onEvent(InitDoneEvent  e) {
    	
    	this.position = e.pos;
    	update("", false); 
    }
    
    public void onEvent(BackPressEvent ev) {
    	boolean canGetBack = false;
    	
    	
    	
    	// Becomes true if any checkbox is ticked or any text field is non-empty.
    	boolean checked = false;
    	
    	for(CheckBox b : checkArr) {
    		if( b.isChecked() ){
    			checked = true;
    		}

		}
    	
    	for(EditText b : editArr) {
			String txt = b.getText().toString();
			if( txt.length() > 0 ){
				checked = true;
			}

		}
    	
    	// Three outcomes: an open panel is collapsed; no active filters means back may proceed;
    	// otherwise all filters are cleared and the full list is reloaded. Only the second case
    	// sets canGetBack to true.
    	if( slider.getPanelState() != PanelState.COLLAPSED ) {
    		slider.setPanelState(PanelState.COLLAPSED);
    	}else if( !checked ){
    		canGetBack = true;
    		
    	}else {
    		
    		for(CheckBox b : checkArr) {
    			// Unchecking a ticked box fires its change listener, so each one cleared also
    			// sends a count request.
    			b.setChecked(false);
    		}
    		
    		for(EditText b : editArr) {
    			String txt = b.getText().toString();
    			if( txt.length() > 0 ){
    				b.setText("");
    			}
    		}
    		
    		update(paramParser.paramToString(), false);
    		
    	}
    	
    	 // Sent on every back press, so the activity always gets an answer.
    	 EventBus.getDefault().post(new CanGetBackEvent(canGetBack));
    	
    	
    }

    @Override
    public void onDestroyView() {
        // Paired with the register in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    
    
    /**
     * Načte výsledky filtru pro aktuální polohu; při countOnly aktualizuje jen jejich počet
     * 
     * @param query
     * @param countOnly
     */
    public void update(String query,final boolean countOnly) {
    	// For example, countOnly true, a position of 50.08/14.42 and an empty query give
    	// ".../client/Filter/get.php?count=1&lat=50.08&lon=14.42".
    	String countParam = countOnly ? "count=1" : "count=0";
    	
    	String strURL = Constants.BASE_URL + "/client/Filter/get.php?"+ countParam + "&lat="+ position.latitude+"&lon="+position.longitude+query;
        Async async = new Async(getActivity(), strURL, null);
        async.setOnResultListener(new Async.AsyncListener() {

            public void onAsyncDone(JSONArray jarr, String response) {
            	// In count mode the list is left alone and only the header text changes.
            	if( !countOnly){
	            	hList.clear();
	                for (int i = 0; i < jarr.length(); i++) {
	                    try {
	                        // An element that fails to parse is skipped after its stack trace is
	                        // printed, so the list can end up shorter than the response.
	                        hList.add(new class_hospoda(jarr.getJSONObject(i)));
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }
	                }
	                
	                adapter.notifyDataSetChanged();
            	}

                // The header shows the count: the response's number, or the size of the loaded list.
                num_res.setText("Filtr ("+(countOnly ? response : "" + hList.size())+" výsledků)");

            }
        });
        async.execute();
    }
	
    
    /**
     * Puts the given text into the arguments bundle under "msg".
     */
    public static FilterFragment newInstance(String text) {

    	FilterFragment f = new FilterFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
 
    }
	

}
