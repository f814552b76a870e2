/*
 * Caches one list row's child views; it is stored as the row's tag so recycled rows skip repeated
 * lookups.
 */
package com.taldaren.mobilrestaurace.slevy2;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	TextView name;
	TextView hName;
	TextView procent;
	TextView cena1;
	TextView cena2;
	ImageView im;
	RelativeLayout r_detail;
}
