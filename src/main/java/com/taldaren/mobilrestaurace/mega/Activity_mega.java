/*
 * Lists oversized dishes fetched page by page from the server and lets the user filter them by
 * restaurant or dish text. onCreate sets up the search row, the buttons, a one-time info dialog
 * and the list, then starts LongOperation. LongOperation posts the location, both filters and the
 * current offset, then parses the JSON reply into a page that onPostExecute appends to mList. The
 * Adapter draws mList, and when its last row is drawn it requests the next page unless the server
 * has answered LAST. Typing in the search box restarts the whole load after a 500 ms pause,
 * clearing mList and resetting the paging fields loaded and last.
 */
package com.taldaren.mobilrestaurace.mega;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

public class Activity_mega  extends BaseActivity {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_mega;
    }

    @Override
    protected String getServiceName() {
        // Name handed to BaseActivity; the same "mega" string is also sent to the map screen as
        // its service extra.
        return "mega";
    }

    /**
     * Instance kontextu
     */
    Context c;

    /**
     * Instance layoutu a wrapu pro adapter Wrap = kvuli rozkliku textovyho popisu mega jidla
     */
    RelativeLayout swrap ;

    /**
     * Instance edittextu pro vyhledavani
     */
    EditText sedit;

    /**
     * Instance listu
     */
    ListView lv;
    /**
     * Instance arraylistu z pro zobrazeni v listu
     */
    ArrayList<Class_mega> mList = new ArrayList<>();
    /**
     * Instance vlastniho adapteru
     */
    Adapter adapter;
    /**
     * Dialog
     */
    ProgressDialog pd3;
    /**
     * Adresa skriptu pro nacitani dat z databaze
     */
    String GETSLEVYURL = "";
    /**
     * Adresa slozky s obrazky
     */
    String IMAGES = "";

    /**
     * Instance asynchronni tasky (long Operatioin )
     */
    AsyncTask<String, String, String> async;
    /**
     * Promene pro prenos lokace z hlavni strany
     */
    String lat;
    /**
     * Both hold the launching intent's coordinates as text, so 50.08 becomes "50.08", and they are
     * "0.0" when the extra is absent; they are posted to the server and parsed back to doubles for
     * the map.
     */
    String lon;
    /**
     * Promene pro kontrolu lazy loadingu, restaurace s posledni id, pocet polozek v listu
     */
    int last = 0;
    /**
     * loaded is the offset posted to the server, equal to the row count already in mList when the
     * next page was requested; last turns 1 once the server replies LAST, and it blocks further
     * paging until a new query resets it.
     */
    int loaded = 0;
    /**
     * Promenna pro text vlozeny do edittextu
     */
    String q_restaurace = "null";
    /**
     * The literal string "null" means no filter and is posted as is; otherwise the field holds the
     * accent-stripped text typed while edited selected it.
     */
    String q_jidlo = "null";
    /**
     *0=q_restaurace
     *1=q_jidlo
     */
    int edited = 0;
    /**
     * Promenna pro kontrolu textu v editovacim poli
     */
    String qry;
    /**
     * prev_qry holds the box text just before the latest change, set in beforeTextChanged, so the
     * delayed task can tell a box the user emptied from one that was already empty.
     */
    String prev_qry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both addresses are built on the SERVER_URL resource; each row later joins the image
        // folder with "mega@<id>.jpg".
        GETSLEVYURL = getResources().getString(R.string.SERVER_URL) + "/client/mega/getMega.php";
        IMAGES = getResources().getString(R.string.SERVER_URL)+ "images/";

        c = this;

        swrap = (RelativeLayout) findViewById(R.id.swrap);
        sedit = (EditText) findViewById(R.id.sedit);



        /**
         * Skryti vyhledavace
         */

        swrap.setVisibility(View.GONE);

        /**
         * nastaveni na potvrzeni modre kase na klavesnici
         */
        sedit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard only drops focus and hides the keyboard, because filtering is
        // driven by the text watcher. Other actions return false so the system handles them.
        sedit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sedit.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(sedit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }


        });

        // Debounces typing: each change cancels the pending timer and schedules a fresh one, so
        // the list reloads only after 500 ms without further edits. The timer thread hands the
        // work to the UI thread because that work touches views and the adapter's list.
        sedit.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 500;
            private Timer timer = new Timer();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text is stored without accents into the query chosen by edited: 0 for
                // restaurant, 1 for dish. An empty field stores the "null" marker instead.
                qry = methods.removeAccents(sedit.getText().toString());
                if (sedit.getText().toString().length() == 0) {
                    switch (edited) {
                        case 0:
                            q_restaurace = "null";
                            break;
                        case 1:
                            q_jidlo = "null";
                            break;
                        default:
                            break;
                    }

                } else
                switch (edited) {
                    case 0:
                        q_restaurace = qry;
                        break;
                    case 1:
                        q_jidlo = qry;
                        break;
                    default:
                        break;
                }

                // The search buttons empty the box before they switch edited: that emptying is not
                // the user's and leaves the row open.
                final int kind = edited;
                // A cancelled Timer cannot schedule again, so a new one is created for every
                // change.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The user just emptied the field after it held text. The
                                        // search bar and keyboard are hidden.
                                        if (sedit.getText().toString().length() == 0 && prev_qry.length() > 0 && kind == edited) {
                                            // For example, deleting the single letter of "a"
                                            // leaves prev_qry "a" and an empty box, so the row
                                            // closes if the same search kind is still active.
                                            swrap.setVisibility(View.GONE);
                                            //stub pro skryti keyboardu
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(sedit.getWindowToken(), 0);
                                        }

                                        // A page of the old query still loading must not join
                                        // the new list.
                                        if (async != null) async.cancel(true);
                                        // The list is emptied before the new task starts, so its
                                        // first page replaces the old results instead of extending
                                        // them.
                                        Activity_mega.this.mList.clear();
                                        while (Activity_mega.this.mList.size() > 0) {
                                        }
                                        // A new query starts from the first page, so the offset
                                        // goes back to 0 together with the cleared list, and
                                        // paging is enabled again.
                                        loaded = 0;
                                        last = 0;

                                        // The new task reads q_restaurace, q_jidlo and loaded in
                                        // the background, which is why they are all set above
                                        // before it starts.
                                        async = new LongOperation().execute();

                                    }
                                });
                            }
                        },
                        DELAY
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prev_qry = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button b1 = (Button) findViewById(R.id.mega_button1);
        Button b2 = (Button) findViewById(R.id.mega_button2);
        Button b3 = (Button) findViewById(R.id.mega_button3);
        Button b4 = (Button) findViewById(R.id.mega_button4);

        // Returns to Main_activity; CLEAR_TOP finishes the activities above an existing instance
        // of it in the task instead of stacking a new copy.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_mega.this, Main_activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        /**
         * Fixni integrovane vyhledavani
         */
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search row for restaurant text. setText below runs while edited still
                // holds its previous value, and only then is edited set to 0, so the user's next
                // keystrokes are stored in q_restaurace.
                swrap.setVisibility(View.VISIBLE);
                swrap.requestLayout();
                // Posted so that focus and the keyboard are requested after the row made visible
                // above has been laid out.
                sedit.post(new Runnable() {
                    @Override
                    public void run() {
                        sedit.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(sedit, 0);
                    }
                });
                if (q_jidlo.equals("null"))
                    sedit.setText("");
                else
                    sedit.setText(q_jidlo);


                edited = 0;

            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the restaurant button, but edited becomes 1, so typing is stored in
                // q_jidlo; the box shows the stored dish text, or stays empty when that text is
                // "null".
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
                if (q_jidlo.equals("null"))
                    sedit.setText("");
                else
                    sedit.setText(q_jidlo);

                edited = 1;
            }
        });

        /**
         * Prechod na mapu
         */
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates go to the map as doubles, parsed back from the strings made in
                // onCreate, and the service extra tells the map which listing it came from.
                Intent i = new Intent(Activity_mega.this, Activity_map.class);
                i.putExtra("lat", Double.parseDouble(lat));
                i.putExtra("lon", Double.parseDouble(lon));
                i.putExtra("service","mega");
                startActivity(i);
            }
        });
        // The info dialog appears only while the stored mega_dialog_open value is "0". The nomore
        // button writes "1" so later visits skip it; otherwise the dialog closes on a tap outside,
        // on OK, or by itself after 8000 ms.
        if (methods.getPrefsString("mega_dialog_open", c).equals("0")) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            dialog.setContentView(R.layout.layout_text_dialog);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView text = (TextView) dialog.findViewById(R.id.dialog_text_content);
            text.setText("portal.example - Jídla, která jsou MEGA zvětšená a jejich cena je navýšena pouze o cenu použitých surovin. \n\n JÍDLO KTERÉHO SE OPRAVDU NAJÍTE\n Objednáte přímo v restauraci");
            dialog.show();
            Button nomore = (Button) dialog.findViewById(R.id.dialog_text_nomore);
            nomore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    methods.putPrefsString("mega_dialog_open","1", c);
                    dialog.dismiss();
                }
            });
            // The delayed dismissal is posted whether or not the user has already closed the
            // dialog.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 8000);
            Button ok = (Button) dialog.findViewById(R.id.dialog_send);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }


        ListView lv = (ListView) findViewById(R.id.mega_list);
        // A transparent selector keeps a tapped row from showing a highlight.
        lv.setSelector(android.R.color.transparent);
        lat = "" + getIntent().getDoubleExtra("lat", 0.0);
        lon = "" + getIntent().getDoubleExtra("lon", 0.0);


        pd3 = new ProgressDialog(this);



        // The adapter wraps mList itself, so rows change only when mList is modified and
        // notifyDataSetChanged is then called on the UI thread.
        adapter = new Adapter(this, R.layout.row_mega, mList);
        lv.setAdapter(adapter);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v,
                                           int pos, long i) {

                // A long press opens the restaurant's detail page identified by db_name and passes
                // the coordinates as strings, whereas the map button passes doubles.
                Intent i1 = new Intent(Activity_mega.this, Activity_restaurace.class);
                i1.putExtra("db_name", mList.get(pos).getDb_name());
                i1.putExtra("lat", lat);
                i1.putExtra("lon", lon);

                startActivity(i1);
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap toggles the description of the tapped row's view between shown and
                // hidden; this state is kept in that view, not in Class_mega.
                if (view.findViewById(R.id.mega_description).getVisibility() == View.GONE) {
                    view.findViewById(R.id.mega_description).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.mega_description).setVisibility(View.GONE);
                }
            }
        });

        // First page: loaded and last are both 0 and both filters are "null".
        async = new LongOperation().execute();
    }

    @Override
    public void onBackPressed() {
        // The search row is hidden before the default back handling runs.
        swrap.setVisibility(View.GONE);
        super.onBackPressed();
    }

    /**
     * Vlastni adapter
     */
    public class Adapter extends ArrayAdapter<Class_mega> {

        /**
         * layoutResourceId is the row layout inflated for new rows; mContext must be an Activity,
         * since getView casts it to get the inflater.
         */
        int layoutResourceId;
        Context mContext;

        public Adapter(Context mContext, int layoutResourceId, ArrayList<Class_mega> mList) {
            super(mContext, layoutResourceId, mList);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh holder is made on each call but used only when a row is inflated; a recycled
            // row swaps it for the holder stored in its tag.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder.name = (TextView) convertView.findViewById(R.id.mega_name);

                holder.hName = (TextView) convertView.findViewById(R.id.mega_hName);

                holder.cena = (TextView) convertView.findViewById(R.id.mega_cena);

                holder.description = (TextView) convertView.findViewById(R.id.mega_description);
                holder.wrap = (RelativeLayout) convertView.findViewById(R.id.mega_row_name_wrap);

                holder.im = (ImageView) convertView.findViewById(R.id.mega_image1);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Class_mega current = mList.get(position);


            // Distance arrives as text and is rounded to two decimals: "1.23456" gives 123.456,
            // which rounds to 123 and divides back to 1.23.
            String dist = "" + Math.round(Double.parseDouble(current.getDistance()) * 100) / 100.0;
            String s;
            // Whole prices drop the decimal part, so 150.0 prints as "150Kč", while 149.5 keeps
            // "149.5Kč".
            if (current.getCena() % 1 == 0){
                s=""+ (int) current.getCena()+"Kč";
            }else{
                s=""+current.getCena()+"Kč";
            }

            holder.name.setText(current.getName());
            holder.cena.setText(s);
            holder.description.setText(current.getDescription());
            holder.hName.setText(current.gethName() + " - " + dist + "Km");


            String url = IMAGES + "mega@" + mList.get(position).getId() + ".jpg";

            Picasso.with(Activity_mega.this).load(url).into(holder.im);

            // Tapping the name block opens the restaurant detail directly, apart from the list's
            // own tap that toggles the description.
            holder.wrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Activity_mega.this, Activity_restaurace.class);
                    i.putExtra("lat", "" + lat);
                    i.putExtra("lon", "" + lon);
                    i.putExtra("db_name", current.getDb_name());
                    startActivity(i);
                }
            });

            // Lazy loading: drawing the last row requests the next page with the current row count
            // as the offset. It does not do so if the server already said LAST or a load is still
            // running. For example, with 20 rows, drawing position 19 posts loaded=20.
            if (position == mList.size() - 1 && last == 0 && !async.getStatus().equals(AsyncTask.Status.RUNNING)) {
                loaded = mList.size();
                async = new LongOperation().execute();
            }
            return convertView;
        }


    }

    /**
     * Trida pro delegovani dat do polozek adapteru
     */
    public class ViewHolder {

        /**
         * Row views cached here are looked up once, when the row is inflated, and reused through
         * the row's tag.
         */
        TextView name;
        TextView hName;
        TextView cena;
        TextView description;

        ImageView im;

        RelativeLayout wrap;

    }

    /**
     * Stream of the latest HTTP reply, passed from the request step to the reading step in
     * doInBackground; if the request throws, it keeps its previous value.
     */
    InputStream is;

    /**
     * Pro pripojeni k internetu a asynchroni priruti na nastaveni
     */
    private class LongOperation extends AsyncTask<String, String, String> {

        /**
         * Parsed off the UI thread, the page joins mList in onPostExecute.
         */
        ArrayList<Class_mega> page = new ArrayList<>();

        /**
         * Runs off the UI thread. It posts the location, both filters, the paging offset and the
         * enable_test preference as a form, reads the reply into a string, and turns a JSON array
         * into the page list.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("lon", "" + lon));
            nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));

            nameValuePairs.add(new BasicNameValuePair("q_restaurace", "" + q_restaurace));
            nameValuePairs.add(new BasicNameValuePair("q_jidlo", "" + q_jidlo));

            nameValuePairs.add(new BasicNameValuePair("loaded", "" + loaded));

            nameValuePairs.add(new BasicNameValuePair("enable", methods.getPrefsString("enable_test", Activity_mega.this)));

            try {
                HttpClient httpclient = new DefaultHttpClient(); // create
                // an
                // HTTP
                // client
                HttpPost httppost = new HttpPost(GETSLEVYURL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // getUngzippedContent below unwraps the body when the reply declares gzip encoding
                // and returns it unchanged otherwise.
                httppost.setHeader("Accept-Encoding","gzip" );
                httppost.setHeader("Content-Encoding", "gzip");
                httppost.setHeader("User-Agent", "gzip");

                HttpResponse response = httpclient.execute(httppost);
                is = AndroidHttpClient.getUngzippedContent(response.getEntity());

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());

            }
            try {

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
                Log.i("log_tag", "" + result);
                // A reply of just LAST, ignoring case and surrounding whitespace, marks the end of
                // the results. It is not a JSON array, so parsing below throws, the error is
                // logged, and this page stays empty.
                if (result.toString().trim().equalsIgnoreCase("LAST".trim())) {

                    last = 1;
                    Log.i("log_tag", "FINISHEEED!");
                }
                Log.i("log_tag", "" + result);
            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
            }
            try {
                // An empty result, left by a failed request or read, also ends in the
                // JSONException catch, with no rows added.
                JSONArray jArray = new JSONArray(result);
                JSONObject json_data = null;
                for (int i = 0; i < jArray.length(); i++) {
                    json_data = jArray.getJSONObject(i);

                    // cena and id arrive as strings and are parsed to double and int; distance
                    // stays a string and is parsed only when the row is drawn.
                    page.add(new Class_mega(Double.parseDouble(json_data.getString("cena")), json_data.getString("name"), json_data.getString("description"), json_data.getString("hName"), json_data.getString("distance"), json_data.getString("db_name"), Integer.parseInt(json_data.getString("id"))));
                    Log.i("log_tag",page.get(i).getDb_name() );
                    page.get(i).setDb_name(json_data.getString("db_name"));
                }
            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data @ Listek " + e.toString());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread only if the task was not cancelled, which is how the page of
            // an abandoned query is kept out of the new list.
            mList.addAll(page);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Refreshes the list before the request starts; the progress dialog only receives its
            // title and message here.
            adapter.notifyDataSetChanged();
            pd3.setTitle("Vyčkejte chvíli");
            pd3.setMessage("Načítám slevy");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
