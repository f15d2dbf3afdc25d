package com.brabetia.maverick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

//is just like the ListTextAdapter except it uses a different itm layout and add some icons next to it
class ListIconWithTextAdapter extends ArrayAdapter<String> {
    // The string and drawable lists are parallel. one has a text string another has the icon next to.
    ArrayList<Drawable> drawables;

    /**
     * The layout resource 0 is never used, because getView inflates its own item layout. The
     * drawables list is read on every getView, so later changes to it show on the next redraw.
     */
    public ListIconWithTextAdapter(Context context, ArrayList<String> texts, ArrayList<Drawable> drawables) {
        super(context, 0, texts);
        this.drawables = drawables;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        String text = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.itm_text_with_icon, parent, false);
        }
        // Lookup view for data population
        ImageView listItemIcon = convertView.findViewById(R.id.listItemIcon);
        TextView tvName = convertView.findViewById(R.id.listItemText);
        // Populate the data into the template view using the data object
        if(position < drawables.size()){ // there may be fewer icons than texts
            listItemIcon.setImageDrawable(drawables.get(position));
        }else if(!drawables.isEmpty()) { // just set it to the last icon that exists if possible
            listItemIcon.setImageDrawable(drawables.get(drawables.size() - 1));
        }
        tvName.setText(text);
        // Return the completed view to render on screen
        return convertView;
    }
}
