/*
 * Shows a scrolling list of help sections fetched from the server, one row per title in names_arr.
 * onCreate builds the request URL, wires the buttons, reads the start row from the "page" extra
 * and starts LongOperation. Its background step POSTs to the help script and stores the text in
 * help_string; onPostExecute then splits that text into sections, fills helpList, hides the
 * progress bar and binds HelpAdapter. The list is scrolled to the requested row only after the
 * data has arrived.
 */
package com.taldaren.mobilrestaurace.help;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.class_help;
import com.taldaren.mobilrestaurace.utils.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class activity_help extends BaseActivity {
	
	boolean fromPage=false;
	int page=0;
	String GETHELP_URL;
	LayoutInflater inf;
	/**
	 * Nine row titles; the split limit in onPostExecute keeps the section count at nine or fewer,
	 * so each section index has a title.
	 */
	String[] names_arr={"Mobil RESTAURACE.cz","Mobil JÍDELNÍ LÍSTKY.cz","Mobil MAPA RESTAURACÍ.cz","Mobil POLEDNÍ MENU.cz","JÍDLO DOVEZEME.cz","JÍDLA SLEVY.cz","MEGA JÍDLA.cz","NEKOUŘÍ SE.cz","PIVO ZA 15.cz"};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only help_button4 has a case; clicks on the other three fall to default and do
			// nothing.
			switch (v.getId()) {
			case R.id.help_button4:
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	private List<class_help> helpList = new ArrayList<class_help>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GETHELP_URL=getResources().getString(R.string.SERVER_URL)+"client/help/getHelp.php";
        Button button1=(Button)findViewById(R.id.help_button1);
		Button button2=(Button)findViewById(R.id.help_button2);
		Button button3=(Button)findViewById(R.id.help_button3);
		Button button4=(Button)findViewById(R.id.help_button4);
        button1.setOnClickListener(onClickListener);
		button2.setOnClickListener(onClickListener);
		button3.setOnClickListener(onClickListener);
		button4.setOnClickListener(onClickListener);
		// Row to scroll to once the list is filled; 0 when the starting intent has no such extra.
		page=getIntent().getIntExtra("page", 0);
        new LongOperation().execute();
	}

	String help_string;
	/**
	 * Set by the request step and read by the read step that follows it in the same background
	 * run.
	 */
	InputStream is = null;
	private class LongOperation extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
        	findViewById(R.id.help_bar).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
        	String result="";
	    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("lon",""));
		    try{
		            //http post
		    	HttpClient httpclient = new DefaultHttpClient();
		    	HttpPost httppost = new HttpPost(GETHELP_URL);
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	httppost.setHeader("Accept-Encoding","gzip");
			    httppost.setHeader("Content-Encoding","gzip");
				httppost.setHeader("User-Agent", "gzip");
				HttpResponse response = httpclient.execute(httppost);
				is = AndroidHttpClient.getUngzippedContent(response.getEntity());
		    }catch(Exception e){
		    }

		    try{
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		        StringBuilder sb = new StringBuilder();

		        String line = null;
		        while ((line = reader.readLine()) != null) {
		                // readLine drops line ends, so every line, the last included, is rejoined
		                // with a newline character.
		                sb.append(line + "\n");
		        }
		        is.close();
		        result=sb.toString();
		        Log.i("log_tag", ""+result);            
		    }catch(Exception e){
		    }
		    
		    help_string=result;
		    
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        	// The limit keeps any further @@@ inside the ninth piece; an empty help_string splits
        	// to one empty piece, giving a single row with the first title and no text.
        	String[] help_arr = help_string.split("@@@", 9);
        	
        	for (int i=0;i<help_arr.length;i++) {
        		helpList.add(new class_help(names_arr[i], help_arr[i]));
        	}
        	
        	findViewById(R.id.help_bar).setVisibility(View.GONE);
        	populateListView();
        }
    }
	
	private void populateListView() {
		ArrayAdapter<class_help> adapter = new HelpAdapter();
		ListView lv = (ListView) findViewById(R.id.help_lv2);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Runs after setAdapter so the row index exists; for example page 4 scrolls to the fifth
		// title.
		lv.setSelection(page);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos,
					long l) {
				
			}

		});

	}

	private class HelpAdapter extends ArrayAdapter<class_help> {
		public HelpAdapter() {
			super(activity_help.this, R.layout.row_help, helpList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				// A recycled row is reused as is; only a fresh one is inflated, with no parent.
				itemView = LayoutInflater.from(getContext())
						.inflate(R.layout.row_help, null);
			}
			
			class_help currentHelp = helpList.get(position);
			
			TextView nadpisView = (TextView) itemView.findViewById(R.id.help_nadpis);
			TextView textView = (TextView) itemView.findViewById(R.id.help_text);
			
			nadpisView.setText(currentHelp.getNadpis().toString());
			// Section text is rendered as HTML, while the title is set as plain text.
			textView.setText(Html.fromHtml(currentHelp.getText().toString()));

			return itemView;
		}
	}

	@Override
	protected int getLayoutResourceId() {
		// Layout resource handed to the base class for this screen.
		return R.layout.layout_help;
	}

	@Override
	protected String getServiceName() {
		return "help";
	}
	
}
