/*
 * Shows the time slots of one agenda in a sticky-header list and lets the user book or cancel a
 * slot by tapping it. cargarlistadias fetches getturnos, flattens the reply into Reservas rows
 * held in out, sorts them and sets a new ReservasAdapter built from them. onItemClick reads the
 * tapped row from out by position and, depending on its tipo, asks for confirmation and sends
 * pedidoturno or cancelar with that row's clase_id, date and time. A successful book or cancel
 * reply starts cargarlistadias again. setAgendatxt, like setAgenda, has to be called before
 * onCreateView, which reads both values straight away.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.weldanor.turnosdroid.Model.Reservas;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Registers itself as the list's item click listener in onCreateView, so each tap arrives in
 * onItemClick with the tapped position.
 */
public class ReservaFragment extends  Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set to the host activity in onCreateView. Every dialog and request in this class is built
     * from it, so none of them can run before the view is created.
     */
    Context ctx;
    StickyListHeadersListView stickyList;
    /**
     * Progress dialog for the book and cancel requests only; the list load in cargarlistadias
     * never shows it.
     */
    MaterialDialog whait;
    /**
     * A new adapter is built on each successful list load rather than the old one being updated.
     */
    ReservasAdapter adapter ;
    /**
     * Sent as agenda_id with every request, including the list load started in onCreateView, so
     * setAgenda must be called before the view is created.
     */
    private String agenda = "";
    /**
     * Read only once, for the toolbar title in onCreateView; calling setAgendatxt later does not
     * change a title that is already shown.
     */
    private String agendatxt = "";
    /**
     * Fixed at "1", with no setter in this class. It is sent with book and cancel requests but not
     * with the list load.
     */
    private String empresa_id = "1";
    /**
     * Null until the first getturnos reply succeeds; after that it holds the sorted rows the
     * adapter was built from, and onItemClick reads it by position.
     */
    ArrayList<Reservas> out = null ;

    public void setAgendatxt(String agendatx){
        agendatxt = agendatx;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_reserva, container, false);

        // The title view belongs to the activity's layout, not to the inflated fragment view, so
        // it is looked up through getActivity().
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
                toolbarTitle.setText(  agendatxt);
        stickyList = view.findViewById(R.id.list);
        stickyList.setOnItemClickListener(this);
        // Starts the asynchronous load; the list stays empty until the reply sets an adapter.
        cargarlistadias();
        return view;
    }

    /**
     * Only rows with tipo 1 or 2 react to a tap; any other tipo shows nothing. position is final
     * because the dialog and request callbacks capture it and call out.get(position) at the moment
     * they run.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Tipo 1 offers a booking. The title joins the row's dia and id with a space, for example
        // dia "Mon" and id "9" give "Mon 9", and the body shows the row's clase text.
        if (out.get(position).getTipo()==1) {
            new MaterialDialog.Builder(ctx)
                .title(out.get(position).getDia()+" "+out.get(position).getId())
            .content( out.get(position).getClase())
            .positiveText(R.string.Reservar)
                .neutralText(R.string.Cancelar)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // whait is a single field reassigned on every request; each callback below
                    // first dismisses whichever dialog it holds when the reply arrives, and does
                    // nothing more once the screen has been left.
                    whait = new MaterialDialog.Builder(ctx)
                            .title(getResources().getString(R.string.procsol))
                            .content(getResources().getString(R.string.unmomento))
                            .progress(true, 0)
                            .show();
                    // The row's clase_id, date and time go back exactly as the list reply
                    // delivered them, together with the fragment-wide empresa_id and agenda.
                    HashMap<String, String> datos = new HashMap<String, String>();
                    datos.put("empresa_id", empresa_id);
                    datos.put("clase_id", out.get(position).getClase_id());
                    datos.put("date", out.get(position).getDate());
                    datos.put("time", out.get(position).getTime());
                    datos.put("agenda_id", agenda);
                    // The handler's callbacks run after onClick has returned, once the pedidoturno
                    // reply arrives.
                    ClientApi.getWithCookie(ctx, datos, "pedidoturno", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            whait.dismiss();
                            if (!isAdded()) return;


                            try {
                                // An o value of 1 shows the confirmation and any other value shows
                                // the error dialog. getInt throws JSONException when o is missing,
                                // which skips both dialogs and goes to the catch.
                                if (response.getInt("o") == 1) {
                                    // optString with a null fallback gives null when the reply has
                                    // no s key. Otherwise s is appended directly after the
                                    // clasereservada text, and no separator is added here.
                                    String txt = response.optString("s", null);
                                    if (txt== null){
                                        new MaterialDialog.Builder(ctx)
                                                .title(getResources().getString(R.string.confirmacion))
                                                .iconRes(R.drawable.iconok)
                                                .limitIconToDefaultSize()
                                                .content(getResources().getString(R.string.clasereservada))
                                                .positiveText("Ok")
                                                .show();
                                    }else {
                                        new MaterialDialog.Builder(ctx)
                                                .title(getResources().getString(R.string.confirmacion))
                                                .iconRes(R.drawable.iconok)
                                                .limitIconToDefaultSize()
                                                .content(getResources().getString(R.string.clasereservada)+txt)
                                                .positiveText("Ok")
                                                .show();
                                    }
                                } else {
                                    // For a refused booking, the server's s text becomes the whole
                                    // dialog body. If s is missing, getString throws and no dialog
                                    // is shown.
                                    new MaterialDialog.Builder(ctx)
                                            .title(getResources().getString(R.string.errorreserva))
                                            .iconRes(R.drawable.iconfail)
                                            .limitIconToDefaultSize()
                                            .content(response.getString("s"))
                                            .positiveText(getResources().getString(R.string.cerrar))
                                            .show();
                                }

                            } catch (JSONException e) {
                                // A parse error skips the result dialog, but the list is still
                                // reloaded because that call comes after the catch.
                                e.printStackTrace();
                            }
                            // The reload runs after either o outcome and after a parse error, but
                            // never from the onFailure callbacks, which leave the list as it was.
                            cargarlistadias();
                        }

                        // JsonHttpResponseHandler calls this overload when the error body parses
                        // as a JSON object and the String overload below otherwise. Here the
                        // parsed body is appended to the error401 text.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            whait.dismiss();
                            if (!isAdded()) return;
                            new MaterialDialog.Builder(ctx)
                                    .title("Info")
                                    .content(getResources().getString(R.string.error401)
                                            + (errorResponse != null ? errorResponse.toString() : ""))
                                    .show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                            whait.dismiss();
                            if (!isAdded()) return;
                            new MaterialDialog.Builder(ctx)
                                    .title("Info")
                                    .content(getResources().getString(R.string.error401))
                                    .show();
                        }
                    });
                }
            })
            .show();
        }else if(out.get(position).getTipo()==2) {
            new MaterialDialog.Builder(ctx)
                    .title(out.get(position).getDia()+" "+out.get(position).getId())
                    .content(getResources().getString(R.string.quierecancelar))
                    .positiveText(R.string.si)
                    .neutralText(R.string.volver)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            whait = new MaterialDialog.Builder(ctx)
                                    .title(getResources().getString(R.string.proccancelar))
                                    .content(getResources().getString(R.string.unmomento))
                                    .progress(true, 0)
                                    .show();
                            HashMap<String, String> datos = new HashMap<String, String>();
                            datos.put("empresa_id", empresa_id);
                            datos.put("clase_id", out.get(position).getClase_id());
                            datos.put("date", out.get(position).getDate());
                            datos.put("time", out.get(position).getTime());
                            datos.put("agenda_id", agenda);
                            // Sends the same five parameters as the booking, but to cancelar
                            // instead of pedidoturno.
                            ClientApi.getWithCookie(ctx, datos, "cancelar", new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    whait.dismiss();
                                    if (!isAdded()) return;
                                    try {
                                        // Unlike the booking reply, a successful cancel ignores s
                                        // and shows only the fixed cancelado text.
                                        if (response.getInt("o") == 1) {
                                            new MaterialDialog.Builder(ctx)
                                                    .title(getResources().getString(R.string.confirmacion))
                                                    .iconRes(R.drawable.iconok)
                                                    .limitIconToDefaultSize()
                                                    .content(getResources().getString(R.string.cancelado))
                                                    .positiveText("Ok")
                                                    .show();
                                        } else {
                                            new MaterialDialog.Builder(ctx)
                                                    .title(getResources().getString(R.string.errorcancelar))
                                                    .iconRes(R.drawable.iconfail)
                                                    .limitIconToDefaultSize()
                                                    .content(response.getString("s"))
                                                    .positiveText(getResources().getString(R.string.cerrar))
                                                    .show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    cargarlistadias();
                                }

                                // Neither failure overload shows the error body. A JSON body gives
                                // the errorcancelar text and any other body gives error401.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    whait.dismiss();
                                    if (!isAdded()) return;
                                    new MaterialDialog.Builder(ctx)
                                            .title("Info")
                                            .iconRes(R.drawable.iconfail)
                                            .limitIconToDefaultSize()
                                            .content(getResources().getString(R.string.errorcancelar))
                                            .show();
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                                    whait.dismiss();
                                    if (!isAdded()) return;
                                    new MaterialDialog.Builder(ctx)
                                            .title("Info")
                                            .iconRes(R.drawable.iconfail)
                                            .limitIconToDefaultSize()
                                            .content(getResources().getString(R.string.error401))
                                            .show();
                                }
                            });
                        }
                    })
                    .show();
        }
    }

    /**
     * Only stores the value. It takes effect on the next request, and the list is not reloaded
     * here.
     */
    public void setAgenda(String ag){
        agenda = ag;
    }

    /**
     * Fetches getturnos for the current agenda and rebuilds out and the adapter from the reply.
     * The reply is an array whose first element is an object; each key of that object maps to an
     * array [dia, slots], and each slot is itself an array read by index: 0 clase, 1 id, 3 tipo, 4
     * extra, 5 date, 6 time, 7 clase_id. Index 2 is never read.
     */
    private void cargarlistadias(){
        HashMap<String, String> datos = new HashMap<String, String>();
        datos.put("agenda_id", agenda);
        ClientApi.getWithCookie(ctx,datos, "getturnos", new JsonHttpResponseHandler()  {
            // Only the JSONArray success overload is handled, so a reply that parses as a JSON
            // object does not rebuild out or the adapter.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // out is replaced only when the answer arrives, so taps during a reload still read
                // the rows the adapter shows.
                out = new ArrayList<Reservas>();
                try {
                    // Only element 0 of the reply is read and any later elements are ignored. An
                    // empty reply array throws JSONException here, so an empty list is shown.
                    Iterator<String> claves = response.getJSONObject(0).keys();
                    while (claves.hasNext()) {
                        String key = claves.next();
                        JSONArray value = response.getJSONObject(0).getJSONArray(key);
                        // An entry with fewer than two elements has no slot array and adds no
                        // rows; for example ["Mon"] is skipped.
                        if (value.length()>1) {
                            for (int i = 0; i < value.getJSONArray(1).length(); i++) {
                                JSONArray hora = value.getJSONArray(1).getJSONArray(i);

                                Reservas r = new Reservas();
                                r.setDia(value.getString(0));
                                r.setId(hora.getString(1));
                                r.setTipo(hora.getInt(3));
                                r.setExtra(hora.getString(4));
                                r.setDate(hora.getString(5));
                                r.setTime(hora.getString(6));
                                r.setClase_id(hora.getString(7));
                                // A clase of "0" marks a slot with no class: the row shows the
                                // sinclases text and setDisable is called on it.
                                if (hora.getString(0).equals("0")){
                                    r.setClase(getResources().getString(R.string.sinclases));
                                    r.setDisable();
                                }else {
                                    r.setClase(hora.getString(0));
                                }
                                // The object key is kept as idL, which is the sort key below.
                                r.setIdL(key);
                                out.add(r);
                            }

                        }
                    }
                } catch (JSONException e) {
                    // Either exception is only logged. Rows added before the failing element are
                    // kept, and the sort and adapter steps below still run on them.
                    e.printStackTrace();
                }catch (java.lang.IllegalStateException ee){
                    ee.printStackTrace();

                }
                // Sorts by idL with String.compareTo, so keys are ordered as text and not as
                // numbers: "10" sorts before "9". Collections.sort is stable, so rows under the
                // same key keep their reply order.
                Collections.sort(out, new Comparator<Reservas>() {
                    @Override
                    public int compare(Reservas s1, Reservas  s2) {
                        return s1.getIdL().compareTo(s2.getIdL());
                    }
                });
                // Built from the sorted out, the same list that onItemClick reads by position.
                adapter = new ReservasAdapter(ctx, out);
                stickyList.setAdapter(adapter);
            }

            // A JSON error body always shows errorclase, whatever the status code; only the String
            // overload below checks for 401.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                new MaterialDialog.Builder(ctx)
                        .title("Info")
                        .content(getResources().getString(R.string.errorclase))
                        .show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                if (!isAdded()) return;


                // A 401 with a non-JSON body asks the host MainActivity to show fragment 2 with
                // empty arguments; any other status shows errorclase.
                if(statusCode==401){

                    // The cast requires the host activity to be a MainActivity; the null check
                    // covers a callback that arrives after the activity is gone.
                    MainActivity ma = (MainActivity)getActivity();
                    if (ma!=null) {
                        ma.setFragment(2, "", "");
                    }

                }else {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(getResources().getString(R.string.errorclase))
                            .show();
                }


            }
        });
    }


}
