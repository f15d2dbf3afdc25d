package com.brabetia.maverick.CookSetup.Adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.R;

/**
 * Shows one row per string, every row with the same icon, and reports a tapped row to the listener
 * by its position.
 */
public class TextAdapter extends RecyclerView.Adapter<TextAdapter.ViewHolder> {

    private Drawable icon;
    private String[] localDataSet;

    private TextAdapterListener textAdapterListener;

    public interface TextAdapterListener {
        void onItemSelected(int position);
    }

    public TextAdapter(String[] dataSet, TextAdapterListener textAdapterListener, Drawable icon) {
        localDataSet = dataSet;
        this.textAdapterListener = textAdapterListener;
        this.icon = icon;
    }

    /**
     * Only the array reference is replaced and the RecyclerView is not notified here, so the
     * caller has to trigger a refresh before the new contents show.
     */
    public void setLocalDataSet(String[] dataSet) {
        localDataSet = dataSet;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TextAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.itm_text_with_icon, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.getTextView().setText(localDataSet[position]);

        // The listener is replaced on every bind, so a tap reports the position captured when this
        // row was last bound.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textAdapterListener.onItemSelected(position);
            }
        });

        viewHolder.getImageView().setImageDrawable(icon);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The data set must not be null, since its length is the row count.
        return localDataSet.length;
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        private final TextView textView;
        private final ImageView imageView;
        View view;

        public ViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.listItemText);
            imageView = view.findViewById(R.id.listItemIcon);

            this.view = view;
        }

        public TextView getTextView() {
            return textView;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }
}
