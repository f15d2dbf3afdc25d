package com.brabetia.maverick;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView list of checkable names whose ticks are collected in a parallel boolean array.
 */
public class MultipleSelectListAdapter extends RecyclerView.Adapter<MultipleSelectListAdapter.ViewHolder> {
    ArrayList<String> probeNames;
    boolean[] selected; // keep the same size as the probeNames. Will automatically set to false

    MultipleSelectListAdapter(ArrayList<String> names){
        probeNames = names;
        // Sized once from the list given here, so selected[i] matches probeNames.get(i) only while
        // the list keeps this size.
        selected = new boolean[probeNames.size()];
    }
    @NonNull
    @Override
    public MultipleSelectListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itm_checkbox_text, parent, false);
        return new MultipleSelectListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MultipleSelectListAdapter.ViewHolder holder, final int position) {

        holder.checkedTextView.setText(probeNames.get(position));
        // A recycled holder still shows the tick of the row it showed before.
        holder.checkedTextView.setChecked(selected[position]);

        // The listener captures the position from this bind, so the tick is written to that index
        // of selected.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change the checked. If currently checked then it will set it to unchecked...
                holder.checkedTextView.setChecked(!holder.checkedTextView.isChecked());
                // change the value in selected (the list of just booleans).
                selected[position] = holder.checkedTextView.isChecked();
            }
        });

    }

    @Override
    public void onViewAttachedToWindow(@NonNull MultipleSelectListAdapter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final CheckedTextView checkedTextView;
        ViewHolder(View view) {
            super(view);
            mView = view;
            checkedTextView = view.findViewById(R.id.itmCheckedTextView);
        }

    }

    /**
     * Returns the live array, not a copy; later clicks still change what the caller holds.
     */
    public boolean[] getSelected(){
        return selected;
    }

    @Override
    public int getItemCount() {
        return probeNames.size();
    }
}
