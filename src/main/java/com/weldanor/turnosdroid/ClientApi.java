/*
 * Sends the app's HTTP requests through one shared AsyncHttpClient, putting BASE_URL in front of
 * every relative path. The cookie variants attach a PersistentCookieStore built from the caller's
 * Context, set a header and a user agent, add four fixed form fields, and POST to a path under
 * "api3/" or "avisos/". A session cookie stored by one response therefore goes out with later
 * requests. clear empties that store. Because the client is shared, a header or cookie store set
 * by one call stays in effect for every later request, including plain get and post.
 */
package com.weldanor.turnosdroid;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

public class ClientApi {
    // The system property turnosdroid.api points the app at another server (the stand-in in stubs/).
    private static final String BASE_URL = System.getProperty("turnosdroid.api", "https://api.reservas.example/");

    /**
     * Shared by every method, so settings made in one call carry over to the next.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url,RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Plain concatenation with no separator added: "api3/" plus "abonos" becomes BASE_URL followed
     * by "api3/abonos", so BASE_URL must end with a slash.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Despite the name, this sends a POST under "avisos/", not a GET.
     */
    public static void getWithCookieAd (Context context, String url, AsyncHttpResponseHandler responseHandler) {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);

        client.setCookieStore(myCookieStore);
        client.addHeader("X-Requested-With", "com.android.browser");
        client.setUserAgent("Androidapp");

        HashMap<String,String> hm = new HashMap<>();
        // idioma and e_id are read from string resources, so their values follow the resources
        // chosen for the device's current configuration.
        hm.put("idioma", context.getResources().getString(R.string.idioma));
        hm.put("e_id", context.getResources().getString(R.string.empresa_id));
        hm.put("e_chk", "2131296331");
        hm.put("vrs", "02.d");

        // The map becomes form parameters, which client.post sends in the request body.
        RequestParams params = new RequestParams(hm);

        client.post(getAbsoluteUrl("avisos/" + url), params,responseHandler);

    }

    public static void getWithCookie (Context context, String url, AsyncHttpResponseHandler responseHandler) {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);

        client.setCookieStore(myCookieStore);
        client.addHeader("X-Requested-With", "com.android.browser");
        client.setUserAgent("Androidapp");

        HashMap<String,String> hm = new HashMap<>();
        hm.put("idioma", context.getResources().getString(R.string.idioma));
        hm.put("e_id", context.getResources().getString(R.string.empresa_id));
        hm.put("e_chk", "2131296331");
        hm.put("vrs", "02.d");

        RequestParams params = new RequestParams(hm);


        client.post(getAbsoluteUrl("api3/" + url), params,responseHandler);

    }


    /**
     * Clears the persisted cookies, so the next request goes out without the earlier session.
     */
    public static void clear  (Context context) {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        myCookieStore.clear();
    }

    /**
     * Writes the four common fields into the caller's own map, so the map is changed in place and
     * any caller values under those keys are overwritten. LoginFragment's username and password
     * map, for example, ends up with six entries.
     */
    public static void getWithCookie (Context context, HashMap<String,String> hm, String url, AsyncHttpResponseHandler responseHandler) {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);

        client.setCookieStore(myCookieStore);
        client.addHeader("X-Requested-With", "com.android.browser");
        client.setUserAgent("Androidapp");

        hm.put("idioma", context.getResources().getString(R.string.idioma));
        hm.put("e_id", context.getResources().getString(R.string.empresa_id));
        hm.put("e_chk", "2131296331");
        hm.put("vrs", "02.d");

        RequestParams params = new RequestParams(hm);

        client.post(getAbsoluteUrl("api3/" + url), params,responseHandler);

    }

}
