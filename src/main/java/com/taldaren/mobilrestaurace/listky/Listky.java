/*
 * Shows nearby restaurants with their menus or, when the pol extra is "1", their lunch menus, and
 * loads them from the server one page at a time. JidloSearch posts the coordinates, the dish query
 * s_input, the restaurant query r_input and the db names already shown, then parses the JSON reply
 * into class_hospoda entries. Each entry holds class_group categories, and each category holds its
 * class_listek dishes. onPostExecute appends that page to hList, removes empty categories and
 * restaurants, and expands the rows. ExpandableListViewAdapter draws one row per restaurant and
 * nests a CustomExpandableListView with a ChildAdapter for each category. The shared fields async,
 * loaded and atEnd decide whether a run clears hList and starts over or appends the next page.
 */
package com.taldaren.mobilrestaurace.listky;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.Activity_detail_jidla;
import com.taldaren.mobilrestaurace.Activity_restaurace;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.class_group;
import com.taldaren.mobilrestaurace.class_listek;
import com.taldaren.mobilrestaurace.class_objItem;
import com.taldaren.mobilrestaurace.main.Main_activity;
import com.taldaren.mobilrestaurace.mapy.activity_mapy;
import com.taldaren.mobilrestaurace.utils.BaseActivity;
import com.taldaren.mobilrestaurace.utils.methods;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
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

public class Listky extends BaseActivity {

