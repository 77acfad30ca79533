/*
 * Displays Turnos objects in rows of the same items_abonos layout the abonos adapter uses, mapping
 * each turno onto the four text lines. getView inflates a row once, caches its text views in a
 * ViewHolder tag, and on recycled rows only refreshes the texts. linea1 gets the agenda label,
 * linea11 the fyh text, linea2 the abono text and linea3 the status name from getEstadof.
 */
package com.weldanor.turnosdroid.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldanor.turnosdroid.Model.Turnos;
import com.weldanor.turnosdroid.R;

import java.util.ArrayList;

public class ListViewAdapterTurnos extends BaseAdapter {

    Activity activity;
    public ArrayList<Turnos> listTurnos;

    public ListViewAdapterTurnos(Activity act, ArrayList<Turnos> al) {
        activity = act;
        listTurnos = al;
    }

    @Override
    public int getCount() {
        return listTurnos.size();
    }

    @Override
    public Object getItem(int position) {
        return listTurnos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the position is the only key.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_abonos, null);
            h = new ViewHolder();

            h.linea1 = convertView.findViewById(R.id.linea1);
            h.linea2 = convertView.findViewById(R.id.linea2);
            h.linea3 = convertView.findViewById(R.id.linea3);
            h.linea11 = convertView.findViewById(R.id.linea11);

            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        Turnos turno = listTurnos.get(position);
        // These read plain fields, which are filled either directly by setAgenda and setAbono or
        // by the formatting setters setAgendaf and setAbonof.
        h.linea1.setText(turno.getAgenda());
        h.linea11.setText(turno.getFyh());
        h.linea2.setText(turno.getAbono());
        // getEstadof indexes an array by estado_id, so estado_id must lie in 0..7 or binding this
        // row throws.
        h.linea3.setText(turno.getEstadof());

        return convertView;
    }

    private class ViewHolder {
        TextView linea1;
        TextView linea2;
        TextView linea3;
        TextView linea11;
    }

}
