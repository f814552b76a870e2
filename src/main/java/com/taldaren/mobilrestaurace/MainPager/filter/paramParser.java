/*
 * Builds a query-string fragment from the filter form inside the view given at construction. It
 * holds a URL-encoded "namer" pair from the name field and a "nekouri" pair that joins three check
 * boxes. paramToString stores what it returns, so getLastQuery gives an empty string until
 * paramToString has run.
 */
package com.taldaren.mobilrestaurace.MainPager.filter;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;

import java.util.ArrayList;
import java.util.List;

public class paramParser {
	View v;
	String lastQuery = "";
	public paramParser(View v) {

		this.v = v;
	}

	private String parseEditText(int id, String param) {
		String value = ((EditText) v.findViewById(id)).getText().toString();
		if (value.length() > 0) {
			return param + "=" + Uri.encode(value);
		} else
			return "";
	}

	private String parseCheckBox(int id, String val) {
		boolean value = ((CheckBox) v.findViewById(id)).isChecked();
		if (value == true) {
			return val + "@";
		} else
			return "";
	}

	/**
	 * Each checked box adds its code followed by "@", and the trailing "@" is then cut off. For
	 * example, with the boxes for "1" and "0" checked, "1@0@" becomes "nekouri=1@0".
	 */
	private String parseNekouriGroup() {
		String val = "";
		val = val + parseCheckBox(R.id.filter_nekuracke, "1");
		val = val + parseCheckBox(R.id.filter_spolecne, "2");
		val = val + parseCheckBox(R.id.filter_kuracke, "0");
		if (val.length() > 0) {
			val = val.substring(0, val.length() - 1);
			val = "nekouri=" + val;
		} else
			val = "";
		return val;
	}

	public String getLastQuery(){
		return lastQuery;
	}
	public String paramToString() {
		List<String> params = new ArrayList<String>();
		params.add(parseEditText(R.id.filter_byname, "namer"));
		params.add(parseNekouriGroup());
		Log.log("Nekour: " + parseNekouriGroup());
		// Each part is followed by "&", and only the last "&" is removed, so empty parts leave
		// empty pairs. Name "ab" with no boxes checked gives "&namer=ab&&", which is trimmed to
		// "&namer=ab&".
		String query = "&";
		for (String s : params) {
			query = query + s + "&";
		}
		lastQuery = query.substring(0, query.length() - 1); 
		
		return query.substring(0, query.length() - 1);
	}

}
