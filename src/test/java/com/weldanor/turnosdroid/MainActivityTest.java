package com.weldanor.turnosdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    /**
     * Reads a text from the navigation drawer's first header view, where the profile name and user
     * are shown.
     */
    String header(int id) {
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoggedOutShowsLoginForm() {
        start();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.toolbar));
        awaitScreen(LoginFragment.class);
        assertEquals("TurnosDroid", title());
    }

    @Test
    public void loginSavesProfileAndShowsAgendasAndASavedSessionStartsThere() {
        start();
        login("ana", "ana123");
        MainFragment main = awaitScreen(MainFragment.class);
        ListView list = main.getView().findViewById(R.id.lista_agendas);
        // Waits for rows, not just for an adapter, before checking what the login stored.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        SharedPreferences def = activity.getSharedPreferences("def", 0);
        assertEquals("Ana Pérez", def.getString("fullname", ""));
        assertEquals("1", def.getString("ide", ""));
        assertEquals("Ana Pérez", header(R.id.fullname));
        assertEquals("ana", header(R.id.username));

        // A second activity built over the stored preferences skips the login form and opens on
        // the agenda list.
        start();
        assertEquals("Ana Pérez", header(R.id.fullname));
        ListView again = awaitAgendas();
        assertEquals("Seleccione una agenda", title());
        assertEquals("[Funcional, CrossFit, Yoga, ]", rows(again.getAdapter(), again).toString());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysOnLogin() {
        start();
        login("ana", "nope");
        // text() walks the whole decor view, so the message is found wherever in the window it is
        // shown.
        await(() -> text(activity.getWindow().getDecorView()).contains("Usuario o contraseña incorrectos"));
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("", activity.getSharedPreferences("def", 0).getString("ide", ""));
    }

    @Test
    public void logoutEndsSessionAndEmptiesProfile() throws Exception {
        start();
        login("ana", "ana123");
        awaitScreen(MainFragment.class);
        // Keeps the session cookie value so it can be replayed after logout.
        String cookie = new PersistentCookieStore(activity).getCookies().get(0).getValue();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.Cerrar, 0);
        // The default "x" makes this pass only once ide is stored as an empty string, not while it
        // is absent.
        await(() -> activity.getSharedPreferences("def", 0).getString("ide", "x").isEmpty());
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("", activity.getSharedPreferences("def", 0).getString("fit2", "x"));
        assertEquals("", header(R.id.fullname));
        // The app's stored cookies are gone as well.
        assertTrue(new PersistentCookieStore(activity).getCookies().isEmpty());

        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api3/loginin").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", "SESSID=" + cookie);
        assertEquals(401, c.getResponseCode());
    }

    @Test
    public void postWrapperSendsItsParametersAsAPost() {
        // One-element array, because the anonymous handler can only capture effectively final
        // locals.
        JSONObject[] answer = new JSONObject[1];
        ClientApi.post("api3/login2", new RequestParams("username", "ana", "password", "ana123"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        // The handler's answer is delivered through the main looper, which await keeps running.
        await(() -> answer[0] != null);
        assertEquals(1, answer[0].optInt("ok"));
    }

    @Test
    public void backOpensClosedDrawerThenTakesDefaultAction() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.onBackPressed();
        // The drawer slides open in computeScroll, which Robolectric's frames never call.
        await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        // The first back press only opened the drawer.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer open, back falls through to the default action and finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acercaShowsBoxScreen() {
        start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.Acerca, 0);
        await(() -> screen() instanceof FichaFragment);
        assertEquals("TurnosDroid", title());
    }
}
