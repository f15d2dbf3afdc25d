package com.brabetia.maverick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Single-line text rows for an ArrayAdapter of strings.
 */
class ListTextAdapter extends ArrayAdapter<String> {
        /**
         * Passes 0 as the layout resource since getView inflates its own item layout.
         */
        public ListTextAdapter(Context context, ArrayList<String> texts) {
            super(context, 0, texts);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            String text = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Only inflated when there is no recycled row; a reused row just gets its text
                // replaced below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.itm_text_blk_small, parent, false);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.itmSmallTextText);
            // Populate the data into the template view using the data object
            tvName.setText(text);
            // Return the completed view to render on screen
            return convertView;
        }
    }
