/*
 * A fragment screen that lists workouts parsed from a bundled raw resource and lets the user
 * record a score for one. It also lists the user's saved scores fetched from a server.
 * onCreateView builds two tabs, fills the first list (narrowed by a search box) and starts
 * updatewods to load the saved list. Tapping an item in either list fills the entry panel and
 * flips the ViewSwitcher to it. Saving sends wodid and the value or time to the server, reloads
 * the saved list and flips back. The handlers share the fields wodid and whait, plus credentials
 * read from the "def" preferences.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ikovac.timepickerwithseconds.MyTimePickerDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.weldanor.turnosdroid.MyFit.MyFitParser;
import com.weldanor.turnosdroid.MyFit.Wod;
import com.weldanor.turnosdroid.MyFit.WodArrayAdapter;
import com.weldanor.turnosdroid.MyFit.WodRegArrayAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves both ListViews; onItemClick tells them apart by the class of the
 * clicked view's adapter.
 */
public class MyfitFragment extends Fragment implements AdapterView.OnItemClickListener {
    Context ctx;
    private ViewSwitcher switcher;
    private TextView namewod;
    private TextView timetxt;
    private TextView  txtunit;
    private TextView txtval;
    private LinearLayout lineatxtval;
    private ListView lv2;
    private TextView detallewod;
    private Button btnback;
    private WodArrayAdapter adapter;
    private WodRegArrayAdapter adapter2;
    private Button btnsave;
    /**
     * Holds whichever progress dialog was shown last; the save and load handlers both dismiss
     * through this reference, so showing a new dialog replaces the one they will close.
     */
    MaterialDialog  whait;
    private MyTimePickerDialog mTimePicker;
    private TabHost th;
    private SharedPreferences sharedPref;

