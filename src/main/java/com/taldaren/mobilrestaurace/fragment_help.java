/*
 * Shows a help list of class_help rows through HelpAdapter and reacts to EventBus events.
 * onCreateView inflates the layout; onActivityCreated registers with the bus, wires four buttons
 * to one shared click listener, computes section start indexes and fills the list; onDestroyView
 * unregisters. A ChangedEventBookmark scrolls the list to a section start and records the origin
 * cls and page. Button4 then uses that origin to go back, either by posting a page change or by
 * starting the matching activity. A TextChangedEvent rebuilds the adapter.
 */
package com.taldaren.mobilrestaurace;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaren.mobilrestaurace.dovezeme.Activity_dovezeme;
import com.taldaren.mobilrestaurace.listky.Listky;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.mega.Activity_mega;
import com.taldaren.mobilrestaurace.nekourise.nekourise;
import com.taldaren.mobilrestaurace.pivo.Activity_pivo;
import com.taldaren.mobilrestaurace.slevy.Slevy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class fragment_help extends Fragment{
	
	/**
	 * Becomes true on the first bookmark event and is never reset here; it decides whether button4
	 * returns to the recorded origin or just posts page 1.
	 */
	boolean fromPage = false;
	int page = 0;
	/**
	 * Null until a bookmark event arrives; button4 reads it only when fromPage is true, and both
	 * are set in the same handler.
	 */
	String orig_class;
	int mainStart, seznamStart, listekStart, listekEnd;
	LayoutInflater inf;
	/**
	 * Shared by all four buttons, but only help_button1 and help_button4 have cases, so clicks on
	 * the other two do nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			EventBus bus = EventBus.getDefault();		
			switch (v.getId())
			{
				case R.id.help_button1:
					bus.post(new ChangedEventPage(0));
					
					
					break;
				case R.id.help_button4:
					
					if (fromPage) {
						// An empty cls returns to the recorded page, and the break skips both the
						// activity starts and the page-1 post below.
						if (orig_class.equals("")) {
							EventBus.getDefault().post( new ChangedEventPage(page));
							break;
						}
						// The checks are separate ifs, but one string can match at most one of
						// them; "Listky" and "poledni" both open Listky, and an unmatched cls
						// starts nothing.
						if (orig_class.equals("Listky") || orig_class.equals("poledni")) {
							Intent i = new Intent(getActivity(), Listky.class);
							startActivity(i);
						}
						if (orig_class.equals("mapy")) {
							Intent i = new Intent(getActivity(), activity_mapy.class);
							startActivity(i);
						}
						if (orig_class.equals("dovoz")) {
							Intent i = new Intent(getActivity(), Activity_dovezeme.class);
							startActivity(i);
						}
						if (orig_class.equals("slevy")) {
							Intent i = new Intent(getActivity(), Slevy.class);
							startActivity(i);
						}
						if (orig_class.equals("mega")) {
							Intent i = new Intent(getActivity(), Activity_mega.class);
							startActivity(i);
						}
						if (orig_class.equals("nekouri")) {
							Intent i = new Intent(getActivity(), nekourise.class);
							startActivity(i);
						}
						if (orig_class.equals("pivo")) {
							Intent i = new Intent(getActivity(), Activity_pivo.class);
							startActivity(i);
						}
						
						// Runs after any activity start as well as for an unmatched cls.
						EventBus.getDefault().post( new ChangedEventPage(1));

					} else {
						EventBus.getDefault().post( new ChangedEventPage(1));

					}
					break;
			
			}
		}
	};
	
	private List<class_help> helpList = new ArrayList<>();
	
	public static fragment_help newInstance(int page, String title) {
        fragment_help fragmentFirst = new fragment_help();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
	
	public fragment_help(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		inf = inflater;
		View view =  inflater.inflate(R.layout.layout_help, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View v = getView();
		// From here on, posted ChangedEventBookmark and TextChangedEvent objects reach the onEvent
		// methods of this fragment.
		EventBus.getDefault().register(this);
		Button button1 = (Button)v.findViewById(R.id.help_button1);
		Button button2 = (Button)v.findViewById(R.id.help_button2);
		Button button3 = (Button)v.findViewById(R.id.help_button3);
		Button button4 = (Button)v.findViewById(R.id.help_button4);
		button1.setOnClickListener(onClickListener);
		button2.setOnClickListener(onClickListener);
		button3.setOnClickListener(onClickListener);
		button4.setOnClickListener(onClickListener);

		// All three lists are created empty, so every start index below comes out 0 and helpList
		// gains nothing.
		List<class_help> main = new ArrayList<class_help>();
		List<class_help> seznam = new ArrayList<class_help>();
		List<class_help> listek = new ArrayList<class_help>();

		// Start indexes of the help sections within the list
		mainStart = 0;
		// Example: with 5 main and 3 seznam entries, seznamStart is 5, listekStart is 8, and
		// listekEnd is 8 plus the listek size.
		seznamStart = main.size();
		listekStart = main.size() + seznam.size();
		listek = new ArrayList<class_help>();
		listekEnd = main.size() + seznam.size() + listek.size();

		// Only main is appended to helpList; seznam and listek are not.
		helpList.addAll(main);
				
		// Must follow inflation, because populateListView looks up the list through getView().
		populateListView();
		
	}
	/**
	 * Bookmarks 0 to 3 map to the stored section indexes; any other value is used directly as the
	 * row, so bookmark 7 selects row 7.
	 */
	public void onEvent(ChangedEventBookmark event) {
		int start = event.bookmark;
		if (event.bookmark == 0 ) { start = mainStart; }
		if (event.bookmark == 1 ) { start = seznamStart; }
		if (event.bookmark == 2 ) { start = listekStart; }
		if (event.bookmark == 3 ) { start = listekEnd; }
		// The row selected is the start of the bookmark's section.
		int pos = start;
		
		  Toast.makeText(getActivity(), ""+pos, Toast.LENGTH_SHORT).show();
		// Records the origin that button4 later uses to navigate back.
		orig_class = event.cls;
		fromPage = true;
		page = event.origPage;
		final int pos2 = pos;
		// A Handler created this way is bound to the calling thread's Looper, so the delayed
		// selection runs on that same thread.
		Handler handler = new Handler(); 
		// The selection runs 50 ms later, after this call returns, unless the view is gone by then.
		handler.postDelayed(new Runnable() { 
		     public void run() { 
		    	  if (getView() == null) return;
		    	  ListView scroll = (ListView) getView().findViewById(R.id.help_lv2);

		    	  scroll.setSelection(pos2);
		     } 
		}, 50);  
	}
	@Override
	public void onDestroyView() {
		// Paired with the register in onActivityCreated.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Creates a fresh HelpAdapter over helpList on every call and replaces the list's adapter; it
	 * needs the fragment's view to exist.
	 */
	private void populateListView() {
		View v = getView();
		ArrayAdapter<class_help> adapter = new HelpAdapter();
		ListView lv1 = (ListView) v.findViewById(R.id.help_lv2);
		// Marks the list as not a scrollable container of its window, which affects whether the
		// window resizes or pans when a soft keyboard opens.
		lv1.setScrollContainer(false);
		
		
		lv1.setAdapter(adapter);
		// The handler body is empty, so tapping a row has no effect.
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> av, View view,
		            int pos, long l) {
		    	
		    }
		});
	}
	
	/**
	 * Only rebuilds the adapter; the event's hospodaList is not read.
	 */
	public void onEvent(TextChangedEvent event) {
		populateListView();
	}
	
	/**
	 * Backed directly by the helpList field, so the adapter and getView below read the same list
	 * object.
	 */
	private class HelpAdapter extends ArrayAdapter<class_help> {
		public HelpAdapter(){
			super(getActivity(), R.layout.row_help, helpList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View itemView = convertView;
			// Reuses a recycled row when one is given and inflates row_help only otherwise; with a
			// null parent, the row root's layout parameters are not applied.
			if (itemView == null) {
				itemView = inf.inflate(R.layout.row_help,
							null); }
					
					class_help currentHelp = helpList.get(position);
					TextView nadpisView = (TextView) itemView.findViewById(R.id.help_nadpis);
					TextView textView = (TextView) itemView.findViewById(R.id.help_text);
					
					nadpisView.setText(currentHelp.getNadpis().toString());
					// The body is parsed as HTML so its markup renders as styled text, while the
					// title above is set as plain text.
					textView.setText(Html.fromHtml(currentHelp.getText().toString()));

					return itemView;
		}
		
		
	}

  

}
