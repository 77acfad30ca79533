/*
 * Fetches getwod as plain text and renders the returned HTML in the fragment's WebView.
 * onCreateView sets the toolbar title, shows a progress dialog and starts the request. The success
 * callback turns on JavaScript and zoom in the WebView and loads the text into it. The failure
 * callback asks MainActivity for fragment 2 on a 401 and shows sinconexion for any other status.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class WodFragment extends Fragment {

    Button btn;
    Button btn2;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss it after onCreateView has
     * returned.
     */
    MaterialDialog whait;
    Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ctx = getActivity();
        // The title view belongs to the activity's layout, so it is found through getActivity()
        // rather than the inflated view.
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Work Of Day");
        final View view = inflater.inflate(R.layout.fragment_wod, container, false);
        // Shown before the request starts; both the success callback and the failure callback
        // dismiss it.
        whait = new MaterialDialog.Builder(ctx)
                .title("")
                .content(getResources().getString(R.string.unmomento))
                .progress(true, 0)
                .show();
        // TextHttpResponseHandler passes the body on as a string without JSON parsing, so the HTML
        // reaches onSuccess unchanged.
        ClientApi.getWithCookie( ctx,"getwod", new TextHttpResponseHandler()  {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                // Dismissed first so the error dialog or the fragment switch is not left behind a
                // spinner.
                whait.dismiss();
                if (!isAdded()) return;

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
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            // Found through the view captured from onCreateView, which is why that local is
            // declared final.
            WebView webview = view.findViewById(R.id.webView);

                WebSettings webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);

                // The HTML string is loaded as text/html in UTF-8 instead of being fetched from a
                // URL.
                webview.loadDataWithBaseURL("", responseString, "text/html", "UTF-8", "");
                whait.dismiss();
            }
        });

        return view;
    }

}
