/*
 * Fills a list with beer rows in two layouts, one for ordinary pivo_class items and one for
 * special ones. Row views are reused through a Holder kept in the view's tag, and each row's
 * picture is loaded by its id with Picasso.
 */
package com.taldaren.mobilrestaurace.pivovar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class pivo_listview_adapter extends ArrayAdapter<pivo_class>
{
	Context context;
	ArrayList<pivo_class> list;

	public pivo_listview_adapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.context = context;
	}
	
	public pivo_listview_adapter(Context context, int resource, ArrayList<pivo_class> items)
	{ 
		super(context, resource, items);
		this.context = context;
		this.list = items;
	}

	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	/**
	 * Reads list, which only the three-argument constructor sets, so this adapter needs to be
	 * built with its items.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return list.get(position).special ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder viewHolder;
		pivo_class p = getItem(position);
		LayoutInflater inflater;
		
		int type = getItemViewType(position);
		
		// Because getItemViewType separates the two layouts, a recycled convertView has the layout
		// of this position's type, so its Holder fits. Both layouts need the pivovar_pivo_name and
		// pivovar_pivo_img views.
		if ( convertView == null)
		{
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (type == 0 ) convertView = inflater.inflate(R.layout.row_pivovar_piva, parent, false);
			else convertView = inflater.inflate(R.layout.row_pivovar_pivovar, parent, false);
			
			viewHolder = new Holder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.pivovar_pivo_name);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.pivovar_pivo_img);
			convertView.setTag(viewHolder);
		}
		else viewHolder = (Holder) convertView.getTag();
		
		viewHolder.name.setText(p.getName());
		
		// The image address is built from the beer id, so each row loads its own picture into the
		// reused ImageView.
		Picasso.with(this.context)
		.load("http://images.example/images/pivovar_pivo@"+ p.id +".png")
		.into(viewHolder.image);
		
		return convertView;
	}
	
	static class Holder
	{
		TextView name;
		ImageView image;
	}

}
