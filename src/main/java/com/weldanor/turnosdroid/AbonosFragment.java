/*
 * Lists records fetched from the server's "abonos" endpoint. Each record shows a title, a validity
 * range, how many turns are reserved out of a total, and a status line. onCreateView sets the
 * toolbar title, shows a progress dialog and posts the request through ClientApi.getWithCookie, so
 * the stored session cookie goes along. The success callback turns each JSON row into a four-line
 * map and hands the list to ListViewAdapterAbonos. A 401 failure switches MainActivity to fragment
 * 2, and other failures show an info dialog. The callbacks read the fields assigned earlier in
 * onCreateView, so those assignments must come before the request.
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
import com.weldanor.turnosdroid.Adapter.ListViewAdapterAbonos;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbonosFragment extends Fragment {
    Context ctx;
    /**
     * Holds one map per row under the keys linea1, linea11, linea2 and linea3. It is recreated in
     * every onCreateView, so coming back to the screen does not append to older rows.
     */
    public ArrayList<HashMap<String, String>> listabonos;
    ListView lista;
    /**
     * Shown before the request is sent; every callback dismisses it before anything else.
     */
    MaterialDialog whait;
    public AbonosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_abonos, container, false);
        // The title view is looked up in the host activity rather than the inflated view, so the
        // activity's layout must contain toolbar_title.
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.historial_abonos));

        lista = view.findViewById(R.id.lista_abonos);
        listabonos = new ArrayList< HashMap<String, String>>();

        // progress(true, 0) makes the dialog an indeterminate spinner, because the request gives
        // no progress to report.
        whait = new MaterialDialog.Builder(ctx)
                .title("")
                .content(getResources().getString(R.string.unmomento))
                .progress(true, 0)
                .show();

        // Sent as a POST to "api3/abonos" with the common form fields; a JSON array body arrives
        // in the JSONArray overload of onSuccess.
        ClientApi.getWithCookie(ctx, "abonos", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The spinner closes first; a screen left before the answer does nothing more.
                whait.dismiss();
                if (!isAdded()) return;

                // An empty array adds no rows, but an adapter is still set, so the list shows as
                // empty.
                for (int i = 0; i < response.length(); i++) {
                    // Each row has its own try, so a row with a missing or mistyped key is skipped
                    // and the remaining rows are still read.
                    try {
                        JSONObject row = response.getJSONObject(i);

                        HashMap<String, String> temp = new HashMap<String, String>();

                        // Rows nest two objects: "ta" gives the title d and the total t, and "0"
                        // gives the dates fi and fm, the used count u and the day count v.
                        String txt1 = row.getJSONObject("ta").getString("d");
                        String txt11 = getResources().getString(R.string.vigencia) + row.getJSONObject("0").getString("fi") + getResources().getString(R.string.hasta) + row.getJSONObject("0").getString("fm").toString();
                        String txt2 = String.valueOf(row.getJSONObject("0").getInt("u")) + getResources().getString(R.string.reservadosde) + row.getJSONObject("ta").getString("t") + getResources().getString(R.string.turnos);

                        // Free turns are the total minus the used ones; for example t = 8 and u =
                        // 3 gives 5.
                        int libres = row.getJSONObject("ta").getInt("t") - row.getJSONObject("0").getInt("u");
                        // This status stays in place whenever v is negative.
                        String txt3 = getResources().getString(R.string.abonovencido);

                        int dias = row.getJSONObject("0").getInt("v");

                        // v = 0 still counts as current. With v = 4 and libres = 5 the line reads
                        // disponible, "5", turnovence, "4", dias. With libres = 0 it reads
                        // agotados, whatever the day count.
                        if (dias >= 0) {
                            if (libres == 0) {
                                txt3 = getResources().getString(R.string.agotados);
                            } else {
                                if (libres == 1) {
                                    txt3 = getResources().getString(R.string.disponible) + libres + getResources().getString(R.string.turnovence) + dias + getResources().getString(R.string.dias);
                                } else {
                                    txt3 = getResources().getString(R.string.disponible) + libres + getResources().getString(R.string.turnovence) + dias + getResources().getString(R.string.dias);
                                }
                            }
                        }

                        temp.put("linea1", txt1);
                        temp.put("linea2", txt2);
                        temp.put("linea11", txt11);
                        temp.put("linea3", txt3);

                        listabonos.add(temp);

                    } catch (JSONException e) {
                        // One dialog opens for each failing row, so several bad rows stack several
                        // dialogs.
                        new MaterialDialog.Builder(ctx)
                                .title("Info")
                                .content(getResources().getString(R.string.sinconexion))
                                .show();

                        whait.dismiss();
                        e.printStackTrace();
                    }
                }
                // Built once after the loop, so all rows appear together; the earlier isAdded
                // check means getActivity is not null here.
                ListViewAdapterAbonos adapter = new ListViewAdapterAbonos(getActivity(),listabonos);

                lista.setAdapter(adapter);

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                whait.dismiss();
                // The dialog is dismissed before this check so that it closes even when the
                // fragment is gone. Calling getResources on a detached fragment would throw.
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
                // A 401 sends MainActivity to fragment 2 with empty extra arguments. Other
                // statuses with a non-JSON body show errorabonos, while the JSONObject overload
                // above shows sinconexion.
                if  (statusCode == 401) {
                    MainActivity ma = (MainActivity) getActivity();

                    if (ma != null) {
                        ma.setFragment(2, "", "");
                    }
                } else {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(getResources().getString(R.string.errorabonos))
                            .show();
                }
            }
        });

        return view;
    }

}
