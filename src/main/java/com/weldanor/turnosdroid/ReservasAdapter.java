/*
 * Adapts a list of Reservas to a sticky-header list. Each row is drawn in one of four ways, picked
 * from the item's disable flag and tipo: disabled, reserved (tipo 2), sold out (tipo 3) or a
 * normal slot. Rows are grouped under headers by getIdL, and each header shows the item's getDia.
 * Both row and header views are recycled through view holders stored in the view tags.
 */
package com.weldanor.turnosdroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldanor.turnosdroid.Model.Reservas;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ReservasAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context ctx ;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied: changes made to the caller's list show up on the next redraw.
     * Positions index it directly for rows, headers and header ids.
     */
    private ArrayList<Reservas> turnos;
    private int maxwidth = 0;

    public ReservasAdapter(Context context, ArrayList<Reservas> reservas) {
        ctx = context;
        inflater = LayoutInflater.from(context);
        turnos = reservas;
    }

    @Override
    public int getCount() {
        return turnos.size();
    }

    @Override
    public Object getItem(int position) {
        return turnos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view. The holder caches the
        // four TextViews, so later calls skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.head, parent, false);
            holder.textL = convertView.findViewById(R.id.textL);
            holder.textR = convertView.findViewById(R.id.textR);
            holder.textD = convertView.findViewById(R.id.textD);
            holder.text = convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Because rows are recycled, every branch sets visibility in both directions. The three
        // special cases show only textD, and a normal slot shows textL, textR and text. Skipping
        // one of these settings would leave the previous row's layout in place.
        if(turnos.get(position).getDisable() == 1){
            if (holder.textL.getVisibility()!=View.GONE) {
                holder.textL.setVisibility(View.GONE);
                holder.textR.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
            }
            if (holder.textD.getVisibility()!=View.VISIBLE){
                holder.textD.setVisibility(View.VISIBLE);
            }
            holder.textD.setBackgroundColor(Color.parseColor("#D9808080"));
            holder.textD.setTextColor(Color.parseColor("#FFFFFF"));
            holder.textD.setText(ctx.getResources().getString(R.string.sinclases));
        }else {
            if (turnos.get(position).getTipo() == 2) {
                holder.textD.setBackgroundColor(Color.parseColor("#D90074D4"));
                holder.textD.setTextColor(Color.parseColor("#FFFFFF"));
                if (holder.textL.getVisibility()!=View.GONE) {
                    holder.textL.setVisibility(View.GONE);
                    holder.textR.setVisibility(View.GONE);
                    holder.text.setVisibility(View.GONE);
                }
                if (holder.textD.getVisibility()!=View.VISIBLE){
                    holder.textD.setVisibility(View.VISIBLE);
                }
                // The row text is id, a space, the class, " > " and the reservado string; the tipo
                // 3 branch builds the same text with tagotados.
                holder.textD.setText(turnos.get(position).getId() + " " + turnos.get(position).getClase() + " > " + ctx.getResources().getString(R.string.reservado));
            } else if (turnos.get(position).getTipo() == 3) {
                holder.textD.setBackgroundColor(Color.parseColor("#E41C1C"));
                holder.textD.setTextColor(Color.parseColor("#FFFFFF"));
                if (holder.textL.getVisibility()!=View.GONE) {
                    holder.textL.setVisibility(View.GONE);
                    holder.textR.setVisibility(View.GONE);
                    holder.text.setVisibility(View.GONE);
                }
                if (holder.textD.getVisibility()!=View.VISIBLE){
                    holder.textD.setVisibility(View.VISIBLE);
                }
                holder.textD.setText(turnos.get(position).getId() + " " + turnos.get(position).getClase() + " > " + ctx.getResources().getString(R.string.tagotados));
            } else {
                // A normal slot restores the three columns and hides textD, undoing a special-case
                // layout left on a recycled view.
                if (holder.textL.getVisibility()!=View.VISIBLE) {
                    holder.textL.setVisibility(View.VISIBLE);
                    holder.textR.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.VISIBLE);
                }
                if (holder.textD.getVisibility()!=View.GONE){
                    holder.textD.setVisibility(View.GONE);
                }
                holder.textL.setText(turnos.get(position).getId());
                holder.textL.setBackgroundColor(Color.parseColor("#F7F7F7"));
                holder.textL.setTextColor(Color.parseColor("#000000"));
                holder.textR.setBackgroundColor(Color.parseColor("#F7F7F7"));
                holder.textR.setTextColor(Color.parseColor("#000000"));
                // textR is cleared on each bind, so a recycled row never keeps old text in it.
                holder.textR.setText("");
                holder.text.setText(turnos.get(position).getClase());
                holder.text.setBackgroundColor(Color.parseColor("#F7F7F7"));
                holder.text.setTextColor(Color.parseColor("#000000"));
            }
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Concatenating with "" turns getDia into text, whatever its type.
        String headerText = "" + turnos.get(position).getDia();
        holder.text.setText(headerText);
        return convertView;
    }


    @Override
    public long getHeaderId(int position) {
        // Adjacent rows with the same header id share one sticky header. The list must keep the
        // rows of one IdL together, or the same day header repeats for each separate run of rows.
        return turnos.get(position).getIdL();
    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * textD is the single full-width label for the special cases; textL, textR and text form the
     * normal slot's columns.
     */
    class ViewHolder {
        TextView textL;
        TextView textR;
        TextView textD;
        TextView text;
    }

}
