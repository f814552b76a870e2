/*
 * Shows a list of class_hospoda items in a list view, one row per item. getView inflates a row
 * from row_hospody and copies the item's name, address and description into its text views. It
 * also writes the distance, which class_hospoda has already turned into text, followed by " km".
 */
package com.taldaren.mobilrestaurace.MainPager.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.R;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<class_hospoda> {
	LayoutInflater inflater;
	ArrayList<class_hospoda> list;
	Context context;
	private int lastPosition = -1;
	public ListViewAdapter(Context context, int textViewResourceId,
			ArrayList<class_hospoda> objects, LayoutInflater inflater) {
		super(context, textViewResourceId, objects);
		// The list kept here is the one also given to the ArrayAdapter superclass. getView
		// therefore reads from the same items the adapter counts.
		list = objects;
		this.inflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row rather than filling convertView, so every row gets its
		// own text views.
		View rowView = inflater.inflate(R.layout.row_hospody, parent, false);
		TextView name = (TextView) rowView.findViewById(R.id.hospoda_name);
		
		TextView dist = (TextView) rowView.findViewById(R.id.hospoda_dist);
		TextView description = (TextView) rowView
				.findViewById(R.id.hospoda_description);
		TextView address = (TextView) rowView.findViewById(R.id.hospoda_adress);
		name.setText(list.get(position).name);
		address.setText(list.get(position).address);
		description.setText(list.get(position).description);
		
		dist.setText(list.get(position).distance + " km");
		return rowView;
	}
}
