/*
 * Shows a paged list of discount offers near a given position, fetched by POST from the script
 * named by getListPath and drawn by the inner Adapter. onCreate wires the search row, the four
 * bottom buttons and the list clicks, then starts the first LongOperation. Each LongOperation
 * builds its form, parses one page of JSON in the background and appends it to sList on the UI
 * thread. The adapter asks for the next page when it draws the last row, until the server answers
 * LAST. Typing in the search box, debounced by 500 ms, cancels the running task, empties sList and
 * restarts paging from offset zero with either a restaurant or a food query.
 */
package com.taldaren.mobilrestaurace.slevy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.Activity_map;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class Slevy extends BaseActivity{

	/**
	 * Both URLs are filled in onCreate from the SERVER_URL string resource; the image base gets
	 * images/ appended.
	 */
	String GETSLEVYURL="";
	String IMAGES="";
	/**
	 * Response stream handed from the HTTP step to the reading step of doInBackground; it is
	 * closed once fully read.
	 */
	InputStream is;

	Adapter adapter;
	EditText sedit;
	TextView t1,t2;
	/**
	 * 0 while more pages may come, 1 once the server answered LAST; getView stops paging on 1 and
	 * a new search resets it to 0.
	 */
	int last=0;
	/**
	 * qry is the accent-stripped search text; dbn is rebuilt in onPreExecute before every request.
	 */
	String qry,dbn;
	RelativeLayout swrap;
	ProgressBar bar;
	ProgressDialog pd3;
	/**
	 * The prefer extra, or an empty string when the intent lacks it; sent unchanged with every
	 * request.
	 */
	String prefer;
	/**
	 * Backing list of the adapter; it is changed only on the UI thread, cleared by a new search
	 * and grown by onPostExecute.
	 */
	ArrayList<Class_sleva> sList = new ArrayList<Class_sleva>();
	ListView lv;
	/**
	 * The latest LongOperation; getView checks its status so that scrolling starts no second page
	 * load while one is running.
	 */
	AsyncTask async;
	/**
	 * Own position as strings from the intent; parsed to doubles for the detail and map screens,
	 * so those clicks need numeric extras.
	 */
	String lat,lon;
	/**
	 * The literal text null marks an unused filter; after each text change at most one of the two
	 * holds a query.
	 */
	String q_restaurace="null",q_jidlo="null";
	/**
	 * Offset sent to the server: the number of rows already in sList when the next page is asked
	 * for, 0 for a fresh search.
	 */
	int loaded;
	/**
	 * Search mode: 0 after b2 (text goes to q_restaurace), 1 after b3 (text goes to q_jidlo).
	 */
	int edited=0;
	@Override
	protected String getServiceName() {return "slevy";}
	@Override
	protected int getLayoutResourceId() {return R.layout.listky;}
	/** The server script listing the offers, under SERVER_URL. */
	protected String getListPath() {return "client/slevy/getSlevyWithPrefer.php";}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_slevy);
		GETSLEVYURL=getResources().getString(R.string.SERVER_URL)+getListPath();
		IMAGES=getResources().getString(R.string.SERVER_URL)+"images/";
		prefer=getIntent().hasExtra("prefer")?getIntent().getStringExtra("prefer"):"";
		bar = (ProgressBar) findViewById(R.id.listy_progress);
		swrap = (RelativeLayout) findViewById(R.id.swrap);
		sedit = (EditText) findViewById(R.id.sedit);
		swrap.setVisibility(View.GONE);
		sedit.addTextChangedListener(new TextWatcher() {				
			// A cancelled Timer cannot schedule again, so each change cancels the pending search
			// and makes a new Timer; typing abc quickly sends one request, 500 ms after the c.
			private Timer timer = new Timer();
			private final long DELAY = 500; 
			// Text before the current change, taken in beforeTextChanged; lets the delayed task
			// tell a box that was just emptied from one that was already empty.
			private String prev_qry;
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {prev_qry=s.toString();}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {				
				
				qry=methods.removeAccents(sedit.getText().toString());
				// Emptying the box drops the filter of the current mode and falls back to mode 0,
				// so the switch below then runs its mode 0 branch.
				if(sedit.getText().toString().equals("")){
					switch(edited){
						case 0:q_restaurace = "null";break;
						case 1:q_jidlo = "null";break;
					}
					edited=0;
				}
				
				switch(edited){
					case 0:q_restaurace = qry;q_jidlo="null";break;
					case 1:q_jidlo = qry;q_restaurace="null";break;					
				}				
				// The search buttons empty the box before they switch edited: that emptying is
				// not the user's and leaves the row open.
				final int kind = edited;
				timer.cancel();
				timer = new Timer();
				// The task runs on the Timer thread, so the view and list work is posted to the UI
				// thread, where sList and the adapter may be touched.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Hides the search row and keyboard only when the user cleared a
								// non-empty box and the mode did not change during the delay.
								if(sedit.getText().toString().length()==0&&prev_qry.length()>0&&kind==edited){
									swrap.setVisibility(View.GONE);
									InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
								    inputMethodManager.hideSoftInputFromWindow(sedit.getWindowToken(), 0);
								}
								// A page of the old query still loading must not join the new list.
								if(async!=null) async.cancel(true);
								// Restarting from an empty list with loaded and last at zero makes
								// the new query page from its first row; onPreExecute then sends
								// an empty dbn.
								sList.clear();
								while (sList.size()>0) {}
								loaded=0;
								last=0;
								async=new LongOperation().execute();
					        }
					    });
					}
				}, DELAY);
			}
		});

		lat=getIntent().getStringExtra("lat");
		lon=getIntent().getStringExtra("lon");

		ListView lv=(ListView)findViewById(R.id.slevy_list);
		lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copies the fields of the tapped offer into extras for the detail screen; b is an
				// empty byte array and from carries this screen's service name.
				Intent i = new Intent(Slevy.this,Detail_slevy.class);
				Double cena1 = sList.get(position).getCena();
				int procent = sList.get(position).getProcent();
				Double cena2 = sList.get(position).getCena2();
				String name = sList.get(position).getName();
				String hName = sList.get(position).gethName();
				String db_name = sList.get(position).getDb_name();
				String distance = sList.get(position).getDistance();
				String popis = sList.get(position).getPopis();
				String podminky = sList.get(position).getPodminky();
				String orderFrom = sList.get(position).getOrderFrom();
				String orderTo = sList.get(position).getOrderTo();
				String redeemFrom = sList.get(position).getRedeemFrom();
				String redeemTo = sList.get(position).getRedeemTo();
				int id1=sList.get(position).getId();
				String web=sList.get(position).web;
				String address=sList.get(position).address;
				byte[] byteArray = new byte[0];
				i.putExtra("cena1",cena1);
				i.putExtra("procent",procent);
				i.putExtra("cena2",cena2);
				i.putExtra("name",name);
				i.putExtra("hName",hName);
				i.putExtra("db_name",db_name);
				i.putExtra("distance",distance);
				i.putExtra("popis",popis);
				i.putExtra("podminky",podminky);
				i.putExtra("d1",orderFrom);
				i.putExtra("d2",orderTo);
				i.putExtra("d3",redeemFrom);
				i.putExtra("d4",redeemTo);
				i.putExtra("id",id1);
				i.putExtra("address",address);
				i.putExtra("web",web);
				i.putExtra("b",byteArray);
				
				i.putExtra("tel",sList.get(position).getTel());				
				i.putExtra("from", getServiceName());
				i.putExtra("lat",sList.get(position).lat);
				i.putExtra("lon",sList.get(position).lon);
				// Double.parseDouble throws if the lat or lon extra was absent or not a number.
				i.putExtra("mlat",Double.parseDouble(lat));
				i.putExtra("mlon",Double.parseDouble(lon));
				
				Log.i("log_tag","lat: "+lat);
				startActivity(i);
				}
		}); 
		pd3 = new ProgressDialog(this);
		
		
		
		adapter = new Adapter(this, R.layout.row_slevy, sList);
		lv.setAdapter(adapter);
		Button b1=(Button) findViewById(R.id.slevy_button1);
		Button b2=(Button) findViewById(R.id.slevy_button2);
		Button b3=(Button) findViewById(R.id.slevy_button3);
		Button b4=(Button) findViewById(R.id.slevy_button4);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP returns to an existing Main_activity in the task and closes the
				// activities above it.
				Intent intent = new Intent(Slevy.this,Main_activity.class);				
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
			}
		});
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				swrap.setVisibility(View.VISIBLE);					
				swrap.requestLayout();
				// Posting delays focus and keyboard until the newly visible row has been laid out.
				sedit.post(new Runnable() {
				    @Override
				    public void run() {
				    	sedit.requestFocusFromTouch();
						InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						lManager.showSoftInput(sedit, 0);
				    }
				});
				// setText fires onTextChanged before edited changes, so that change is still
				// handled under the previous mode.
				if(q_jidlo.equals("null")) sedit.setText("");else sedit.setText(q_jidlo);
				edited=0;
			}
		});
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swrap.setVisibility(View.VISIBLE);
				swrap.requestLayout();
				sedit.post(new Runnable() {
				    @Override
				    public void run() {				    	
				    	sedit.requestFocusFromTouch();
						InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						lManager.showSoftInput(sedit, 0);
				    }
				});
				if(q_jidlo.equals("null")) sedit.setText("");else sedit.setText(q_jidlo);
				edited=1;
			}
		});
		b4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map gets the own position as doubles plus the service name.
				Intent i = new Intent(Slevy.this,Activity_map.class);
				i.putExtra("lat", Double.parseDouble(lat));
				i.putExtra("lon", Double.parseDouble(lon));
				i.putExtra("service", getServiceName());
				startActivity(i);
			}
		});				

		async=new LongOperation().execute();

	}

    @Override
    public void onBackPressed() {
		// Hides the search row before the default back action runs.
		swrap.setVisibility(View.GONE);
    	super.onBackPressed();
    }
	
	@Override	
	protected void onDestroy() {		
		super.onDestroy();
	}

	@SuppressLint("DefaultLocale") 
	private class LongOperation extends AsyncTask<String, String, String> {
		// Parsed off the UI thread, the page joins sList in onPostExecute.
		ArrayList<Class_sleva> page = new ArrayList<Class_sleva>();

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... params) {			

			String result = "";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// A null lat or lon is sent as the text null through string concatenation; loaded
			// gives the row offset of this page.
			nameValuePairs.add(new BasicNameValuePair("lon", ""+lon));
			nameValuePairs.add(new BasicNameValuePair("lat", ""+lat));
			nameValuePairs.add(new BasicNameValuePair("q_restaurace", ""+q_restaurace));
			nameValuePairs.add(new BasicNameValuePair("q_jidlo", ""+q_jidlo));
			nameValuePairs.add(new BasicNameValuePair("loaded", ""+loaded));
			nameValuePairs.add(new BasicNameValuePair("dbn", dbn));
			nameValuePairs.add(new BasicNameValuePair("prefer", prefer));
			// enable carries the enable_test preference read through methods.getPrefsString.
			nameValuePairs.add(new BasicNameValuePair("enable", methods.getPrefsString("enable_test", Slevy.this)));			
			
			try{
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(GETSLEVYURL);
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        // getUngzippedContent below unwraps the body when the response declares gzip
		        // encoding, so plain and compressed answers are read the same way.
		        httppost.setHeader("Accept-Encoding", "gzip");
		        httppost.setHeader("Content-Encoding", "gzip");
		        httppost.setHeader("User-Agent", "gzip");

				HttpResponse response = httpclient.execute(httppost);
				is = AndroidHttpClient.getUngzippedContent(response.getEntity());

			}catch(Exception e){
				Log.e("log_tag", "Error in http connection "+e.toString());
				// No answer: onPostExecute tells the user.
				return null;
			}

			try{
				// Lines are rejoined with newlines; a body of just LAST, in any letter case and
				// with surrounding blanks, ends paging.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line+"\n");					
				}				
				is.close();
				result=sb.toString();
				Log.i("log_tag",""+result);
				if(result.toString().trim().equalsIgnoreCase("LAST".trim())){

					last=1;
					Log.i("log_tag","FINISHEEED!");
				}

			}catch(Exception e){
				Log.e("log_tag", "Error converting result "+e.toString());
			}

			try{
				// A LAST body is not a JSON array, so parsing throws and page stays empty; on a
				// bad element, the items parsed before it stay in page. Only JSONException is
				// caught here.
				JSONArray jArray = new JSONArray(result);
				for(int i = 0; i < jArray.length(); i++) {

					JSONObject json_data = jArray.getJSONObject(i); 
					// Numeric fields arrive as strings and are parsed here, so id, procent, the
					// prices and the coordinates must be numeric text.
					page.add(new Class_sleva(
							Integer.parseInt(json_data.getString("id")), 
							Double.parseDouble(json_data.getString("cena")), 
							Integer.parseInt(json_data.getString("procent")), 
							Double.parseDouble(json_data.getString("cena2")), 
							json_data.getString("name"), 
							json_data.getString("hName"), 
							json_data.getString("db_name"), 
							json_data.getString("distance"), 
							json_data.getString("detail"), 
							json_data.getString("podminky"), 
							json_data.getString("objednat_od"), 
							json_data.getString("objednat_do"), 
							json_data.getString("uplatnit_od"), 
							json_data.getString("uplatnit_do")							
							));
					// the new item is appended after any already loaded ones
					page.get(page.size()-1).setTel(json_data.getString("telefon"));
					// Keys are read as the server spells them, including adress.
					page.get(page.size()-1).address=json_data.getString("adress");
					page.get(page.size()-1).web=json_data.getString("web");
					page.get(page.size()-1).lat=Double.parseDouble(json_data.getString("lat"));
					page.get(page.size()-1).lon=Double.parseDouble(json_data.getString("lon"));
				}
			}catch(JSONException e){
				Log.e("log_tag", "Error parsing data @ Listek "+e.toString());
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs only for a task that was not cancelled, since AsyncTask sends a cancelled task
			// to onCancelled instead.
			sList.addAll(page);
			bar.setVisibility(View.GONE);
			// Only a failed connection gives null; a LAST or unparseable body shows no message.
			if(result == null) Toast.makeText(Slevy.this, "Nelze navázat spojení s internetem", Toast.LENGTH_LONG).show();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			// Builds dbn from the distinct db_name values already listed, quoted and
			// comma-separated: rows from a, a and b give 'a','b' once the trailing comma is cut.
			// An empty list leaves dbn empty.
			dbn="";
			ArrayList<String> notIn = new ArrayList<String>();
			for(Class_sleva c:sList){
				if(!notIn.contains(c.getDb_name())){
					notIn.add(c.getDb_name());
					dbn+="'"+c.getDb_name()+"',";
				}
			}
			if(dbn.length()>0)dbn=dbn.trim().substring(0, dbn.length()-1);

			Log.log(dbn);
			bar.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();			

		}
	} 	

	/**
	 * Draws sList rows from row_slevy and also triggers loading of the next page.
	 */
	public class Adapter extends ArrayAdapter<Class_sleva> {

		Context mContext;
		int layoutResourceId;

		public Adapter(Context mContext, int layoutResourceId,ArrayList<Class_sleva> sList) {
			super(mContext, layoutResourceId, sList);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {

			// A fresh holder is filled only for a newly inflated row; a recycled row reuses the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			if(convertView==null){
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);

				holder.name = (TextView)convertView.findViewById(R.id.slevy_name);
				holder.hName=(TextView)convertView.findViewById(R.id.slevy_hName);
				holder.procent=(TextView)convertView.findViewById(R.id.slevy_procent);
				holder.cena1=(TextView)convertView.findViewById(R.id.slevy_cena1);
				holder.cena2=(TextView)convertView.findViewById(R.id.slevy_cena2);
				holder.im= (ImageView)convertView.findViewById(R.id.slevy_image1);
				holder.r_detail=(RelativeLayout)convertView.findViewById(R.id.sleva_r_detail);
				convertView.setTag(holder);
			}else{ holder = (ViewHolder)convertView.getTag(); }			

			final Class_sleva current = (Class_sleva)sList.get(position);
			// Rounds the distance to two decimals: 1.23456 gives 123.456, rounded to 123, then
			// 1.23. getDistance must return numeric text.
			String dist=""+(Math.round(Double.parseDouble(current.getDistance())*100.00)/100.00);
			holder.name.setText(current.getName());
			// Discounted price, truncated to whole crowns: cena 250 and procent 20 give 250*80/100
			// = 200, shown as 200Kč.
			holder.cena1.setText((int)(current.getCena()*(100-current.getProcent())/100)+"Kč" );
			holder.cena2.setText(current.getCena()+"Kč");
			// The struck-through original price takes cena1's paint flags plus strike-through.
			holder.cena2.setPaintFlags(holder.cena1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
			holder.hName.setText(current.gethName()+" - "+dist+"Km");
			holder.procent.setText(current.getProcent()+"%");
			holder.im.setImageBitmap(current.getB());



			String url=IMAGES+getServiceName()+"@"+sList.get(position).getId()+".jpg";
			Picasso.with(Slevy.this).load(url).into(holder.im);		

			Log.i("log_tag","list: "+position+"sList: "+sList.size());
			Log.i("log_tag","LAST: "+last);			
			
			// Drawing the last row while more pages may come starts the next page, with loaded set
			// to the current row count, unless a load is already running.
			if (position == sList.size()-1 && last==0){				
				if(!async.getStatus().equals(AsyncTask.Status.RUNNING)){					
					loaded=sList.size();
					async = new LongOperation().execute();
				}								
			}
			
			// Tapping the detail area opens the restaurant screen with the offer's db_name and the
			// own position as raw strings.
			holder.r_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i=new Intent(Slevy.this,Activity_restaurace.class);
					i.putExtra("db_name", current.getDb_name());
					i.putExtra("lat", lat);
					i.putExtra("lon", lon);
					startActivity(i);
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Caches a row's views so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		TextView name,hName,procent,cena1,cena2;
		ImageView im;
		RelativeLayout r_detail;
	}


}
