/*
 * Shows a list of restaurants fetched from the server, filtered by a service spinner and a search
 * box, and reloaded whenever either one changes or the view is created. Each reload runs a
 * LongOperation. It posts the device position, service index and query as form fields, then parses
 * the JSON array reply into class_hospoda rows off the UI thread. Those rows are then swapped into
 * hospodaList and the ListView is rebound through HospodaAdapter. Buttons re-sort that same list
 * by distance or name, and tapping a row opens Activity_restaurace for that row's database name.
 * EventBus events change the position sent with the next load, swap in a list built elsewhere, and
 * show or hide the vrestwrap panel; the fragment listens on the bus only between onViewCreated and
 * onDestroyView.
 */
package com.taldaren.mobilrestaurace;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.google.zxing.BarcodeFormat;
import com.taldaren.mobilrestaurace.utils.methods;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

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

public class fragment_seznam extends Fragment implements IScanResultHandler {

    ListView lv;
    EventBus bus = EventBus.getDefault();
    String CUSTOMERS_URL;
    /**
     * Service index sent to the server: the spinner position for positions 1 to 6, or -1 for the
     * first entry, which stands for all services.
     */
    int filter_pos = -1;
    String s = "";
    /**
     * Device coordinates as strings, both "0" until a latlon ChangedEventTagString arrives; each
     * load sends whatever values are set when its background step runs.
     */
    String lat = "0";
    String lon = "0";
    /**
     * Seven flags, replaced wholesale by the array carried in ChangedEventFilter.
     */
    boolean checked[] = new boolean[7];
    ArrayAdapter<class_hospoda> adapter;
    LayoutInflater inf;
    EditText search;
    /**
     * Accent-stripped, lower-cased search text; it is null until the first edit, so loads before
     * that send the text null as the qry field.
     */
    String qry;


    /**
     * Builds the fragment with page and title stored in its argument bundle under someInt and
     * someTitle, so Android hands them back when it re-creates the fragment.
     */
    public static fragment_seznam newInstance(int page, String title) {
        fragment_seznam fragmentFirst = new fragment_seznam();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inf = inflater;
        View view = inflater.inflate(R.layout.layout_seznam, container, false);
        // onPostExecute runs on the main thread after onViewCreated has assigned lv, so
        // populateListView can use it.
        new LongOperation().execute();
        getFragmentManager().beginTransaction()
                .remove(getFragmentManager().findFragmentById(R.id.fragment_qr)).commit();
        BarcodeFragment fragment = (BarcodeFragment) getFragmentManager().findFragmentById(R.id.fragment_qr);
        // Scan results are routed to this fragment's scanResult, and decoding is limited to QR
        // codes.
        fragment.setScanResultHandler(this);
        fragment.setDecodeFor(EnumSet.of(BarcodeFormat.QR_CODE));
        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bus.register(this);
        View v = getView();
        lv = (ListView) v.findViewById(R.id.seznam_listview);
        // The endpoint is the server base URL from resources with the client script path appended;
        // each load reads this field when its background step runs.
        CUSTOMERS_URL = getActivity().getResources().getString(R.string.SERVER_URL) + "client/getHospoda_first10.php";
        // Seven entries, where position 0 means no service filter, matching the -1 branch in the
        // listener below.
        String[] servic = {"Všechny služby", "POLEDNÍ MENU.cz", "JÍDLO DOVEZEME.cz", "JÍDLO SLEVY.cz", "Mobil ČÍŠNÍK.cz", "MEGA JÍDLA.cz", "PIVO ZA 15.cz"};
        ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                servic);
        Spinner srvcs = (Spinner) v.findViewById(R.id.seznam_spinner);
        srvcs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                if (pos > 0) {
                    filter_pos = pos;
                } else {
                    filter_pos = -1;
                }

                // Every selection, including a switch back to all services, starts a fresh load
                // with the new filter.
                new LongOperation().execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        srvcs.setAdapter(adapter_state);


