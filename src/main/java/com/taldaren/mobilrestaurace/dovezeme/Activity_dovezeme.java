/*
 * Lists class_dovoz items that LongOperation fetches by POSTing the position, a normalised address
 * and the search fields to getDovezeme.php, then parsing the JSON array it returns. onCreate reads
 * the position and address, wires up the list, the buttons and the search box, and starts the
 * first load. Later loads come from a search edit after a 500 ms pause or from the address dialog.
 * sList is shared: the adapter shows it, and every load clears and refills it on the UI thread.
 * The background step reads q_restaurace, q_jidlo, q_adresa and adrString. Tapping a row opens
 * dovezeme_listek with that item's data.
 */
package com.taldaren.mobilrestaurace.dovezeme;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaren.mobilrestaurace.Globals;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_dovezeme extends BaseActivity {

	Adapter adapter;
	ArrayList<class_dovoz> sList = new ArrayList<class_dovoz>();
	ProgressDialog pd3;
	ListView lv;
	/**
	 * Built in onCreate from the SERVER_URL resource, so it is empty until then.
	 */
	String GETSLEVYURL = "";
	/**
	 * Carries the response stream from the request step of doInBackground to its reading step.
	 */
	InputStream is;
	String adrString;
	String lat;
	String lon;
	String db_name = "";
	ProgressBar bar;
	RelativeLayout swrap;
	EditText sedit;
	String qry;
	/**
	 * These are the search values sent to the server. The text "null" stands for no filter, and
	 * the buttons show it as an empty box.
	 */
	String q_restaurace = "null";
	String q_jidlo = "null";
	String q_adresa = "null";

	/**
	 * button2 sets this to 0 and button3 sets it to 1. No code here sets 2.
	 */
	int edited = 0;
	// 0= restaurace
	// 1=jidlo
	// 2=adresa

	@Override
	protected String getServiceName() {
		return "dovoz";
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.layout_dovezeme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GETSLEVYURL = getResources().getString(R.string.SERVER_URL)
				+ "client/dovezeme/getDovezeme.php";
		ListView lv = (ListView) findViewById(R.id.dovezeme_list);
		// The position stays as strings; it is only sent to the server and passed on to
		// dovezeme_listek.
		lat = getIntent().getStringExtra("lat");
		lon = getIntent().getStringExtra("lon");
		adrString = ((Globals) this.getApplication()).getAdrString();
		// Only MainPager's screens pass the address; the others leave the one kept in Globals.
		if (getIntent().hasExtra("posString")) adrString = getIntent().getStringExtra("posString");
		bar = (ProgressBar) findViewById(R.id.dovezeme_progress);
		bar.setVisibility(View.GONE);
		// position indexes sList directly, because the adapter shows sList in the same order.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id is position in view.
				Intent i = new Intent(Activity_dovezeme.this,
						dovezeme_listek.class);

				i.putExtra("db_name", sList.get(position).getDb_name());
				i.putExtra("cena_km", sList.get(position).getCena_km());
				i.putExtra("dovoz", sList.get(position).getDovoz());
				i.putExtra("max", sList.get(position).getMax_distance());
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				i.putExtra("tlfon", sList.get(position).getTel());
				i.putExtra("navic", sList.get(position).getNavic());
				i.putExtra("minim", sList.get(position).minimal);
				i.putExtra("obal", sList.get(position).obal);
				// This may be the text "null" when no q_jidlo search is set.
				i.putExtra("search", q_jidlo);

				i.putExtra("adresa", adrString);
				// onPreExecute sets manual_address to true. It is therefore true once any load has
				// started, including the first one from onCreate.
				i.putExtra("manual_address", manual_address);

				startActivity(i);
			}
		});
		Button button1 = (Button) findViewById(R.id.dovezeme_button1);
		Button button2 = (Button) findViewById(R.id.dovezeme_button2);
		Button button3 = (Button) findViewById(R.id.dovezeme_button3);
		Button button4 = (Button) findViewById(R.id.dovezeme_button4);
		button1.setOnClickListener(onClickListener);
		button2.setOnClickListener(onClickListener);
		button3.setOnClickListener(onClickListener);
		button4.setOnClickListener(onClickListener);

		swrap = (RelativeLayout) findViewById(R.id.swrap);
		sedit = (EditText) findViewById(R.id.sedit);
		swrap.setVisibility(View.GONE);
		sedit.addTextChangedListener(new TextWatcher() {
			// Debounce: each change cancels the pending timer and schedules a new one. A load then
			// runs only 500 ms after the last keystroke.
			private Timer timer = new Timer();
			private final long DELAY = 500; // milliseconds

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Accents are stripped before the text is stored as a search value.
				qry = methods.removeAccents(sedit.getText().toString());
				if (sedit.getText().toString().equals("")) {
					switch (edited) {
					case 0: {
						q_restaurace = "null";
						break;
					}
					case 1: {
						q_jidlo = "null";
						break;
					}
					case 2: {
						q_adresa = "null";
						break;
					}
					}
				}
				// A q_restaurace search resets q_jidlo to "null" and a q_jidlo search resets
				// q_restaurace, so only one of the two carries typed text. q_adresa is set without
				// touching either.
				switch (edited) {
				case 0: {
					q_restaurace = qry;
					q_jidlo = "null";
					break;
				}
				case 1: {
					q_restaurace = "null";
					q_jidlo = qry;
					break;
				}
				case 2: {
					q_adresa = qry;
					break;
				}
				}
				// A cancelled java.util.Timer cannot schedule again, so a new Timer replaces it
				// each time.
				timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The TimerTask runs on the timer's own thread, and an AsyncTask has to be
						// executed from the UI thread, so the load is posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								new LongOperation().execute();
							}
						});
					}
				}, 500);
			}

		});
		pd3 = new ProgressDialog(this);
		// The adapter wraps sList itself, so clearing and refilling sList and then calling
		// notifyDataSetChanged updates the rows.
		adapter = new Adapter(this, R.layout.row_dovezeme, sList);
		lv.setAdapter(adapter);
		new LongOperation().execute();
	}

	@Override
	public void onBackPressed() {
		RelativeLayout swrap = (RelativeLayout) findViewById(R.id.swrap);
		EditText sedit = (EditText) findViewById(R.id.sedit);

		// While the search bar is open, back clears the search, which the text watcher reloads,
		// instead of leaving the activity.
		if (swrap.getVisibility() == View.VISIBLE) {
			sedit.setText("");
			swrap.setVisibility(View.GONE);
			// These assignments come after setText, whose watcher call sets the fields first. The
			// reload scheduled 500 ms later therefore sends empty strings rather than "null".
			q_jidlo = "";
			q_restaurace = "";
			sedit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			methods.hideKeyboard(this, sedit);
			sedit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			super.onBackPressed();
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dovezeme_button1: {
				Intent intent = new Intent(Activity_dovezeme.this,
						Main_activity.class);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Main_activity and closes the
				// activities above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}
			case R.id.dovezeme_button2: {
				swrap.setVisibility(View.VISIBLE);
				swrap.requestLayout();
				// Posted so that focus and the keyboard are requested after the search bar, just
				// made visible, has been laid out.
				sedit.post(new Runnable() {
					@Override
					public void run() {
						sedit.requestFocusFromTouch();
						InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						lManager.showSoftInput(sedit, 0);
					}
				});
				// The box reopens with the earlier q_restaurace text, or empty when it is "null".
				// setText fires the watcher, which schedules a reload.
				if (q_restaurace.equals("null")) {

					sedit.setText("");
				} else
					sedit.setText(q_restaurace);
				edited = 0;
				break;
			}
			case R.id.dovezeme_button3: {
				swrap.setVisibility(View.VISIBLE);
				swrap.requestLayout();
				sedit.post(new Runnable() {
					@Override
					public void run() {
						sedit.requestFocusFromTouch();
						InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						lManager.showSoftInput(sedit, 0);
					}
				});
				if (q_jidlo.equals("null")) {

					sedit.setText("");
				} else
					sedit.setText(q_jidlo);
				edited = 1;
				break;
			}
			case R.id.dovezeme_button4: {
				
				castDialog();
				break;
			}
			}
		}
	};

	/**
	 * Caches a row's text views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	public class ViewHolder {
		TextView hName;
		TextView druh;
		TextView procent;
		TextView t1;
		TextView t2;
		TextView divider;
		TextView dst;
	}

	public class Adapter extends ArrayAdapter<class_dovoz> {
		int layoutResourceId;
		Context mContext;

		public Adapter(Context mContext, int layoutResourceId,
				ArrayList<class_dovoz> sList) {
			super(mContext, layoutResourceId, sList);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = new ViewHolder();
			// Only a newly inflated row gets its views looked up; a recycled convertView reuses
			// the holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder.druh = (TextView) row
						.findViewById(R.id.row_dovezeme_druh);
				holder.hName = (TextView) row
						.findViewById(R.id.row_dovzeme_hName);
				holder.procent = (TextView) row
						.findViewById(R.id.slevy_procent);
				holder.t1 = (TextView) row.findViewById(R.id.row_dovezeme_t1);
				holder.t2 = (TextView) row.findViewById(R.id.row_dovezeme_t2);
				holder.divider = (TextView) row
						.findViewById(R.id.row_dovezeme_divider);
				holder.dst = (TextView) row
						.findViewById(R.id.row_dovezeme_dist);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			// The divider appears on the last row that is not rozsireny when the next row is
			// rozsireny. hasDivider limits this to one row per load. With 3 items, position 1
			// compares items 1 and 2, and position 2 is skipped because 3 - 1 < 2 + 1.
			if (!(sList.size() - 1 < position + 1))
				if (!sList.get(position).rozsireny
						&& sList.get(position + 1).rozsireny && !hasDivider) {
					holder.divider.setVisibility(View.VISIBLE);
					hasDivider = true;
				}
			class_dovoz current = sList.get(position);
			String dist = "";
			// Rounds to two decimals: "1.2345" becomes 123.45, rounds to 123 and gives 1.23. A
			// distance that is not a number leaves dist empty, and the row then shows only " Km".
			try {
				dist = ""
						+ (Math.round(Double.parseDouble(current.getDistance()) * 100.0) / 100.0);
			} catch (NumberFormatException e) {

			}

			holder.druh.setText(current.getDruh());
			holder.t1.setText("Minimální objednávka: "
					+ methods.parseDoubleString(current.getMinimal())
					+ "Kč\nOtevřeno do: "
					+ current.getOtevreno().substring(0,
							current.getOtevreno().length() - 3));
			holder.t2.setText("Dovoz: "
					+ methods.parseDoubleString(current.getDovoz()
							+ current.getNavic()) + "Kč" + "\nDoba rozvozu: "
					+ current.getDoba());
			if (current.rozsireny) {

			}
			holder.hName.setText(current.gethName());
			holder.dst.setText(dist + " Km");
			return row;

		}
	}

	private class LongOperation extends AsyncTask<String, String, String> {
		// Parsed off the UI thread, the results join sList in onPostExecute.
		ArrayList<class_dovoz> page = new ArrayList<class_dovoz>();

		@Override
		protected String doInBackground(String... params) {

			String result = "";
			// The address is stripped of diacritics, lowercased and stripped of accents before it
			// is sent.
			String adr = methods.removeDiacritics(adrString).toLowerCase();
			adr = methods.removeAccents(adr);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// String concatenation turns a null lat or lon into the text "null" instead of
			// failing.
			nameValuePairs.add(new BasicNameValuePair("lon", "" + lon));
			nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));
			nameValuePairs.add(new BasicNameValuePair("adr", adr));
			nameValuePairs.add(new BasicNameValuePair("q_restaurace",
					"" + q_restaurace));
			nameValuePairs.add(new BasicNameValuePair("q_jidlo", "" + q_jidlo));
			nameValuePairs.add(new BasicNameValuePair("q_adresa", "" + q_adresa));
			nameValuePairs.add(new BasicNameValuePair("enable", methods.getPrefsString("enable_test", Activity_dovezeme.this)));
			try {
				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httppost = new HttpPost(GETSLEVYURL);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The Accept-Encoding header asks for a gzipped reply.
				// AndroidHttpClient.getUngzippedContent unpacks the body when it is gzipped.
				httppost.setHeader("Accept-Encoding", "gzip");
				httppost.setHeader("Content-Encoding", "gzip");
				httppost.setHeader("User-Agent", "gzip");
				HttpResponse response = httpclient.execute(httppost);
				is = AndroidHttpClient.getUngzippedContent(response.getEntity());
			} catch (Exception e) {
				// No answer: onPostExecute tells the user instead of showing "not found".
				return null;
			}

			// A reading error leaves result as "". new JSONArray("") then throws, nothing is
			// added, and onPostExecute shows the not-found view.
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
				Log.i("log_tag", result);
			} catch (Exception e) {
			}

			try {
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					// "min" and "zaklad" arrive as strings and are parsed to doubles; "obal" is
					// read as a number directly.
					page.add(new class_dovoz(json_data.getString("hName"),
							json_data.getString("distance"), json_data
									.getString("druh"), Double
									.parseDouble(json_data.getString("min")),
							Double.parseDouble(json_data.getString("zaklad")),
							json_data.getString("doba"), json_data
									.getString("do"), json_data
									.getString("telefon"), "", json_data
									.getString("db_name"), json_data
									.getDouble("obal")));
					// Max distance, price per km, the extended flag and the extra charge are not
					// read from JSON and get fixed defaults. page.get(i) is the item just added.
					page.get(i).setMax_distance(0.0);
					page.get(i).setCena_km(0.0);
					page.get(i).setRozsireny(false);
					page.get(i).setNavic(0.0);

				}
				// Uses class_dovoz's own ordering. After a parse error, the items added so far are
				// kept but left unsorted, because the sort is skipped.
				Collections.sort(page);
			} catch (JSONException e) {
				Log.e("log_tag",
						"Error parsing data @ Listek " + e.toString());
			}
			// Any non-null result tells onPostExecute that the server answered, even if nothing
			// was parsed.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// The list shows the last load alone, even when an earlier one ends after it starts.
			sList.clear();
			sList.addAll(page);
			bar.setVisibility(View.GONE);
			// A failed request says so; an empty result shows the not-found view, which
			// onPreExecute hides again on the next load.
			if(result == null){
				Toast.makeText(Activity_dovezeme.this, "Nelze navázat spojení s internetem", Toast.LENGTH_LONG).show();
			} else if(sList.size() == 0){
				findViewById(R.id.dovezeme_notfound).setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			// Hides the not-found view that the previous load may have shown.
			findViewById(R.id.dovezeme_notfound).setVisibility(View.GONE);
			manual_address = true;
			bar.setVisibility(View.VISIBLE);
			// Reset so that getView can place the divider again for the new data.
			hasDivider = false;
			// The old rows disappear while the new load runs.
			sList.clear();
			while (sList.size() > 0);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ensures getView shows at most one divider per load. onPreExecute resets it.
	 */
	boolean hasDivider = false;
	boolean manual_address = false;

	public void castDialog() {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dovezeme_adresa);
		dialog.setTitle("Změna adresy dovozu");
		// set the custom dialog components - text and button
		final AutoCompleteTextView dovezeme_ulice = (AutoCompleteTextView) dialog
				.findViewById(R.id.dovezeme_adresa_ulice);
		final AutoCompleteTextView dovezeme_mesto = (AutoCompleteTextView) dialog
				.findViewById(R.id.dovezeme_adresa_mesto);
		// Splits the address on commas. "A 1, B" fills the ulice box with "A 1" and the mesto box
		// with "B". A single part fills only mesto, and three or more parts leave both boxes
		// empty.
		String[] arr = adrString.split(",");
		if (arr.length == 2) {
			dovezeme_ulice.setText(arr[0].trim());
			dovezeme_mesto.setText(arr[1].trim());
		} else if (arr.length == 1) {
			dovezeme_mesto.setText(arr[0].trim());
		}
		getHints adapter = new getHints(this,
				0, android.R.layout.simple_list_item_1);
		dovezeme_mesto.setAdapter(adapter);

		getHints adapter2 = new getHints(this,
				1, android.R.layout.simple_list_item_1);
		dovezeme_ulice.setAdapter(adapter2);

		final Button dialogButton = (Button) dialog
				.findViewById(R.id.dovezeme_adresa_ok);
		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins the two boxes as "ulice ,mesto", so "A" and "B" give "A ,B", which the
				// next castDialog splits and trims back into "A" and "B".
				adrString = dovezeme_ulice.getText().toString() + " ,"
						+ dovezeme_mesto.getText().toString();
				Log.i("log_tag", adrString);
				// Reloads with the new adrString, which doInBackground normalises before sending
				// it.
				new LongOperation().execute();
				dialog.dismiss();

			}
		});

		dialog.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
