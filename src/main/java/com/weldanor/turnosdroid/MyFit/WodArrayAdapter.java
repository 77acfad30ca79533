/*
 * Lists Wod entries by name in items_myfit rows and filters them by a case-insensitive substring
 * of the name. It keeps two references: OwodList, the full list passed in, and wodList, the list
 * currently shown. getCount and getItem read wodList, the filter always searches OwodList, and
 * publishResults swaps wodList to the result. resetData points wodList back to the full list
 * without notifying the view.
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

public class WodArrayAdapter extends ArrayAdapter<Wod> {
	private static final String tag = "WodArrayAdapter";
	private Context context;
	private List<Wod> wodList = new ArrayList<Wod>();
	private TextView wodName;
	private TextView wodDetalle;
	private Filter wodFilter;
	private List<Wod> OwodList;


	public WodArrayAdapter(Context context, int textViewResourceId, List<Wod> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// Both fields start as the same list object, so until a filter runs the shown list and the
		// full list are one.
		this.wodList = objects;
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
		// No notify call follows, so the caller has to refresh the view before it shows the full
		// list again.
		wodList = OwodList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// A row is inflated only when no recycled view is given; passing the parent with attach
		// false gives the row layout params from the parent without adding it to the parent.
		if (row == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.items_myfit, parent, false); //Layout
		}
		Wod wod = getItem(position);

        // The name view is looked up again on every call, because there is no holder, and the
        // field keeps only the last row bound.
        wodName = row.findViewById(R.id.name);
        wodName.setText(wod.name);
		return row;
	}

	@Override
	public Filter getFilter() {
		// The filter is created once, on first use, and reused for every later query.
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
				results.count = OwodList.size();
			}
			else {
				// We perform filtering operation
				List<Wod> nWodList = new ArrayList<Wod>();

				for (Wod p : OwodList) {
					// Both sides are upper-cased, so matching ignores case: "fran" matches a Wod
					// named "Fran Total". A Wod whose name is null throws here.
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

			// performFiltering runs on a worker thread. The list is swapped here, on the UI
			// thread, right before the notify. With no match it is empty and the view is only
			// invalidated.
			wodList = (List<Wod>) results.values;
			if (results.count == 0) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}

		}

	}
}