    /**
     * Set in doInBackground when the reply is the text null or notfounde, or when no reply text
     * was read. It is reset only in onPreExecute at the start of a new query, and while it is
     * true, reaching the last row starts no further page.
     */
    boolean atEnd =false;
    /**
     * Top-level adapter built over hList itself, so it sees every change to hList once
     * notifyDataSetChanged is called.
     */
    ExpandableListViewAdapter adapter;
    ArrayList<Boolean> expanded = new ArrayList<Boolean>();
    ProgressBar bar;
    ExpandableListView exp;
    EditText searchView;
    ImageButton sButton;
    String lat, lon;
    String prefer;
    /**
     * Response stream handed from the request block of doInBackground to the read block that
     * follows it.
     */
    InputStream is;
    String prev_result;
    String dbnm = "";     // db names of the already loaded restaurants, joined by "@@"
    boolean loading = true;
    /**
     * The JidloSearch started last, or null once its onPostExecute has finished. The last-row
     * paging trigger checks for null, and onPreExecute cancels the old task when a new query
     * starts.
     */
    AsyncTask async;
    /**
     * True while a non-empty dish query is active; it makes getChildView expand every nested
     * category list.
     */
    boolean search = false;
    int skipped = 0;
    /**
     * Zero tells onPreExecute that a new query starts and hList must be cleared. The paging
     * trigger sets it to hList.size() so the next run appends instead.
     */
    int loaded = 0;
    int preLoad = 0;
    class_objItem oi;
    int position = 0;
    /**
     * Maps lowercase Czech accented letters to plain ones; it is filled in the static block below.
     */
    private static Map<Character, Character> MAP_NORM = new HashMap<Character, Character>();
    public String GETLISTEK_URL;
    /**
     * Endpoint used for every request that JidloSearch sends; the queries are added both to its
     * URL and to the form body.
     */
    public String BYJIDLO_URL;
    /**
     * "0" for regular menus, "1" for lunch menus; onCreate copies it from the intent, and later
     * code calls pol.equals without a null check.
     */
    String  pol = "0";
    /**
     * Walks the text and swaps each character found in MAP_NORM, so it returns text of the same
     * length; null gives null. Uppercase accented letters are not in the map, so "Řízek" becomes
     * "Řizek".
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < text.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c);
            }
        }
        return sb.toString();
    }

    @Override
    protected String getServiceName() {
        // The intent must carry the pol extra, otherwise equals is called on null; any value other
        // than "0" selects "poledni".
        return getIntent().getStringExtra("pol").equals("0")?"Listky":"poledni";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.listky;
    }

    static {
        MAP_NORM.put('ě', 'e');
        MAP_NORM.put('š', 's');
        MAP_NORM.put('č', 'c');
        MAP_NORM.put('ř', 'r');
        MAP_NORM.put('ž', 'z');
        MAP_NORM.put('ý', 'y');
        MAP_NORM.put('á', 'a');
        MAP_NORM.put('í', 'i');
        MAP_NORM.put('é', 'e');
        MAP_NORM.put('ú', 'u');
        MAP_NORM.put('ů', 'u');
        MAP_NORM.put('ó', 'o');
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reads the coordinates and mode from the launching intent; lat and lon stay strings and
        // are sent to the server as given.
        Intent i = getIntent();
        lat = i.getStringExtra("lat");
        lon = i.getStringExtra("lon");
        pol = i.getStringExtra("pol");

        super.onCreate(savedInstanceState);
        // Without a prefer extra an empty string is sent, so the request always carries the field.
        prefer = getIntent().hasExtra("prefer")?getIntent().getStringExtra("prefer"):"";
        GETLISTEK_URL = getResources().getString(R.string.SERVER_URL) +"/clientbeta/Listky/getListky.php";
        BYJIDLO_URL = getResources().getString(R.string.SERVER_URL) +"/client/Listky/getWithPrefer.php";
        bar = (ProgressBar) findViewById(R.id.listy_progress);


        // The progress bar stays hidden until onPreExecute shows it and onPostExecute hides it
        // again.
        bar.setVisibility(View.GONE);
        exp = (ExpandableListView) findViewById(R.id.listky_expandable);
        TextView nadpisek = (TextView) findViewById(R.id.listky_nadpisek);
        // Lunch mode only changes the heading text here; button backgrounds and row colours change
        // further down.
        if ( pol.equals("1")){
            nadpisek.setText("Mobil POLEDNÍ MENU.cz");
        }
        searchView = (EditText) findViewById(R.id.listky_search);
        // The adapter shares the hList instance, so restaurants appended by JidloSearch appear
        // without building a new adapter.
        adapter = new ExpandableListViewAdapter(this, hList, false);
        exp.setAdapter(adapter);
        jText = (EditText) findViewById(R.id.listky_j_search);
        sButton = (ImageButton) findViewById(R.id.sButton);

        jText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the dish search field reruns the search from scratch. With empty text it also
        // leaves dish-search mode and hides the field and its button, and in both branches loaded
        // is set to 0 so onPreExecute clears the list.
        jText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Lowercasing has to come before accent removal if the map, like MAP_NORM,
                    // holds only lowercase letters; "Guláš" becomes "guláš" and then "gulas".
                    s_input = methods.removeAccents(jText.getText().toString().toString().toLowerCase());
                    if (s_input.length() == 0) {
                        search = false;
                        jText.setText("");
                        jText.setVisibility(View.GONE);
                        sButton.setVisibility(View.GONE);
                        s_input = "";
                        loaded = 0;
                        async = new JidloSearch().execute();
                    } else {
                        search = true;
                        loaded = 0;
                        async = new JidloSearch().execute();
                    }
                    handled = true;
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return handled;
            }
        });

        // The search button does the same as Done on the dish field, minus the handled flag.
        sButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s_input = methods.removeAccents(jText.getText().toString().toString().toLowerCase());
                if (s_input.length() == 0) {
                    search = false;
                    jText.setText("");
                    jText.setVisibility(View.GONE);
                    sButton.setVisibility(View.GONE);
                    s_input = "";
                    loaded = 0;
                    async = new JidloSearch().execute();
                } else {
                    search = true;
                    loaded = 0;
                    async = new JidloSearch().execute();
                }
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        Button button1 = (Button) findViewById(R.id.listky_button1);
        Button button2 = (Button) findViewById(R.id.listky_button2);
        Button button3 = (Button) findViewById(R.id.listky_button3);
        Button button4 = (Button) findViewById(R.id.listky_button4);
        if ( pol.equals("1") ) {
            button1.setBackgroundResource(R.drawable.btn_poledni);
            button2.setBackgroundResource(R.drawable.btn_poledni);
            button3.setBackgroundResource(R.drawable.btn_poledni);
            button4.setBackgroundResource(R.drawable.btn_poledni);

        }

        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);

        // Long-pressing a restaurant row opens its detail with db_name and coordinates.
        // Long-pressing a child row is consumed but does nothing.
        exp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean returnValue = false;
                int itemType = ExpandableListView.getPackedPositionType(id);
                int groupPosition = 0;
                int childPosition = 0;

                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    childPosition = ExpandableListView.getPackedPositionChild(id);
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    returnValue = true;
                } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    groupPosition = ExpandableListView.getPackedPositionGroup(id);


                    // groupPosition indexes hList directly, which matches the adapter because the
                    // adapter wraps the same list.
                    Intent i = new Intent(Listky.this, Activity_restaurace.class);
                    i.putExtra("db_name", hList.get(groupPosition).getDb_name());
                    i.putExtra("lat", "" + lat);
                    i.putExtra("lon", "" + lon);
                    startActivity(i);

                    returnValue = true;
                }

                return returnValue;
            }

        });


        // The restaurant name filter stays hidden until button2 shows it.
        searchView.setVisibility(View.GONE);
        View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
        searchView.setOnFocusChangeListener(ofcListener);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the restaurant filter restarts the search with the new r_input from the first
        // page; with empty text the field is also hidden.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    r_input = methods.removeAccents(searchView.getText().toString().toString().toLowerCase());
                    loaded = 0;
                    if (r_input.length() == 0) {
                        searchView.setVisibility(View.GONE);
                        async = new JidloSearch().execute();
                    } else {
                        async = new JidloSearch().execute();
                    }
                    handled = true;
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return handled;
            }
        });
        // Debounces typing. Each change cancels the pending timer and schedules a new one, so a
        // search runs only after one second without changes.
        searchView.addTextChangedListener(new TextWatcher() {
            /** The delay in milliseconds */
            private final long DELAY = 1000;

