/*
 * Hosts every screen of the app: it sets up the toolbar and navigation drawer, fills the drawer
 * header from the stored profile, sets the default font, and then checks the saved session with a
 * "loginin" request while a progress dialog is shown. The answer decides the first screen: the
 * agenda list on success, an info dialog on a failure with a JSON body, or the login screen on a
 * failure with a text body. All screen changes go through setFragment, which maps a position
 * number to a new fragment placed in R.id.fragment. The drawer items and fragments such as
 * MainFragment call it to move between screens.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the instance assigned in onCreate is shared by every MainActivity and can be
     * reached without one; it is reassigned each time the activity is created.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    String username = "";
    Context ctx;
    MaterialDialog whait ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is open right now.
        toggle.syncState();

        getSupportActionBar().setTitle("");
        analytics = GoogleAnalytics.getInstance(this);
        analytics.newTracker(R.xml.google);

        // "def" is the same preferences file that MainFragment reads agenda settings from and
        // writes the chosen sede to.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("def", Context.MODE_PRIVATE);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);

        CircleImageView avatarImage = header.findViewById(R.id.circle_image);
        // The header is filled only when the stored "ide" equals the empresa_id resource exactly
        // (compareTo returns 0); otherwise it keeps the layout's default texts and image. A
        // missing key reads as "".
        if(sharedPref.getString("ide", "").compareTo(getResources().getString(R.string.empresa_id)) == 0) {
            TextView fullnameText = header.findViewById(R.id.fullname);
            fullnameText.setText(sharedPref.getString("fullname", ""));

            TextView usernameText = header.findViewById(R.id.username);
            usernameText.setText(sharedPref.getString("username", ""));
            String avatar = sharedPref.getString("avatar","");
            // A stored avatar path containing "face" is not loaded, so the layout's image stays;
            // any other path is appended to the server's base address and loaded by Picasso into
            // the circle view.
            if(!avatar.contains("face") ) {
                Picasso.with(this).load("http://shifts.example/" + avatar).into(avatarImage);
            }
        }

        // Sets the font Calligraphy applies by default, and the attribute it reads for per-view
        // fonts; this runs again on every creation of the activity.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Stackyard.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Kept so the anonymous response handler can build dialogs with the activity as their
        // context.
        ctx = this;

        // Indeterminate progress dialog; each of the three callbacks dismisses it, so any new
        // callback branch must dismiss it too.
        whait = new MaterialDialog.Builder(this)
                .title("Conectando....")
                .content(getResources().getString(R.string.sinconexion))
                .progress(true, 0)
                .show();
        // The request sends the stored cookie. Success shows the agenda list; a failure with a
        // JSON body shows an info dialog and leaves the current screen; a failure with a text
        // body, such as a plain error page, switches to the login screen.
        ClientApi.getWithCookie(this, "loginin", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                setFragment(0, "", "");
                whait.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                new MaterialDialog.Builder(ctx)
                        .title("Info")
                        .content(getResources().getString(R.string.sinconexion))
                        .show();
                whait.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                setFragment(2, "", "");
                whait.dismiss();
            }
        });
        // The agenda list is shown at once, before the session answer arrives; onSuccess later
        // replaces it with a fresh MainFragment.
        setFragment(0, "", "");
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer closed, Back opens it instead of leaving. Leaving therefore takes two
        // presses: the first opens the drawer and the second reaches the default handling.
        if (!drawer.isDrawerOpen(Gravity.START)) drawer.openDrawer(Gravity.LEFT);
        else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Maps each drawer entry to a setFragment position. An id with no match changes nothing,
        // but the drawer still closes and the item is still reported as handled.
        int id = item.getItemId();

        if (id == R.id.Reserva) {
            setFragment(0, "", "");
        } else if (id == R.id.Turnos) {
            setFragment(3, "", "");
        } else if (id == R.id.Abonos) {
            setFragment(4, "", "");
        } else if (id == R.id.MyFit) {
            setFragment(7, "", "");
        } else if (id == R.id.Wod) {
            setFragment(5, "", "");
        } else if (id == R.id.Cerrar) {
            // Logging out reuses the login screen, through position 22, which sets it to exit
            // mode.
            setFragment(22, "", "");
        } else if (id == R.id.Acerca) {
            setFragment(6, "", "");
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Every call builds a new fragment and replaces whatever R.id.fragment holds. Nothing is added
     * to the back stack, so Back never returns to the previous screen. Only position 1 uses agenda
     * and agendaTxt, which give the id and title of the chosen agenda. A position with no case,
     * for example 8, commits an empty transaction and leaves the screen unchanged.
     */
    public void setFragment(int position, String agenda, String agendaTxt) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            switch (position) {
                case 0:
                    fragmentTransaction.replace(R.id.fragment, new MainFragment());
                    break;

                case 1:
                    ReservaFragment reservaFragment = new ReservaFragment();
                    reservaFragment.setAgenda(agenda);
                    reservaFragment.setAgendatxt(agendaTxt);
                    fragmentTransaction.replace(R.id.fragment, reservaFragment);
                    break;
                case 2:
                    fragmentTransaction.replace(R.id.fragment, new LoginFragment());
                    break;
                case 3:
                    fragmentTransaction.replace(R.id.fragment, new LTurnosFragment());
                    break;
                case 4:
                    fragmentTransaction.replace(R.id.fragment, new AbonosFragment());
                    break;
                case 5:
                    fragmentTransaction.replace(R.id.fragment, new WodFragment());
                    break;
                case 6:
                    // Positions 6 and 9 both open FichaFragment.
                    fragmentTransaction.replace(R.id.fragment, new FichaFragment());
                    break;
                case 7:
                    fragmentTransaction.replace(R.id.fragment, new MyfitFragment());
                    break;
                case 9:
                    fragmentTransaction.replace(R.id.fragment, new FichaFragment());
                    break;
                case 99:
                    fragmentTransaction.replace(R.id.fragment, new ProxFragment());
                    break;
                case 22:
                    LoginFragment logoutFragment = new LoginFragment();
                    // The exit flag is set on the instance before the transaction attaches it, so
                    // the fragment has it from its first lifecycle call.
                    logoutFragment.setExit();
                    fragmentTransaction.replace(R.id.fragment, logoutFragment);
                    break;
            }
            // The screen is also changed after the activity saved its state, for answers that
            // arrive then. Any other exception is swallowed and the screen stays as it was.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
