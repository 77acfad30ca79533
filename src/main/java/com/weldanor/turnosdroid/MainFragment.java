/*
 * Shows the list of agendas the user can book in. On each view creation, it requests "agendas"
 * with the configured sede mode and the last chosen sede, parses the "A" object of the answer into
 * Agendas items, sorts them and hands them to the list adapter. Picking an agenda asks
 * MainActivity to open the booking screen for that agenda's id and name. When the sede resource is
 * "1", a button offers a context menu of sedes. The chosen sede is saved as "lastsede" and the
 * fragment is recreated, so the next request carries the new sede.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.weldanor.turnosdroid.Adapter.ListViewAdapterAgendas;
import com.weldanor.turnosdroid.Model.Agendas;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    MaterialDialog whait ;
    Context ctx;
    ListView lista;
    /**
     * Rebuilt empty on every onCreateView, filled only by onSuccess and then shared with the
     * adapter.
     */
    ArrayList<Agendas> listaagendas = null;
    private Button changeSede;
    /**
     * Read from the sede resource. The sede button is shown only when this is "1", and only once
     * the request has answered.
     */
    String issede = "0";
    String avisosrc = "";
    String idu = "0";
    String fit = "0";
    String fit2 = "0";
    String avisoid = "";
    String avisolink = "";
    SharedPreferences sharedPref = null;
    private String time;
    private boolean loadavisos = false;
    Button btn, btn2;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.selagenda));
        lista = view.findViewById(R.id.lista_agendas);
        // The footer is added before the adapter is set at the end of onSuccess. It occupies the
        // last list row but holds no Agendas item.
        View footerView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.foot_sede, null, false);
        lista.addFooterView(footerView);

        changeSede = view.findViewById(R.id.changesede);
        changeSede.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is registered for a context menu on each click and opened at once.
                // The menu itself comes from onCreateContextMenu.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
            }
        });
        listaagendas = new ArrayList<Agendas>();
        sharedPref = ctx.getSharedPreferences("def", Context.MODE_PRIVATE);

        changeSede.setVisibility(View.INVISIBLE);

        HashMap<String, String> hm = new HashMap<String, String>();
        issede = ctx.getResources().getString(R.string.sede);
        hm.put("issede", issede);
        // Written by onContextItemSelected; when no sede has been chosen yet, "0" is sent.
        String lsede = sharedPref.getString("lastsede", "0");
        hm.put("sede_id", lsede);

        avisosrc = sharedPref.getString("avisosrc", "");
        idu = sharedPref.getString("idu", "");
        fit = sharedPref.getString("fit", "");
        fit2 = sharedPref.getString("fit2", "");
        avisoid = sharedPref.getString("avisoid", "");
        avisolink = sharedPref.getString("avisolink", "");
        time = sharedPref.getString("time", "");

        ClientApi.getWithCookie(ctx, hm, "agendas", new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Nothing is shown once the screen has been left before the answer.
                if (!isAdded()) return;


                if (issede != null) {
                    if (issede.compareTo("1") == 0) {
                        changeSede.setVisibility(View.VISIBLE);
                    }
                }
                try {
                    // The expected answer is {"A": {anyKey: {"Agenda": {"denominacion", "id",
                    // "orden"}}}}. The keys are only used for iteration, and their order is not
                    // relied on because the list is sorted afterwards.
                    Iterator<String> claves = response.getJSONObject("A").keys();
                    System.out.println(claves.toString());
                    while (claves.hasNext()) {
                        String key = claves.next();
                        // A missing object or field throws JSONException, which ends the loop.
                        // Items already added are kept and are still sorted and shown.
                        JSONObject value = response.getJSONObject("A").getJSONObject(key).getJSONObject("Agenda");
                        Agendas a = new Agendas();
                        a.setDetalle(value.getString("denominacion"));
                        a.setId(value.getString("id"));
                        a.setOrden(value.getString("orden"));
                        listaagendas.add(a);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // orden is compared as text, so "10" sorts before "9" and "02" before "1". Correct
                // numeric order needs orden values of equal width.
                Collections.sort(listaagendas, new Comparator<Agendas>() {
                    public int compare(Agendas s1, Agendas s2) {
                        return s1.getOrden().compareTo(s2.getOrden());
                    }
                });
                // getActivity is non-null here because of the isAdded check at the start of the
                // callback.
                lista.setAdapter(new ListViewAdapterAgendas(getActivity(), listaagendas));

            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                if (issede != null) {
                    if (issede.compareTo("1") == 0) {
                        changeSede.setVisibility(View.VISIBLE);
                    }
                }
                new MaterialDialog.Builder(ctx)
                        .title("Info")
                        .content(getResources().getString(R.string.sinconexion))
                        .show();
            }

            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                // The stack trace is printed before the isAdded check, so it is logged even after
                // the screen has been left.
                throwable.printStackTrace();
                if (!isAdded()) return;
                if (issede != null) {
                    if (issede.compareTo("1") == 0) {
                        changeSede.setVisibility(View.VISIBLE);
                    }
                }
                // A 401 answer means the session was refused, so the login screen replaces this
                // one; any other status shows the no-connection dialog and keeps the empty list.
                if (statusCode == 401) {
                    MainActivity ma = (MainActivity) getActivity();
                    if (ma != null) {
                        ma.setFragment(2, "", "");
                    }
                } else {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(getResources().getString(R.string.sinconexion))
                            .show();
                }
            }

        });
        lista.setClickable(true);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A tap on the footer row returns null, and the null checks below ignore it.
                Agendas obj = (Agendas) lista.getItemAtPosition(position);
                MainActivity ma = (MainActivity) getActivity();
                if (ma != null) {
                    if (obj != null) {
                        ma.setFragment(1, obj.getId(), obj.getDetalle());
                    }
                }
                if (changeSede != null && obj != null) {
                    // Hides the sede button as the booking screen replaces this fragment.
                    changeSede.setVisibility(View.INVISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_sede, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The tapped menu item's order, as set in the menu resource, is used as the sede id: for
        // example, order 3 stores "3". commit writes synchronously, so the new MainFragment
        // created by setFragment(0) reads the value and sends it as sede_id.
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            SharedPreferences sharedPref = ctx.getSharedPreferences("def", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("lastsede", "" + item.getOrder());
            editor.commit();
            ma.setFragment(0, "", "");
        }
        // Returns the superclass result rather than true, after the selection has already been
        // handled.
        return super.onContextItemSelected(item);
    }
}
