/*
 * Lists the user's turns from the server's "turnos" endpoint. onCreateView sets the toolbar title,
 * shows a progress spinner and posts the request through ClientApi.getWithCookie with the session
 * cookie. The success callback builds one Turnos object per JSON row and gives the list to
 * ListViewAdapterTurnos. A 401 switches MainActivity to fragment 2, and other failures show an
 * info dialog. The callbacks depend on lista, whait and listaturnos being set before the request
 * goes out.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.weldanor.turnosdroid.Adapter.ListViewAdapterTurnos;
import com.weldanor.turnosdroid.Model.Turnos;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LTurnosFragment extends Fragment {
    /**
     * Rebuilt in every onCreateView, so a revisit starts from an empty list.
     */
    public ArrayList<Turnos> listaturnos;
    Context ctx;
    ListView lista;
    MaterialDialog whait;

    public LTurnosFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ctx =  getActivity();
        View view = inflater.inflate(R.layout.fragment_lturnos, container, false);
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.historial_reservas));

        lista = view.findViewById(R.id.lista_turnos);

        listaturnos = new ArrayList<>();

        whait = new MaterialDialog.Builder(ctx)
                .title("")
                .content(getResources().getString(R.string.unmomento))
                .progress(true, 0)
                .show();

        // Sent as a POST to "api3/turnos"; a JSON array body reaches the JSONArray onSuccess.
        ClientApi.getWithCookie(ctx, "turnos", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The spinner closes first; a screen left before the answer does nothing more.
                whait.dismiss();
                // Any touch of resources or the activity after this point needs the fragment to
                // still be attached.
                if (!isAdded()) return;
                for (int i = 0; i < response.length(); i++) {
                    // A bad row is skipped with a dialog, and the loop goes on with the next row.
                    try {
                        JSONObject row = response.getJSONObject(i);
                        Turnos temp = new Turnos();

                        // "t" holds the numeric ids and dia_hora; "ta", "tc" and "a" give
                        // denominacion strings, "s" gives detalle, and "0" gives fyh.
                        JSONObject t = row.getJSONObject("t");

                        // getInt throws JSONException if the key is missing or not a number, which
                        // ends this row at the catch.
                        temp.setId(t.getInt("id"));
                        temp.setAbono_id(t.getInt("abono_id"));
                        temp.setDia_hora(t.getString("dia_hora"));
                        temp.setClase_id(t.getInt("clase_id"));
                        temp.setSede_id(t.getInt("sede_id"));
                        temp.setEstado_id(t.getInt("estado_id"));

                        temp.setAbonof(row.getJSONObject("ta").getString("denominacion"));
                        temp.setFyh(row.getJSONObject("0").getString("fyh"));
                        // The tc and a denominations and the s detail go to setAgendaf as three
                        // separate strings.
                        temp.setAgendaf(row.getJSONObject("tc").getString("denominacion"), row.getJSONObject("a").getString("denominacion"),  row.getJSONObject("s").getString("detalle"));

                        // The object is added only after every field has been read, so a row that
                        // fails part way never reaches the list.
                        listaturnos.add(temp);

                    } catch (JSONException e) {
                        new MaterialDialog.Builder(ctx)
                                .title("Info")
                                .content(getResources().getString(R.string.sinconexion))
                                .show();
                        whait.dismiss();
                        e.printStackTrace();
                    }
                }

                // One adapter over the whole list, set once after all rows are parsed.
                ListViewAdapterTurnos adapter = new ListViewAdapterTurnos(getActivity(),listaturnos);
                lista.setAdapter(adapter);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                whait.dismiss();
                if (!isAdded()) return;
                new MaterialDialog.Builder(ctx)
                        .title("Info")
                        .content(getResources().getString(R.string.sinconexion))
                        .show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                whait.dismiss();
                if (!isAdded()) return;
                // A 401 goes to fragment 2; other statuses with a non-JSON body show
                // errorhistorial, while the JSONObject failure above shows sinconexion.
                if  (statusCode == 401) {
                    MainActivity ma = (MainActivity) getActivity();
                    if (ma != null) {
                        ma.setFragment(2, "", "");
                    }
                } else {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(getResources().getString(R.string.errorhistorial))
                            .show();
                }
            }
        });

        return view;

    }
}