            // A cancelled Timer cannot schedule again, which is why each keystroke creates a new
            // one.
            private Timer timer = new Timer();

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                timer.cancel();
                timer = new Timer();

                timer.schedule(

                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread, so this reads the field there, and
                                // anything that touches views or starts the AsyncTask is posted
                                // with runOnUiThread.
                                r_input = methods.removeAccents(searchView.getText().toString().toLowerCase());

                                // The search starts on the UI thread, where its onPreExecute
                                // empties the shown list.
                                if (r_input.length() == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchView.setVisibility(View.GONE);
                                            loaded = 0;
                                            async = new JidloSearch().execute();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loaded = 0;
                                            async = new JidloSearch().execute();
                                        }
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }
        });


        // First load, with both queries empty and loaded at 0.
        async = new JidloSearch().execute();

    }
    EditText jText;

    String s_input = "";
    String r_input = "";
    /**
     * Working category while the reply is parsed; doInBackground resets it to null when parsing
     * ends.
     */
    class_group group;
    //EXPANDABLE LIST VIEW GROUPS ARRAY
    ArrayList<class_group> groups = new ArrayList<class_group>();
    /**
     * Restaurants currently shown. JidloSearch appends to it and prunes it, the adapters read it,
     * and the click listeners index it by position.
     */
    ArrayList<class_hospoda> hList = new ArrayList<class_hospoda>();

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Back first closes any open search field. Its text is cleared and Done is fired on it, so the
     * listener reruns the search without that filter. The activity is left only when neither field
     * was visible.
     */
    @Override
    public void onBackPressed() {
        boolean j = true, r = true;
        if (jText.getVisibility() == View.VISIBLE) {
            jText.setText("");
            jText.setVisibility(View.GONE);
            j = false;
            s_input = "";
            // The field is already emptied, so the Done listener takes its empty branch and
            // reloads from scratch.
            jText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        if (searchView.getVisibility() == View.VISIBLE) {
            searchView.setText("");
            searchView.setVisibility(View.GONE);
            r_input = "";
            r = false;
            // If both fields were open, this second search starts while the first is running, and
            // its onPreExecute cancels the first.
            searchView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        if (j && r) {
            super.onBackPressed();
        }

    }

    /**
     * button1 returns to the main screen and clears the activities above it. button2 and button3
     * switch between the restaurant and dish search fields, and button4 opens the map.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.listky_button1:
                    Intent intent = new Intent(Listky.this, Main_activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case R.id.listky_button2: {
                    final EditText searchView = (EditText) findViewById(R.id.listky_search);
                    jText.setVisibility(View.GONE);
                    sButton.setVisibility(View.GONE);
                    // Switching to the restaurant filter only clears the dish query; the list is
                    // reloaded when that filter next fires.
                    s_input = "";
                    searchView.setVisibility(View.VISIBLE);
                    // Focus and the keyboard are requested in a posted Runnable, after the field
                    // has become visible.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(searchView, 0);
                        }
                    });
                }
                break;
                case R.id.listky_button3: {
                    final EditText sV = (EditText) findViewById(R.id.listky_search);

                    jText.setVisibility(View.VISIBLE);
                    // Switching to dish search clears the restaurant query; as with button2, the
                    // reload waits for the next search.
                    r_input = "";
                    sV.setVisibility(View.GONE);
                    sButton.setVisibility(View.VISIBLE);
                    jText.post(new Runnable() {
                        @Override
                        public void run() {
                            jText.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(jText, 0);
                        }
                    });
                }
                break;
                case R.id.listky_button4: {
                    Intent inten = new Intent(Listky.this, activity_mapy.class);
                    // Both branches send the coordinates under the m_ and plain keys and differ
                    // only in the pol value.
                    if ( pol.equals("1")) {
                        inten.putExtra("pol","1");
                        inten.putExtra("m_lat",""+lat);
                        inten.putExtra("m_lon",""+lon);
                        inten.putExtra("lat", "" + lat);
                        inten.putExtra("lon", "" + lon);
                    }else{
                        inten.putExtra("pol","0");
                        inten.putExtra("m_lat",""+lat);
                        inten.putExtra("m_lon",""+lon);
                        inten.putExtra("lat", "" + lat);
                        inten.putExtra("lon", "" + lon);
                    }

                    startActivity(inten);
                }
                break;
            }
        }
    };

    /**
     * When the restaurant filter loses focus, the keyboard and the field are hidden, but r_input
     * keeps its value for later requests.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.listky_search) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adapter for one category of one restaurant: its single group is the category heading and its
     * children are the dishes. first marks the restaurant's first category, and hosp_pos is the
     * restaurant's index in hList.
     */
    public class ChildAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private final List<class_listek> itemList;
        String hosp;
        boolean expand;
        class_hospoda hosp_item;
        boolean first;
        int hosp_pos;

        public ChildAdapter(Context context, List<class_listek> itemList, String hosp,boolean expand,class_hospoda hosp_item,boolean first,int hpos) {
            inflater = LayoutInflater.from(context);
            this.itemList = itemList;
            this.hosp = hosp;
            this.expand= expand;
            this.hosp_item=hosp_item;
            this.first = first;
            this.hosp_pos=hpos;
        }

        @Override
        public class_listek getChild(int groupPosition, int childPosition) {
            return itemList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return itemList.size();
        }

        /**
         * Recycles convertView when one is given. The quantity controls in the row layout are
         * hidden and made unclickable, and the row is indented by 10 dp.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final class_listek children = getChild(groupPosition, childPosition);


            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_listek, null);
            }

            final class_listek currentItem = children;

            final TextView nameView = (TextView) convertView.findViewById(R.id.listek_name);
            final TextView cenaView = (TextView) convertView.findViewById(R.id.listek_cena);
            final TextView hmotnostView = (TextView) convertView.findViewById(R.id.listek_hmotnost);
            final TextView ksView = (TextView) convertView.findViewById(R.id.listek_ks);
            nameView.setClickable(false);
            nameView.setFocusable(false);
            nameView.setFocusableInTouchMode(false);

            final Button plusView = (Button) convertView.findViewById(R.id.listek_plus);
            final Button minusView = (Button) convertView.findViewById(R.id.listek_minus);

            ksView.setText("" + children.getKs());

            plusView.setVisibility(View.INVISIBLE);
            minusView.setVisibility(View.INVISIBLE);
            ksView.setVisibility(View.INVISIBLE);

            plusView.setClickable(false);
            minusView.setClickable(false);

            nameView.setText(currentItem.getName().toString());
            // The price is shown only when positive, and the int cast drops the decimals, so 89.9
            // shows as "89Kč".
            if(currentItem.getCena()>0) {
                cenaView.setText((int) currentItem.getCena() + "Kč");
            }
            else
            {
                cenaView.setVisibility(View.INVISIBLE);
            }
            hmotnostView.setText(currentItem.getHmotnost().toString());
            convertView.setClickable(false);
            convertView.setFocusable(false);

            convertView.setPadding(dpToPx(10),0,0,0);

            return convertView;
        }

        @Override
        public List<class_listek> getGroup(int groupPosition) {
            return itemList;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates a new header each time and ignores the recycled view. In regular mode the
         * category name is shown as is; in lunch mode it is split into a normal and a small part.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View theConvertView, ViewGroup parent) {
            final View convertView = inflater.inflate(R.layout.row_nadpis, null);
            CheckedTextView textLabel = (CheckedTextView) convertView.findViewById(R.id.celk_cena);
            int grPos = groupPosition;
          if( hList.get(hosp_pos).groups.get(grPos).isExpanded() ){
          }

            String sText = hosp;
            if ( pol.equals("1") ){
                String open = "";
                // In lunch mode, a category whose name starts with D is greyed out when the
                // restaurant is closed, and the not-served note is appended only for its first
                // category.
                boolean dayFirst = hosp.substring(0,1).equals("D");
                if (dayFirst) {
                    if (hosp_item.isOpened()&& dayFirst ) {
                        open = "";
                    } else {
                        open = " - právě se nepodává";
                    }
                }
                if(!hosp_item.isOpened() && dayFirst ){
                    textLabel.setTextColor(Color.parseColor("#AAAAAA"));
                }

                int i = hosp.length()-hosp.replaceAll("^[^\\d]*", "").length()+1;
                int frs = 6;
                if ( !first ) {
                    open = "";
                    frs = 5;
                }
                // The substring calls need hosp to hold at least frs characters. For the first
                // category the first 6 characters stay normal size, otherwise 5, so "ABCDEFGH" as
                // first category shows "ABCDEF" with a small "GH".
                sText = hosp.substring(0,frs)+
                        "<small>"+hosp.substring(frs,hosp.length())+open+"</small>";

            }

            textLabel.setText(Html.fromHtml(sText));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5 and becomes 15; at density 2.0
     * it gives 20.5 and becomes 20.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Top-level adapter: each group is a restaurant from hList and each child is one of its
     * categories, drawn as its own nested list.
     */
    public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;
        private final ArrayList<class_hospoda> itemList;
        boolean exp;

        public ExpandableListViewAdapter(Context context, ArrayList<class_hospoda> itemList, boolean exp) {
            inflater = LayoutInflater.from(context);
            this.itemList = itemList;
            this.exp = exp;
        }

        @Override
        public class_group getChild(int groupPosition, int childPosition) {
            return itemList.get(groupPosition).getGroups().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return itemList.get(groupPosition).getGroups().size();
        }

        /**
         * Reuses the nested list when one is recycled and gives it a new ChildAdapter for this
         * category each time. A dish click opens Activity_detail_jidla with the dish data.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CustomExpandableListView subObjects = (CustomExpandableListView) convertView;
            if (convertView == null) {
                subObjects = new CustomExpandableListView(Listky.this);

            }

            subObjects.setDivider(null);
            Drawable d = getResources().getDrawable(R.drawable.checker_black);
            subObjects.setGroupIndicator(d);
            final int grpos = groupPosition;
            final int crpos = childPosition;
            subObjects.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // Looks the dish up through hList with the positions captured for this row;
                    // the nested list's own groupPosition is always 0 because ChildAdapter has one
                    // group.
                    class_listek crnt = hList.get(grpos).groups.get(crpos).children.get(childPosition);

                    Intent i = new Intent(Listky.this, Activity_detail_jidla.class);
                    i.putExtra("db_name",crnt.getDb_name());
                    i.putExtra("name", crnt.getName());
                    i.putExtra("cena", crnt.getCena());
                    i.putExtra("description", crnt.getDescription());
                    if ( pol.equals("0") ) {
                        // The image key is the mode prefix plus the dish id, so dish 42 gives
                        // "listek@42" in menu mode and "poledni@42" in lunch mode.
                        i.putExtra("img_url", "listek@" + crnt.getId());
                    }else{
                        i.putExtra("img_url", "poledni@" + crnt.getId());
                    }

                    startActivity(i);

                    return true;
                }
            });

            boolean b = false;
            // Only the restaurant's first category gets first=true, which in lunch mode decides
            // the 6- or 5-character split and the not-served note.
            if(childPosition==0)
                b=true;
            ChildAdapter adapter = new ChildAdapter(Listky.this, itemList.get(groupPosition).getGroups().get(childPosition).children, itemList.get(groupPosition).getGroups().get(childPosition).name,exp, itemList.get(grpos) ,b, groupPosition);

            String s = hList.get(grpos).groups.get(crpos).name;
            subObjects.setAdapter(adapter);
            // The nested list opens when a dish query is active, or in lunch mode when the
            // category name contains "Dnes"; otherwise it starts collapsed.
            if (search || (pol.equals("1") && s.contains("Dnes")) ) {
                subObjects.expandGroup(0);
            }

            return subObjects;
        }

        @Override
        public class_hospoda getGroup(int groupPosition) {
           return itemList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return itemList!=null?itemList.size():0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates a new row each time. The detail icon opens the restaurant, and the title shows
         * the name with the description in small type.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View theConvertView, ViewGroup parent) {
            final View convertView = inflater.inflate(R.layout.row_nadpis_red, null);
            CheckedTextView textLabel = (CheckedTextView) convertView.findViewById(R.id.celk_cena);
            TextView dst = (TextView) convertView.findViewById(R.id.row_red_dst);

            final class_hospoda item = getGroup(groupPosition);

            ImageView b = (ImageView) convertView.findViewById(R.id.row_nadpis_red_detail);
            b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            Intent i = new Intent(Listky.this, Activity_restaurace.class);
            i.putExtra("db_name", item.getDb_name());
            i.putExtra("lat", lat);
            i.putExtra("lon", lon);
            startActivity(i);
        }
        });

            textLabel.setText(item.getName());
            textLabel.setText(Html.fromHtml(item.getName() + "<br>\n" +
                    "<small>  " + item.getDesc() + "</small>"));
            // reaching the last restaurant loads the next page
            if(async==null && hList.size()-1==groupPosition){
                // Storing the current size makes the next run's onPreExecute keep hList and
                // append. The async null check lets only one page load at a time.
                loaded = hList.size();

                if ( !atEnd) async = new JidloSearch().execute();
            }

            if (search  ) {

            }
            // Menu mode gives every row the menu background; in lunch mode only open restaurants
            // get the lunch background, and closed ones keep the layout default.
            if(pol.equals("0"))
                convertView.setBackgroundResource(R.drawable.btn_listky);
            else if ( item.isOpened() ) {
                convertView.setBackgroundResource(R.drawable.btn_poledni);
            }
            // Rounds the distance to two decimals: 1.2345 becomes 123.45, then 123, then 1.23.
            double dbl = Math.round(item.getDist() * 100.0) / 100.0;

            dst.setText(dbl+" Km");

            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // Expandable list that measures to the full height of its content, so it can be nested in a list row.
    class CustomExpandableListView extends ExpandableListView {

        public CustomExpandableListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // AT_MOST 5000 lets the nested list measure its whole content, up to 5000 pixels,
            // rather than the single row it would get inside a scrolling parent.
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    5000, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

    /**
     * One request cycle. onPreExecute runs on the UI thread and may clear the list, doInBackground
     * posts the request and parses the reply, and onPostExecute merges the page and refreshes the
     * views.
     */
    private class JidloSearch extends AsyncTask<String, String, String> {

        // The page is parsed off the UI thread and joins hList in onPostExecute, so the list
        // never changes under the adapter.
        ArrayList<class_hospoda> page = new ArrayList<class_hospoda>();

        @Override
        protected String doInBackground(String... params) {
            // Joins the db names already shown so the server can skip them, then drops the
            // trailing separator: names x and y give "x@@y@@", which becomes "x@@y". With no
            // restaurants loaded, dbnm stays empty.
            dbnm = "";
            for (int i = 0; i < hList.size(); i++) {
                dbnm += hList.get(i).getDb_name() + "@@";
            }
            if (dbnm.length() > 2)
                dbnm = dbnm.substring(0, dbnm.length() - 2);
            String result = "";
            //http post
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));
            nameValuePairs.add(new BasicNameValuePair("lon", "" + lon));
            nameValuePairs.add(new BasicNameValuePair("pol", pol));
            nameValuePairs.add(new BasicNameValuePair("dbnm", dbnm));
            nameValuePairs.add(new BasicNameValuePair("prefer", prefer));
            // The current hList size is sent as the offset of the page.
            nameValuePairs.add(new BasicNameValuePair("loaded", "" + hList.size()));
            // Spaces in the dish query are replaced with %20 before the form encoding runs.
            nameValuePairs.add(new BasicNameValuePair("qry", s_input.replaceAll(Pattern.quote(" "), "%20")));
            nameValuePairs.add(new BasicNameValuePair("qry_r",r_input));
            nameValuePairs.add(new BasicNameValuePair("enable", methods.getPrefsString("enable_test",Listky.this)));
            nameValuePairs.add(new BasicNameValuePair("prefer",  prefer));
            Log.log(prefer);

            try {
                HttpClient httpclient = new DefaultHttpClient();

                // The same two queries are also added to the URL, again with spaces replaced by
                // %20.
                HttpPost httppost = new HttpPost(BYJIDLO_URL+"?qry="+s_input.replaceAll(Pattern.quote(" "), "%20")+"&r_qry="+r_input.replaceAll(Pattern.quote(" "), "%20"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            }

            try {
                // If the request failed, reading fails too and is caught below, leaving result
                // empty, which the next block treats as the end of the data.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                // prev_result is assigned before the body is read, so it holds the empty result
                // string at this point.
                prev_result = result;
                result = sb.toString();
                // The server marks the end of the data with the text null or notfounde, compared
                // case-insensitively after trimming.
                if(result.toString().trim().equalsIgnoreCase("null") ||
                        result.toString().trim().equalsIgnoreCase("notfounde") ){
                    atEnd = true;
                }
                if (result.contains("null")) {
                    Log.logLong(result);
                }
                Log.logLong(result);
            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
            }

            //parse json data
            try {
                // Since prev_result was set before the body was read, the two match only when no
                // reply text was read; paging then stops instead of parsing.
                if (result.equals(prev_result)) {
                    atEnd = true;
                } else {

                    // Each array entry is a restaurant with dist, name, desc, db_name, opened ("1"
                    // means open) and listek, a JSON string holding its item array. Each item has
                    // jeKategorie, name, description, cena, img_url, id and db_name.
                    JSONArray jArray = new JSONArray(result);


                    group = null;
                    for (int i = 0; i < jArray.length(); i++) {
                        //parsing from server.
                        JSONObject json_data = jArray.getJSONObject(i);
                        String dis = (json_data.getString("dist"));
                        String name = json_data.getString("name");
                        String desc = json_data.getString("desc");
                        String db_name = json_data.getString("db_name");
                        // A new list for each restaurant; the class_hospoda built next holds it,
                        // and the item loop below fills it.
                        groups = new ArrayList<class_group>();
                        page.add(new class_hospoda(Double.parseDouble(dis), name,desc,db_name,groups,json_data.getString("opened").equals("1")));

                        int level = 0;
                        String data = json_data.getString("listek");
                        JSONArray jArray2 = new JSONArray(data);

                        group = null;

                        // Items are grouped in server order. A dish before any heading goes into a
                        // "JÍDELNÍ LÍSTKY" group created at the first item, and each heading
                        // starts a new group. Items [dish A, heading X, dish B] give "JÍDELNÍ
                        // LÍSTKY"[A] and X[B].
                        for (int c = 0; c < jArray2.length(); c++) {
                            JSONObject json_data2 = jArray2.getJSONObject(c);
                            // Any non-zero jeKategorie marks a category heading; a non-numeric
                            // value throws NumberFormatException, which the JSONException catch
                            // below does not handle.
                            boolean isCategory = Integer.parseInt(json_data2.getString("jeKategorie")) != 0;
                            if (c == 0 &&  !isCategory) {
                                group = new class_group("JÍDELNÍ LÍSTKY");
                                group.children = new ArrayList<class_listek>();
                                group.id = level;
                                groups.add(group);
                            }

                            boolean filter = false;
                            String lowStr = methods.removeAccents(json_data2.getString("name").toLowerCase());
                            // An empty s_input is contained in every name, so with no dish query
                            // every dish passes the filter.
                            if (lowStr.contains(s_input)) {
                                filter = true;
                            }

                            if (isCategory) {
                                group = new class_group(json_data2.getString("name"));
                                group.children = new ArrayList<class_listek>();
                                // The synthetic group and the first real heading both get id 0,
                                // because level only increases after a heading.
                                group.id = level;
                                level++;
                            } else if ( filter ) {
                                group.children.add(new class_listek(json_data2.getString("name"), json_data2.getString("description"),
                                        Double.parseDouble(json_data2.getString("cena")), "", json_data2.getString("img_url"), isCategory,false,json_data2.getInt("id"), json_data2.getString("db_name"),false));
                            }
                            // Headings are added even if no dish follows them or passes the
                            // filter; onPostExecute removes such empty categories.
                            if (isCategory) {
                                groups.add(group);
                            }
                        }
                        // The entry added above already holds the same groups list, so this sets
                        // it again.
                        page.get(i).setGroups(groups);
                    }

                    // Clears the shared working fields; the parsed restaurants keep their own
                    // group lists.
                    groups = null;
                    group = null;
                }
            } catch (JSONException e) {
                Log.e("log_tag", "Error parsing data @ Listek " + e.toString());
            }
            return "Executed";

        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute already runs on the UI thread, so the list is changed here and not
            // while the adapter is drawing.
            hList.addAll(page);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
            // First pass, walking backwards so removals do not shift unvisited entries. While a
            // filter is active or in lunch mode, it drops empty categories except the first, then
            // drops restaurants left with no categories.
            for (int i = hList.size() - 1; i >= 0; i--) {
                if (hList.get(i) != null && hList.get(i).getGroups() != null && hList.get(i).getGroups().size() > 0) {
                    for (int c = hList.get(i).getGroups().size() - 1; c >= 0; c--) {
                        if (c > 0 && hList.get(i).getGroups().get(c).children.size() == 0 && (!s_input.isEmpty() || !r_input.isEmpty() || pol.equals("1") ) ){
                            hList.get(i).groups.remove(c);
                        }
                    }
                }
                if(hList.get(i).getGroups().size()==0 || hList.get(i).getGroups() == null)
                    hList.remove(i);
            }
            // Second pass, walking forwards and stepping the index back after each removal. Under
            // the same condition it also drops an empty first category, and it removes a
            // restaurant when no category was kept.
            for (int i = 0; i < hList.size(); i++) {
                int category_count = 0;
                for (int c = 0; c < hList.get(i).getGroups().size(); c++) {
                    if (hList.get(i).getGroups().get(c).children.size() == 0 && (!s_input.isEmpty() || !r_input.isEmpty() || pol.equals("1"))) {
                        hList.get(i).getGroups().remove(c);
                        c--;
                    } else {
                        category_count++;
                    }
                }
                if (category_count == 0) {
                    hList.remove(i);
                    i--;
                }
            }
            adapter.notifyDataSetChanged();

            // Expands every restaurant so its categories show without a tap.
            for (int i = 0; i < hList.size(); i++) {
                exp.expandGroup(i);
                if(search){
                    int count = hList.get(i).getGroups().size();
                    for (int c = 0; c < count; c++) {
                    }
                }
            }
            // Clearing the field marks the load as finished, which lets the last-row trigger in
            // getGroupView start the next page.
            async = null;
        }

        /**
         * Runs inside execute on the calling thread, before execute returns, so async still points
         * to the previous task here.
         */
        @Override
        protected void onPreExecute() {
            Log.i("log_tag", " " + loaded);
            // Cancelling the old task keeps its onPostExecute from running, so a page for the old
            // query is never merged into the new list.
            if (loaded == 0) {
                // A search still running for the old query must not add its page.
                if (async != null) async.cancel(true);
                // A new query starts with an empty list and with paging open again.
                hList.clear();
                atEnd = false;
            }

            // Refreshes the view so the cleared list is shown empty while the progress bar runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    bar.setVisibility(View.VISIBLE);
                }
            });
        }


    }

}
