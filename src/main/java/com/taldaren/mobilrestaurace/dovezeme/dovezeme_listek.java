/*
 * Reads the fees, minimum order, phone number and address from the Intent, then fetches the menu
 * for db_name and search through Async into lList. The Adapter shows category headings and dish
 * rows. Each dish row's plus and minus buttons change that dish's count and call recount, which
 * rebuilds the summary from sum() and the fees. The order button compares sum() with minim and
 * then hands the cleaned phone number to the dialer; it does not place a call itself.
 */
package com.taldaren.mobilrestaurace.dovezeme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.async.Async;
import com.taldaren.mobilrestaurace.class_listek;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering from one delivery restaurant: its menu with a count for each dish, the sum of the
 * dishes, packaging, delivery and the total. The order opens the dialer once the dishes reach the
 * restaurant's minimum order.
 */
public class dovezeme_listek extends BaseActivity {

	ArrayList<class_listek> lList = new ArrayList<class_listek>();
	Adapter adapter;
	TextView souhrn;
	/**
	 * All four are crown amounts from the Intent and default to 0: delivery, an extra delivery
	 * charge, the minimum order and the packaging price per portion.
	 */
	double dovoz, navic, minim, obal;
	String tlfon;

	@Override
	protected String getServiceName() {
		return "dovoz";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.layout_dovezeme_listek;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		dovoz = i.getDoubleExtra("dovoz", 0);
		navic = i.getDoubleExtra("navic", 0);
		minim = i.getDoubleExtra("minim", 0);
		obal = i.getDoubleExtra("obal", 0);
		tlfon = i.getStringExtra("tlfon");

		((TextView) findViewById(R.id.listek_adresa)).setText("Adresa dovozu: " + i.getStringExtra("adresa"));
		souhrn = (TextView) findViewById(R.id.listek_souhrn);
		ListView lv = (ListView) findViewById(R.id.listek_list);
		adapter = new Adapter(this, R.layout.row_listek, lList);
		lv.setAdapter(adapter);

		Button zpet = (Button) findViewById(R.id.listek_button1);
		zpet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button objednat = (Button) findViewById(R.id.listek_button2);
		objednat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the dishes count toward the minimum, not packaging or delivery. With minim
				// 200 and dishes at 180, the toast appears even when the fees would lift the total
				// above 200.
				if (sum() < minim) {
					Toast.makeText(dovezeme_listek.this, "Minimální objednávka je " + methods.parseDoubleString(minim) + "Kč", Toast.LENGTH_LONG).show();
					return;
				}
				// As in Codes: keeps digits, '+' and '|'.
				String PhoneNum = tlfon.replaceAll("[^0-9|\\+]", "");
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// Uri.encode keeps the '+' and '|' that survive the cleanup intact inside the tel:
				// URI.
				callIntent.setData(Uri.parse("tel:" + Uri.encode(PhoneNum.trim())));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
		});
		// Run before the menu arrives, so the summary first shows zero dishes and zero packaging
		// plus the delivery fees.
		recount();

		// "search" is the dish query of the list screen, "null" when unused.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("db_name", i.getStringExtra("db_name"));
		params.put("search", i.getStringExtra("search"));
		Async async = new Async(getBaseUrl() + "client/dovezeme/getListek.php", params);
		async.setOnResultListener(new Async.AsyncListener() {
			@Override
			public void onAsyncDone(JSONArray jarr, String response) {
				for (int c = 0; c < jarr.length(); c++) {
					try {
						JSONObject row = jarr.getJSONObject(c);
						// jeKategorie arrives as a string; "0" means a dish and any other number a
						// heading. A row missing a field or holding a non-numeric value throws
						// JSONException, and that row is skipped.
						boolean isCategory = Integer.parseInt(row.getString("jeKategorie")) != 0;
						lList.add(isCategory
								? new class_listek(row.getString("name"), "", 0, "", "", true, false, false)
								: new class_listek(row.getString("name"), row.getString("description"), Double.parseDouble(row.getString("cena")),
										row.getString("hmotnost"), row.getString("img_url"), false, false, row.getInt("id"), row.getString("db_name"), false));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The list is redrawn once, after the whole answer has been added.
				adapter.notifyDataSetChanged();
			}
		});
		async.execute();
	}

	/** The price of the chosen dishes. */
	double sum() {
		double s = 0;
		// Worked example: two dishes at 129 and one at 45 give 2*129 + 1*45 = 303.
		for (class_listek l : lList) s += l.getCena() * l.getKs();
		return s;
	}

	/** Packaging is charged per portion. */
	void recount() {
		int portions = 0;
		for (class_listek l : lList) portions += l.getKs();
		double jidla = sum();
		// With 3 portions and obal 5, packaging is 15; doprava is dovoz plus navic. Celkem adds
		// dishes, packaging and delivery, and minim is shown only for reference.
		double obaly = portions * obal;
		double doprava = dovoz + navic;
		souhrn.setText("Jídla: " + methods.parseDoubleString(jidla) + "Kč\nObaly: " + methods.parseDoubleString(obaly)
				+ "Kč\nDoprava: " + methods.parseDoubleString(doprava) + "Kč\nCelkem: " + methods.parseDoubleString(jidla + obaly + doprava)
				+ "Kč\nMinimální objednávka: " + methods.parseDoubleString(minim) + "Kč");
	}

	public class Adapter extends ArrayAdapter<class_listek> {
		int layoutResourceId;
		Context mContext;

		public Adapter(Context mContext, int layoutResourceId, ArrayList<class_listek> lList) {
			super(mContext, layoutResourceId, lList);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types mean convertView always comes from a row of the same kind, which is
			// why getView reuses it without checking its layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return lList.get(position).isCategory() ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final class_listek current = lList.get(position);
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			if (current.isCategory()) {
				View row = convertView != null ? convertView : inflater.inflate(R.layout.row_nadpis, parent, false);
				((TextView) row.findViewById(R.id.celk_cena)).setText(current.getName());
				return row;
			}
			View row = convertView != null ? convertView : inflater.inflate(layoutResourceId, parent, false);
			((TextView) row.findViewById(R.id.listek_name)).setText(current.getName());
			((TextView) row.findViewById(R.id.listek_hmotnost)).setText(current.getHmotnost());
			((TextView) row.findViewById(R.id.listek_cena)).setText((int) current.getCena() + "Kč");
			final TextView ks = (TextView) row.findViewById(R.id.listek_ks);
			ks.setText("" + current.getKs());
			// Listeners are set again on each getView, so a recycled row always changes the dish
			// it shows now and not the one it showed before.
			row.findViewById(R.id.listek_plus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					current.plusKs(1);
					ks.setText("" + current.getKs());
					recount();
				}
			});
			row.findViewById(R.id.listek_minus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count never goes below zero; at zero, minus only redraws the same
					// values.
					if (current.getKs() > 0) current.plusKs(-1);
					ks.setText("" + current.getKs());
					recount();
				}
			});
			return row;
		}
	}
}
