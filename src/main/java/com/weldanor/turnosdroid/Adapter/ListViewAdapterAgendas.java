/*
 * Shows a list of Agendas in rows built from items_agendascard, one agenda per row, with only its
 * detail text visible. getView inflates a card once and keeps its linea2 view in a ViewHolder tag,
 * and on recycled rows it just rewrites the text and the stored id.
 */
package com.weldanor.turnosdroid.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldanor.turnosdroid.Model.Agendas;
import com.weldanor.turnosdroid.R;

import java.util.ArrayList;

public class ListViewAdapterAgendas extends BaseAdapter {

  Activity activity;
  public ArrayList<Agendas> listaagendas;

  public ListViewAdapterAgendas(Activity act, ArrayList<Agendas> al) {
	activity = act;
	listaagendas = al;
  }

  @Override public int getCount() {
	return listaagendas.size();
  }

  @Override public Object getItem(int position) {
	return listaagendas.get(position);
  }

  @Override public long getItemId(int position) {
	// Row ids are always 0, so the position is the only way to identify a row.
	return 0;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder h;
	LayoutInflater inflater = activity.getLayoutInflater();

	if (convertView == null) {
	  convertView = inflater.inflate(R.layout.items_agendascard, null);
	  h = new ViewHolder();

	  h.linea2 = convertView.findViewById(R.id.linea2);

	  convertView.setTag(h);
	} else {
	  h = (ViewHolder) convertView.getTag();
	}

	Agendas agenda = listaagendas.get(position);
	h.linea2.setText(agenda.getDetalle());
	// The agenda's id travels with the row through its tag and is overwritten whenever the row is
	// recycled.
	h.id = agenda.getId();

	return convertView;
  }

  private class ViewHolder {
	TextView linea1;
	TextView linea2;
	TextView linea3;
	String id = "0";
  }

}
