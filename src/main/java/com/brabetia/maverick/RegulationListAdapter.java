/*
 * Shows a list of regulations, one row per item with its location and regulation name, reusing
 * recycled rows.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabetia.maverick.objects.Regulation;

import java.util.ArrayList;

public class RegulationListAdapter extends ArrayAdapter<Regulation> {
    public RegulationListAdapter(Context context, ArrayList<Regulation> list) {
        // Resource id 0 is passed because getView inflates regulation_list_item itself and never
        // uses a default layout.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Regulation regulation = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.regulation_list_item, parent, false);
        }

        // The views are looked up on every call, and both texts are always set, so a reused row
        // never shows stale values.
        TextView location = convertView.findViewById(R.id.locationText);
        TextView regulationText = convertView.findViewById(R.id.regulationNameText);

        location.setText(regulation.getLocation());
        regulationText.setText(regulation.getRegulation());
        return convertView;
    }
}
