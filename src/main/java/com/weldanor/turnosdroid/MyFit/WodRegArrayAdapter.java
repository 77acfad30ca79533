/*
 * Lists Wod entries as name, score and unit in items_myfitreg rows and filters them by a
 * case-insensitive substring of the name. The adapter keeps OwodList, the full list passed in, and
 * wodList, the list shown. getCount and getItem read wodList, the filter searches OwodList on a
 * worker thread, and publishResults swaps wodList to the result on the UI thread. resetData
 * restores the full list but does not notify the view.
 */
package com.weldanor.turnosdroid.MyFit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.weldanor.turnosdroid.R;

import java.util.ArrayList;
import java.util.List;

public class WodRegArrayAdapter extends ArrayAdapter<Wod> {
    private static final String tag = "WodRegArrayAdapter";
    private Context context;
    /**
     * The constructor always replaces this initial empty list with the list it is given.
     */
    private List<Wod> wodList = new ArrayList<Wod>();
    private TextView wodName;
    private TextView wodDetalle;
    private Filter wodFilter;
    private List<Wod> OwodList;


    public WodRegArrayAdapter(Context context, int textViewResourceId, List<Wod> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.wodList = objects;
        // Shown list and full list start as the same object, so a filter never changes the list it
        // searches.
        this.OwodList = objects;
    }

    @Override
    public int getCount() {

        return this.wodList.size();
    }

    @Override
    public Wod getItem(int index) {
        return this.wodList.get(index);
    }
    public void resetData() {
        // Only the reference changes; the caller has to trigger a refresh before the view shows
        // the full list again.
        wodList = OwodList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // A new row is inflated only when no recycled view is given, with the parent used for
        // layout params but not attached to.
        if (row == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.items_myfitreg, parent, false); //Layout
        }
        Wod wod = getItem(position);

        wodName = row.findViewById(R.id.name);
        // Joins name, score and unit with two spaces and then one: name "Fran", score 180, unit
        // "seg" shows "Fran  180 seg". A null field prints as "null".
        wodName.setText(wod.name + "  "+wod.score+ " " +wod.unidad);
        return row;
    }

    @Override
    public Filter getFilter() {
        // Created once, on first use, and reused for every later query.
        if (wodFilter == null)
            wodFilter = new WodFilter();

        return wodFilter;
    }

    private class WodFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = OwodList;
                // An empty or null query hands back the full list object itself, not a copy.
                results.count = OwodList.size();
            }
            else {
                // We perform filtering operation
                List<Wod> nWodList = new ArrayList<Wod>();

                for (Wod p : OwodList) {
                    // Both sides are upper-cased, so "run" matches "Run 5k"; each query builds a
                    // new result list, and a Wod with a null name throws here.
                    if (p.name.toUpperCase().contains(constraint.toString().toUpperCase()))
                        nWodList.add(p);
                }

                results.values = nWodList;
                results.count = nWodList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // performFiltering runs on a worker thread. The list is swapped here on the UI
            // thread, before the notify, so getCount and getItem see the new list together. With
            // no match it is empty and the view is only invalidated.
            wodList = (List<Wod>) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }

        }

    }
}
