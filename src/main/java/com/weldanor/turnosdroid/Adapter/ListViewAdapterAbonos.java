/*
 * Binds a list of string maps to rows of the items_abonos layout, one map per row. getCount and
 * getItem read the shared listabonos list directly, so the rows follow whatever that list holds
 * when the view next asks for them. getView inflates a row only once, keeps its four text views in
 * a ViewHolder stored as the view's tag, and on recycled rows only resets the texts from the map's
 * linea1, linea11, linea2 and linea3 keys.
 */
package com.weldanor.turnosdroid.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldanor.turnosdroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapterAbonos extends BaseAdapter {

    Activity activity;
    public ArrayList<HashMap<String, String>> listabonos;

    public ListViewAdapterAbonos(Activity act, ArrayList<HashMap<String, String>> al) {
        activity = act;
        listabonos = al;
    }

    @Override
    public int getCount() {
        return listabonos.size();
    }

    @Override
    public Object getItem(int position) {
        return listabonos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and the position is the only key.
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
            // A recycled row already carries its holder as its tag, so the four findViewById
            // lookups are skipped.
            h = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> map = listabonos.get(position);
        // A key that is absent from the map yields null, and that null is what setText receives.
        h.linea1.setText(map.get("linea1"));
        h.linea11.setText(map.get("linea11"));
        h.linea2.setText(map.get("linea2"));
        h.linea3.setText(map.get("linea3"));

        return convertView;
    }

    private class ViewHolder {
        TextView linea1;
        TextView linea2;
        TextView linea3;
        TextView linea11;
    }

}
