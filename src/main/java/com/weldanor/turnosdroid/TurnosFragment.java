/*
 * Inflates the turnos layout and right away requests agendas using the session cookie. On success
 * it walks each key under A and reads that entry's Agenda object; a missing A or Agenda ends the
 * walk with a logged JSONException. A failure with a JSON body shows sinconexion. A failure with
 * another body either sends a 401 to MainActivity's fragment 2 or shows sinconexion for any other
 * status.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnosFragment extends Fragment {

    Button btn;
    Button btn2;

    Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ctx = getActivity();
        final View view = inflater.inflate(R.layout.fragment_turnos, container, false);
        // Uses the getWithCookie overload that takes no parameter map.
        ClientApi.getWithCookie( ctx, "agendas", new JsonHttpResponseHandler()  {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // getJSONObject throws when A is absent or is not an object; the catch then
                    // only logs the error.
                    Iterator<String> claves = response.getJSONObject("A").keys();
                    while (claves.hasNext()) {
                        String key = claves.next();

                        response.getJSONObject("A").getJSONObject(key).getJSONObject("Agenda");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Any JSON error body shows sinconexion, whatever its status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!isAdded()) return;
                new MaterialDialog.Builder(ctx)
                        .title("Info")
                        .content(getResources().getString(R.string.sinconexion))
                        .show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                if (!isAdded()) return;


                // Only a 401 whose body is not JSON leads to fragment 2. The host activity may
                // already be gone, so ma is checked for null first.
                if(statusCode==401){

                    MainActivity ma = (MainActivity)getActivity();
                    if (ma!=null) {
                        ma.setFragment(2, "", "");
                    }

                }else {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(getResources().getString(R.string.sinconexion))
                            .show();
                }


            }
        });




        return view;
    }


}