    /**
     * Id of the workout last tapped in either list, sent as "wodsid" when saving; it stays "0"
     * until an item is tapped.
     */
    String wodid="0";
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ctx=getActivity();
        final View v=inflater.inflate(R.layout.fragment_myfit, container, false);

        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText("MyFit");
        switcher=v.findViewById(R.id.viewSwitcher);
        btnback=v.findViewById(R.id.volver);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.showPrevious();
            }
        });
        namewod=v.findViewById(R.id.namewod);
        timetxt=v.findViewById(R.id.timetxt);
        txtunit=v.findViewById(R.id.unit);
        txtval=v.findViewById(R.id.txtval);
        lineatxtval=v.findViewById(R.id.lineatxtval);

        // The picker starts at 0:0:0 in 24-hour mode. onTimeSet pads each part to two digits, so
        // 1, 5, 9 becomes "01:05:09", the same colon form onItemClick later splits back into
        // numbers.
        mTimePicker = new MyTimePickerDialog(ctx,
                new MyTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(com.ikovac.timepickerwithseconds.TimePicker view, int hourOfDay, int minute,int seconds) {
                        timetxt.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute)+":"+String.format("%02d", seconds));

                    }
                }, 0, 0,0, true);


        MyFitParser parser= new MyFitParser();
        InputStream input = getResources().openRawResource(R.raw.myfit);


        // Añadir TAB 1
        th = v.findViewById(R.id.tabHost);
        th.setup();
        // Tab "Registros" shows content t2 and tab "Agregar" shows t1, so the tags, labels and
        // content ids must be changed together.
        TabHost.TabSpec ts1 = th.newTabSpec("T1");
        ts1.setIndicator("Registros");
        ts1.setContent(R.id.t2);
        th.addTab(ts1);
        // Añadir TAB2
        TabHost.TabSpec ts2 = th.newTabSpec("T2");
        ts2.setIndicator("Agregar");
        ts2.setContent(R.id.t1);
        th.addTab(ts2);
        // Private preferences file "def" supplies the username and the two token values that both
        // server requests send.
        sharedPref = ctx.getSharedPreferences("def", Context.MODE_PRIVATE);


        // parse must run before getList, whose result backs the first list and its adapter.
        parser.parse(input);
        final List<Wod> wodList=parser.getList();

        adapter=new WodArrayAdapter(ctx,R.layout.items_myfit,wodList);
        ListView lv=v.findViewById(R.id.listwods);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
        EditText editTxt=v.findViewById(R.id.editTxt);

        btnsave=v.findViewById(R.id.savefit);



        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new progress dialog is shown on each click. Every response path dismisses
                // it again.
                whait= new MaterialDialog.Builder(ctx).title("").content("Actualizando dato...").progress(true, 0).show();
                // Both valor and valortime are always sent. onItemClick clears the field that does
                // not fit the workout type, so one of them is normally empty.
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("u",sharedPref.getString("username",""));
                hm.put("token",sharedPref.getString("fit2",""));
                hm.put("tokentime",sharedPref.getString("fit",""));
                hm.put("valor",txtval.getText().toString());
                hm.put("valortime",timetxt.getText().toString());
                hm.put("wodsid",wodid);

                // Each click shows a fresh dialog and starts a new request, so repeated taps can
                // send the same score more than once.
                ClientApi.getWithCookie(ctx, hm, "savewodapp", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        System.out.println(response);
                        whait.dismiss();
                        String m="";
                        try {
                            // The "success" field is compared as the string "true". On success the
                            // saved list is reloaded and btnback.callOnClick returns the switcher
                            // to the lists. A missing field only prints a stack trace, because the
                            // dialog was already dismissed above.
                            if(response.getString("success").compareTo("true")==0){
                                Toast.makeText(ctx,R.string.fitsucces, Toast.LENGTH_SHORT).show();
                                updatewods();
                                btnback.callOnClick();
                            }else{
                                m=response.getString("msg");
                                Toast.makeText(ctx,"Error:"+m, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        System.out.println("Error 1");
                        Toast.makeText(ctx,R.string.sinseñal, Toast.LENGTH_SHORT).show();
                        whait.dismiss();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                        System.out.println("Error 2>"+throwable.getMessage());
                        // A 401 status shows the error401 message; any other failure shows the
                        // no-signal message.
                        Toast.makeText(ctx,statusCode==401 ? R.string.error401 : R.string.sinseñal, Toast.LENGTH_SHORT).show();
                        whait.dismiss();
                    }
                });

            }
        });

        timetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePicker.show();
            }
        });
        editTxt.setOnFocusChangeListener(new MyFocusChangeListener());

        editTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //this is where we filter
                if (count < before) {
                    // We're deleting char so we need to reset the adapter data
                    adapter.resetData();
                }
                // The whole current text is passed to the filter on every change, after the reset
                // above when characters were removed.
                adapter.getFilter().filter(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The saved-results list shares this fragment's listener; its adapter is created later, in
        // updatewods.
        lv2=v.findViewById(R.id.listreg);
        lv2.setOnItemClickListener(this);

        // This dialog covers the first load. updatewods dismisses it on success and on both
        // failure paths.
        whait= new MaterialDialog.Builder(ctx).title("").content(getResources().getString(R.string.unmomento)).progress(true, 0).show();
        updatewods();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {


        // An exact class match is required: any other adapter, including a subclass of
        // WodArrayAdapter, takes the saved-results branch and reads from adapter2.
        if(a.getAdapter().getClass()==WodArrayAdapter.class){
            namewod.setText(adapter.getItem(position).name);
            wodid=adapter.getItem(position).id;
            // A new entry starts blank. For type "T" the time resets to 00:00:00 and the value row
            // is hidden. Other types show the value row with a unit: "W" gives Kg, "R" gives
            // Rounds, and anything else gives Metros.
            if(adapter.getItem(position).type.compareTo("T")==0) {
                timetxt.setText("00:00:00");
                txtval.setText("");
                timetxt.setVisibility(View.VISIBLE);
                lineatxtval.setVisibility(View.GONE);
            }else{
                timetxt.setText("");
                txtval.setText("");
                lineatxtval.setVisibility(View.VISIBLE);
                timetxt.setVisibility(View.GONE);

                if(adapter.getItem(position).type.compareTo("W")==0) {
                    txtunit.setText("Kg");
                }else if(adapter.getItem(position).type.compareTo("R")==0){
                    txtunit.setText("Rounds");
                }else{
                    txtunit.setText("Metros");
                }

            }

        }else{
            wodid=adapter2.getItem(position).id;
            namewod.setText(adapter2.getItem(position).name);
            if(adapter2.getItem(position).type.compareTo("T")==0) {
                txtval.setText("");
                // A saved time such as "00:12:30" splits into 0, 12, 30 and presets the picker.
                // Any other number of parts leaves the picker at its previous time while the raw
                // text is still shown. A non-numeric part makes parseInt throw
                // NumberFormatException.
                String time=adapter2.getItem(position).score;
                String aTime[] = time.split(":");

                if(aTime.length==3){
                    mTimePicker.updateTime(Integer.parseInt(aTime[0]), Integer.parseInt(aTime[1]), Integer.parseInt(aTime[2]));
                }

                timetxt.setText(time);
                timetxt.setVisibility(View.VISIBLE);
                lineatxtval.setVisibility(View.GONE);

            }else{
                timetxt.setText("");
                // Non-time types prefill the value box with the saved score so it can be edited
                // and saved again under the same wodid.
                txtval.setText(adapter2.getItem(position).score);
                lineatxtval.setVisibility(View.VISIBLE);
                timetxt.setVisibility(View.GONE);

                if(adapter2.getItem(position).type.compareTo("W")==0) {
                    txtunit.setText("Kg");
                }else if(adapter2.getItem(position).type.compareTo("R")==0){
                    txtunit.setText("Rounds");
                }else{
                    txtunit.setText("Metros");
                }

            }
        }


        // Shows the entry panel; btnback's showPrevious, also triggered after a successful save,
        // returns to the lists.
        switcher.showNext();
    }

    /**
     * Fetches the user's saved results and replaces adapter2 with a new adapter over a freshly
     * built list. On failure the previous list and adapter stay in place. Every path dismisses
     * whait, so a dialog should be showing before this is called.
     */
    public void updatewods(){
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("u",sharedPref.getString("username",""));
        hm.put("token",sharedPref.getString("fit2",""));
        hm.put("tokentime",sharedPref.getString("fit",""));
        final List<Wod> registeredWods = new ArrayList<>();
        ClientApi.getWithCookie(ctx, hm, "getmywodapp", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Each top-level key maps to an object whose "r" member holds one result; list
                // order follows the keys iterator.
                Iterator<String> claves=response.keys();
                System.out.println(claves.toString());
                while(claves.hasNext()) {
                    String key = claves.next();

                    JSONObject r1;
                    // If any field read here is missing, including "fecha", whose value is
                    // otherwise unused, that entry is skipped by the catch and the loop continues
                    // with the next key.
                    try {
                        r1 = response.getJSONObject(key).getJSONObject("r");
                        String name = r1.getString("name");
                        r1.getString("fecha");
                        String valor = r1.getString("valor");
                        String type=r1.getString("t");
                        String unidad="";

                        // Time results take their score from "tiempo" instead of "valor" and get
                        // no unit. "M" gives Reps, "W" gives Kg and "R" gives Rounds; any other
                        // type leaves the unit empty.
                        if(type.compareTo("T")==0){
                            valor = r1.getString("tiempo");
                        }else{
                            if(type.compareTo("M")==0){
                                unidad="Reps";
                            }else if(type.compareTo("W")==0){
                               unidad="Kg";
                            }else if(type.compareTo("R")==0){
                                unidad="Rounds";
                            }
                        }
                        String idw = r1.getString("idw");

                        registeredWods.add(new Wod(idw,name,"",valor,type,unidad));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The adapter is swapped only after every key has been processed, so lv2 never
                // shows a partially built list.
                adapter2=new WodRegArrayAdapter(ctx,R.layout.items_myfitreg,registeredWods);
                lv2.setAdapter(adapter2);
                whait.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ctx,R.string.sinseñal, Toast.LENGTH_SHORT).show();
                whait.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                if(statusCode==401){
                    Toast.makeText(ctx,R.string.error401, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(ctx,R.string.sinseñal, Toast.LENGTH_SHORT).show();

                }
                whait.dismiss();
            }
        });

    }

    /**
     * Hides the soft keyboard when the search box loses focus; focus changes on any other view are
     * ignored.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if(v.getId() == R.id.editTxt){


                if (!hasFocus) {

                    InputMethodManager imm = (InputMethodManager)
                    ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        }

    }
    /**
     * Only the default context menu behaviour runs; no items are added here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

}
