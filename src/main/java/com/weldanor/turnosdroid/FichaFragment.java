/*
 * Shows a screen with no behaviour of its own: onCreateView inflates fragment_box, looks up
 * drawer_layout in the host activity and sets the toolbar title to app_name.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class FichaFragment extends Fragment implements View.OnClickListener {
    Context ctx;
    Button btn;
    EditText user;
    TextView passtxt;
    CheckBox chk;
    EditText pass;
    int exit = 0;
    MaterialDialog whait;
    private String avatar;
    DrawerLayout drawer = null;

    public FichaFragment() {

    }

    /**
     * The body is empty, so any view that gets this fragment as its click listener does nothing
     * when tapped.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ctx = getActivity();
        View view = inflater.inflate(R.layout.fragment_box, container, false);
        // findViewById returns null if the host activity's layout has no drawer_layout.
        drawer = getActivity().findViewById(R.id.drawer_layout);
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(ctx.getResources().getString(R.string.app_name));

        return view;
    }
}
