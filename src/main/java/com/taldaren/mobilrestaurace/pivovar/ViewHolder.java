/*
 * Sets up the brewery screen's name search. The field starts hidden, the second button shows it,
 * and typing is debounced so that the name in the activity's params is updated only after 500 ms
 * without edits. Clearing the text stores "-1" and hides the field again. filterMarkers reads the
 * stored value on its next run; nothing here starts that run.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldaren.mobilrestaurace.R;
import com.slidinglayer.SlidingLayer;

import java.util.Timer;
import java.util.TimerTask;

public class ViewHolder
{
	public ViewHolder(final pivovar p)
	{
		
		final SlidingLayer sliding1 = (SlidingLayer) p.findViewById(R.id.slidingLayer1);
		final SlidingLayer sliding2 = (SlidingLayer) p.findViewById(R.id.slidingLayer2);
		
		final EditText et = (EditText) p.findViewById(R.id.pivovar_name_search);
		
		LinearLayout layout1 = (LinearLayout) p.findViewById(R.id.leftmenu_l1);
		LinearLayout layout2 = (LinearLayout) p.findViewById(R.id.leftmenu_l2);

		final Button b1 = (Button) p.findViewById(R.id.pivovar_button1);
		final Button b2 = (Button) p.findViewById(R.id.pivovar_button2);
		final Button b3 = (Button) p.findViewById(R.id.pivovar_button3);
		final Button b4 = (Button) p.findViewById(R.id.pivovar_button4);
		
		
		
		et.setVisibility(View.GONE);
		
		b2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				et.setVisibility(View.VISIBLE);
			}
		});
		
		et.addTextChangedListener(new TextWatcher()
		{
			private Timer timer=new Timer();
		    private final long DELAY = 500;
		    
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(final Editable s)
			{
				
				// A cancelled Timer cannot schedule again, so each edit cancels the pending task
				// and starts a fresh timer. Only the last edit within 500 ms takes effect.
				timer.cancel();
				timer = new Timer();
				timer.schedule(
				new TimerTask()
				{
					@Override
					public void run()
					{
						// Runs on the timer's own thread; an empty text then replaces the name
						// just stored with "-1".
						p.params.put("name", s.toString());
						
						if (s.toString().equals(""))
						{
							p.params.put("name", "-1");
							// views may only be touched on the UI thread
							p.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									et.setVisibility(View.GONE);
								}
							});
						}
					}
				},DELAY);

				
			
			}
		});


	}
}