        Button button1 = (Button) v.findViewById(R.id.seznam_button1);
        Button button2 = (Button) v.findViewById(R.id.seznam_button2);
        Button button3 = (Button) v.findViewById(R.id.seznam_button3);
        Button button4 = (Button) v.findViewById(R.id.seznam_button4);
        search = (EditText) v.findViewById(R.id.seznam_search);
        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);

        Button q2 = (Button) v.findViewById(R.id.q);
        q2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts page 0 and a bookmark event for other listeners; this fragment itself
                // reacts only to page 2.
                EventBus.getDefault().post(new ChangedEventPage(0));
                EventBus.getDefault().post(new ChangedEventBookmark(1, 2, ""));
            }
        });

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Each keystroke passes the whole text through methods.removeAccents and
                // lower-cases it, then starts a new load, so typing five characters starts five
                // loads.
                qry = methods.removeAccents(cs.toString()).toLowerCase();
                new LongOperation().execute();

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

        });

    }




    /**
     * Rows currently shown, shared by the adapter, the sort buttons, the row click handler and
     * every LongOperation's onPostExecute.
     */
    private List<class_hospoda> hospodaList = new ArrayList<class_hospoda>();

    /**
     * Response stream of the latest request, kept in a field that every task's read step uses.
     */
    InputStream is;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus bus = EventBus.getDefault();
            switch (v.getId()) {
                case R.id.seznam_button1:
                    // Only posts page 1 to the bus; the list is left untouched.
                    bus.post(new ChangedEventPage(1));
                    break;
                case R.id.seznam_button3:
                    // Sorts in place by ascending distance, then rebinds so the view follows the
                    // new order.
                    Collections.sort(hospodaList, new Comparator<class_hospoda>() {
                        @Override
                        public int compare(class_hospoda v1, class_hospoda v2) {
                            return Double.compare(v1.getDist(), v2.getDist());
                        }
                    });

                    populateListView();
                    break;
                case R.id.seznam_button4:
                    // String.compareTo orders by character code, so for example "Zlatá" sorts
                    // before "bar", since upper-case letters come first.
                    Collections.sort(hospodaList, new Comparator<class_hospoda>() {
                        @Override
                        public int compare(class_hospoda v1, class_hospoda v2) {
                            return v1.getName().compareTo(v2.getName());
                        }
                    });
                    populateListView();
                    break;
            }
        }

    };

    private class LongOperation extends AsyncTask<String, String, String> {
        // Parsed off the UI thread, the rows replace hospodaList in onPostExecute.
        ArrayList<class_hospoda> page = new ArrayList<class_hospoda>();

        /**
         * Runs on a worker thread and takes lat, lon, filter_pos and qry as they are at that
         * moment.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("device_lat", "" + lat));// device position
            nameValuePairs.add(new BasicNameValuePair("device_lon", "" + lon));
            // For example, spinner position 3 sends service=3, while the first entry sends
            // service=-1.
            nameValuePairs.add(new BasicNameValuePair("service", "" + filter_pos));
            nameValuePairs.add(new BasicNameValuePair("qry", "" + qry));
            // http post
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CUSTOMERS_URL);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            } catch (Exception e) {
            }
            // convert response to string
            try {
                // Bytes are decoded as ISO-8859-1, one char per byte, and lines are re-joined with
                // newlines. If the request or this read fails, result stays empty, so the
                // JSONArray constructor throws a JSONException that is caught below, the page
                // stays empty, and onPostExecute clears the list.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
            }
            // parse json data
            try {

                JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    // Rounds to two decimals: "1.2345" gives 123.45, Math.round makes 123, and
                    // dividing by 100 gives 1.23.
                    Double dst = Double.valueOf(Math.round(Double.valueOf(Double.parseDouble(json_data.getString("distance")) * 100d))) / 100d; //round to 2 decimal
                    Integer.parseInt(json_data.getString("cisnik"));
                    // A missing key throws a JSONException, and an empty number a
                    // NumberFormatException, that ends the loop. Rows added before it stay.
                    page.add(new class_hospoda(json_data.getString("name"), json_data.getString("ssid"), json_data.getString("adress"),
                            json_data.getString("description"),
                            null, dst, json_data.getString("DB_NAME"), false, false, false, false, false, false, false
                    ));
                }

            } catch (JSONException | NumberFormatException e1) {
                e1.printStackTrace();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
                    // Runs on the main thread, so sorting and rebinding touch the views safely.
                    // The last load alone is shown, even when an earlier one ends after it starts.
                    hospodaList.clear();
                    hospodaList.addAll(page);
                    // Uses class_hospoda's natural ordering, so the order the server sent is not
                    // kept.
                    Collections.sort(hospodaList);
                    populateListView();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step starts.
            hospodaList.clear();
            while (hospodaList.size()>0){

            }
        }


    }


    /**
     * Builds a new HospodaAdapter over whatever list hospodaList refers to now and binds it; any
     * code that replaces the field must call this again so the view uses the new list.
     */
    private void populateListView() {
        getView();
        adapter = new HospodaAdapter();
        lv.setScrollContainer(false);
        lv.setAdapter(adapter);
        //Registering callback
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getActivity(), Activity_restaurace.class);
                        // The position is looked up in hospodaList at click time, so after a sort
                        // the tap opens the row now shown there; its db_name travels as the Intent
                        // extra.
                        i.putExtra("db_name", hospodaList.get(position).getDb_name());
                        startActivity(i);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Paired with the register in onViewCreated.
        bus.unregister(this);
        super.onDestroyView();
    }

    public void onEvent(ChangedEventFilter event) {
        // Both lines rely on getView being non-null, which holds while the fragment is registered
        // on the bus.
        checked = event.filter;
        ((LinearLayout) getView().findViewById(R.id.vrestwrap)).setVisibility(View.VISIBLE);
    }

    public void onEvent(ChangedEventTagString event) {
        // Expects the second string to look like "50.08@@@14.42", which splits into lat "50.08"
        // and lon "14.42"; a value without the separator yields one element, and reading lon then
        // throws.
        if (event.string[0].equals("latlon")) {
            String latlon[] = event.string[1].split("@@@");
            lat = latlon[0];
            lon = latlon[1];
        }
    }

    @Override
    public void scanResult(ScanResult arg0) {


    }

    public void onEvent(ChangedEventPage event) {
        // Page 2 hides the vrestwrap panel; any other page leaves it as it is.
        if(event.page==2){
            ((LinearLayout) getView().findViewById(R.id.vrestwrap)).setVisibility(View.GONE);
        }
    }
    public void onEvent(TextChangedEvent event) {
        // Adopts the event's list object itself, so later loads clear and refill that same list;
        // populateListView runs next so that a new adapter is bound to it.
        hospodaList = event.hospodaList;
        populateListView();
        adapter.notifyDataSetChanged();
    }



    /**
     * Built over the list hospodaList refers to at construction; isEmpty instead checks the
     * field's current list.
     */
    private class HospodaAdapter extends ArrayAdapter<class_hospoda> {
        public HospodaAdapter() {
            super(getActivity(), R.layout.row_hospody, hospodaList);
        }
        @Override
        public boolean isEmpty()
        {
            if (hospodaList.size() > 0)
            {
                return false;
            } else
            {
                return true;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only otherwise; inflating with
            // a null parent means the row root's layout params are not applied.
            View itemView = convertView;
            if (itemView == null) {
                itemView = inf.inflate(R.layout.row_hospody, null);
            }
            // find the Hospoda to work with
            class_hospoda currentHospoda;
            // With an empty list, a blank placeholder row with distance 0.0 is filled in instead
            // of indexing into the list.
            if (hospodaList.size() > 0) {
                currentHospoda = hospodaList.get(position);
            } else {
                currentHospoda = new class_hospoda("","","","",null,0.0,"",false,false,false,false,false,false,false);
            }

            TextView nameView = (TextView) itemView.findViewById(R.id.hospoda_name);
            TextView adressView = (TextView) itemView.findViewById(R.id.hospoda_adress);
            TextView descriptionView = (TextView) itemView.findViewById(R.id.hospoda_description);
            TextView distanceView = (TextView) itemView.findViewById(R.id.hospoda_dist);

            if (currentHospoda.getBm()!=null){
            }


            nameView.setText(currentHospoda.getName().toString());
            adressView.setText(currentHospoda.getAdress().toString());
            descriptionView.setText(currentHospoda.getDescription().toString());
            // Shows the rounded distance with a km suffix, for example 1.23 becomes "1.23km".
            distanceView.setText(currentHospoda.getDist() + "km");
            return itemView;
        }
    }
}
