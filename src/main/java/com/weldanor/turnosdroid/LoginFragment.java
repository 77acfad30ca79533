/*
 * Runs sign-in, and also sign-out. onCreateView wires the credential fields and a show-password
 * checkbox. If setExit was called earlier, it also posts "loginout" with the session cookie; when
 * that succeeds it clears the stored cookies, blanks the saved preferences and empties the
 * navigation header. onClick posts the username and password to "login2". When "ok" equals "1", it
 * saves the returned user fields in the "def" SharedPreferences, fills the navigation header,
 * loads the avatar and switches MainActivity to fragment 0. Any other answer shows the server's
 * "txt" text in a Snackbar.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    Context ctx;
    Button btn;
    EditText user;
    TextView passtxt;
    CheckBox chk;
    EditText pass;
    /**
     * 0 opens the plain login screen; 1 makes the next onCreateView log out. Nothing here sets it
     * back to 0, so each time this instance's view is recreated the logout runs again.
     */
    int exit = 0;
    MaterialDialog whait;
    private String avatar;
    DrawerLayout drawer = null;

    /**
     * Takes effect only if called before onCreateView runs for this instance.
     */
    public void setExit() {
        exit = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        drawer = getActivity().findViewById(R.id.drawer_layout);
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(ctx.getResources().getString(R.string.app_name));

        btn = view.findViewById(R.id.btn);
        // passtxt and pass are both bound to R.id.pass, so the checkbox and the submitted text act
        // on the same field.
        passtxt = view.findViewById(R.id.pass);
        chk = view.findViewById(R.id.cbShowPwd);
        btn.setOnClickListener(this);
        // Checked swaps in HideReturnsTransformationMethod, which shows the characters; unchecked
        // puts the password mask back.
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    passtxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passtxt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }

        });
        user = view.findViewById(R.id.user);
        pass = view.findViewById(R.id.pass);
        ctx = getActivity();

        // "loginout" goes out with the session cookie, so the server can end that session; the
        // stored cookies are cleared once it answers.
        if (exit == 1) {

            whait = new MaterialDialog.Builder(ctx)
                    .title(getResources().getString(R.string.cerrar))
                    .content(getResources().getString(R.string.unmomento))
                    .progress(true, 0)
                    .show();

            // A JSON object body goes to onSuccess; the cookies are still present at this point,
            // so the server receives the session being closed.
            ClientApi.getWithCookie(ctx, "loginout", new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Cookies are cleared only when the answer succeeds; on either failure they
                    // and the preferences stay in place.
                    ClientApi.clear(ctx);

                    SharedPreferences sharedPref = ctx.getSharedPreferences("def", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // These keys are blanked by storing empty strings rather than removed.
                    editor.putString("avisosrc", "");
                    editor.putString("idu", "");
                    editor.putString("avisoid", "");
                    editor.putString("fit", "");
                    editor.putString("fit2", "");
                    editor.putString("avisolink", "");
                    editor.putString("ide", "");

                    // ctx is cast to FragmentActivity to reach nav_view; the null checks skip the
                    // header reset when the view or its header is missing.
                    NavigationView navigationView = ((FragmentActivity) ctx).findViewById(R.id.nav_view);

                    if (navigationView != null) {
                        View header = navigationView.getHeaderView(0);
                        if (header != null) {
                            TextView fullnameText = header.findViewById(R.id.fullname);
                            fullnameText.setText("");

                            TextView usernameText = header.findViewById(R.id.username);
                            usernameText.setText("");

                            CircleImageView avatarImage = header.findViewById(R.id.circle_image);
                            avatarImage.setVisibility(View.INVISIBLE);
                        }
                    }
                    // commit writes the edits synchronously, all together, after the header has
                    // been reset.
                    editor.commit();

                    whait.dismiss();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(ctx.getResources().getString(R.string.sinconexion))
                            .show();
                    whait.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                    // A non-JSON error body shows errorsalir, while the JSON failure above shows
                    // sinconexion.
                    new MaterialDialog.Builder(ctx)
                            .title("Info")
                            .content(ctx.getResources().getString(R.string.errorsalir))
                            .show();
                    whait.dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for both fields before the click is handled.
        InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(user.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(pass.getWindowToken(), 0);
        // Only the btn id is handled; any other view that routes its clicks here does nothing.
        switch (v.getId()) {
            case R.id.btn: {
                HashMap<String, String> paramMap = new HashMap<>();

                // The raw text is sent untrimmed, and empty fields are sent too.
                paramMap.put("username", user.getText().toString());
                paramMap.put("password", pass.getText().toString());

                // This overload adds the common form fields into paramMap and posts to
                // "api3/login2".
                ClientApi.getWithCookie(ctx, paramMap, "login2", new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // "ok" is compared as trimmed text, so the number 1, "1" and " 1 " all
                            // pass. A missing "ok" throws JSONException, which is only printed,
                            // and nothing is shown to the user.
                            if (response.get("ok").toString().trim().compareTo("1") == 0) {
                                SharedPreferences sharedPref = ctx.getSharedPreferences("def", Context.MODE_PRIVATE);
                                // The usr object uses string keys: "0" username, "1" full name,
                                // "2" avatar path, "3" idu, "4" fit, "5" fit2.
                                JSONObject usr = response.getJSONObject("usr");
                                SharedPreferences.Editor editor = sharedPref.edit();
                                avatar = usr.getString("2");
                                editor.putString("username", usr.getString("0"));
                                editor.putString("idu", usr.getString("3"));
                                editor.putString("fit", usr.getString("4"));
                                editor.putString("fit2", usr.getString("5"));
                                editor.putString("fullname", usr.getString("1"));
                                editor.putString("avatar", avatar);
                                // ide records the company id from resources alongside the user's
                                // data.
                                editor.putString("ide", ctx.getResources().getString(R.string.empresa_id));
                                // The preferences are committed before any UI work, so they are
                                // saved even if the activity is already gone.
                                editor.commit();
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    NavigationView navigationView = activity.findViewById(R.id.nav_view);

                                    // Unlike the logout path, this one does not check for a
                                    // missing nav_view or header.
                                    View header = navigationView.getHeaderView(0);
                                    TextView fullnameText = header.findViewById(R.id.fullname);
                                    fullnameText.setText(usr.getString("1"));
                                    TextView usernameText = header.findViewById(R.id.username);
                                    usernameText.setText(usr.getString("0"));
                                    CircleImageView avatarImage = header.findViewById(R.id.circle_image);
                                    // An avatar path containing "face" loads no image and leaves
                                    // the view's visibility as it was.
                                    if (!avatar.contains("face")) {
                                        avatarImage.setVisibility(View.VISIBLE);
                                        // Picasso fetches the avatar asynchronously from a fixed
                                        // host prefix joined with the returned path.
                                        Picasso.with(ctx).load("http://reservas.example/" + avatar).into(avatarImage);
                                    }
                                }
                                MainActivity ma = (MainActivity) getActivity();
                                if (ma != null) {
                                    // Fragment 0 is shown after a successful sign-in.
                                    ma.setFragment(0, "", "");
                                }
                                // The Toast uses ctx, so it appears even when getActivity returned
                                // null above.
                                Toast.makeText(ctx, ctx.getResources().getString(R.string.ingresando), Toast.LENGTH_SHORT).show();
                            } else if (isAdded()) {
                                // Shows the server's "txt" message, while the login screen is
                                // still there. Prefixing "" turns a non-string value into text.
                                Snackbar.make(v, "" + response.get("txt"), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // This failure only writes the status code to standard output; no dialog
                        // is shown.
                        HttpResponseException hre = (HttpResponseException) throwable;
                        System.out.println("error1 " + hre.getStatusCode());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorBody, Throwable throwable) {
                        // Any failure with a non-JSON body shows the same fixed "Error Login"
                        // text.
                        new MaterialDialog.Builder(ctx)
                                .title("Info")
                                .content("Error Login")
                                .show();
                    }
                });
                break;
            }
        }
    }
}
