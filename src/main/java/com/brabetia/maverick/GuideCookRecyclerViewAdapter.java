/*
 * Binds each guided-cook row: a title and icon come from the fragment's arrays, and a choice text
 * is worked out from the probe's choices array. For rows below 3 the text is looked up in
 * GuideCookFragment.options by row, category and chosen index. The food-type row can instead show
 * custom cook or a cook profile's name. The rest-time row shows the probe's rest minutes or hides
 * itself for some categories. Any out-of-range index during that lookup blanks the choice text,
 * and a click forwards the adapter, holder, position and probe to the listener.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.CookSetup.CookSetupManager;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.Utils;

public class GuideCookRecyclerViewAdapter extends RecyclerView.Adapter<GuideCookRecyclerViewAdapter.ViewHolder> {
    DiscoveredBluetoothDevice probe;
    static final int beefPosition = 0;
    static final int porkPosition = 1;
    static final int lambPosition = 2;
    static final int poultryPosition = 3;
    static final int fishPosition = 4;
    /**
     * Needs an entry for every row in contents, since both are indexed by position before the try
     * block.
     */
    private final Drawable[] icons;
    private final String[] contents;
    private final GuideCookFragment.OnListFragmentInteractionListener mListener;
    /**
     * Taken from the parent in onCreateViewHolder, which always runs before a holder is bound, so
     * it is set when binding reads colors and strings.
     */
    private Context context;
    private boolean[] enable = new boolean[]{true, false, false, false};

    GuideCookRecyclerViewAdapter(Drawable[] icons, String[] contents, GuideCookFragment.OnListFragmentInteractionListener listener, DiscoveredBluetoothDevice probe) {
        Log.d("GuideCookAdapter", "Constructer");
        mListener = listener;
        this.icons = icons;
        this.contents = contents;
        this.probe = probe;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_guidecook, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // These two reads sit outside the try, so an index past either array is not caught.
        holder.contentView.setText(contents[position]);
        holder.icon.setImageDrawable(icons[position]);
        // A holder that showed a hidden rest row can be rebound to another row, so each bind
        // starts with every view shown; row 3 hides what it needs below.
        holder.arrowIcon.setVisibility(View.VISIBLE);
        holder.choiceText.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.contentView.setVisibility(View.VISIBLE);

        Log.d("List", "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
        try {
            // choices[0] is the category; later entries are the picks for later rows, and a
            // negative value means no pick.
            int[] choices = probe.getChoices();
            int category;
            category = choices[0];
            // The food-type table has a single row, so that row must be read with category 0.
            if (position == CookSetupManager.FoodTypeGuideCookPosition) {
                category = 0;
            }
            Log.i("Adapter, probeID", probe.getId());
            // Rows 1 and 2 get the normal text color only when the row before has a pick and the
            // category is not a cook profile; for example, choices[1] = -1 turns row 2 grey.
            if (position > 0 && position < 3) {
                if (choices[position - 1] >= 0 && choices[0] != CookSetupManager.CookProfilePosition) {
                    Log.i("choices[position-1]", "true");
                    // White text on the dark theme, black otherwise.
                    if (Utils.isDark()) {
                        holder.contentView.setTextColor(context.getColor(R.color.white));
                    } else {
                        holder.contentView.setTextColor(context.getColor(R.color.black));
                    }
                } else {
                    Log.i("choices[position-1]", "false");
                    holder.contentView.setTextColor(context.getColor(R.color.wordGrey));
                }
                Log.i("GetText", position + ", " + category + ", " + choices[position]);
            }
            if (position == CookSetupManager.FoodTypeGuideCookPosition && choices[position] == CookSetupManager.CustomCookPosition) { // Custom Cook settings
                holder.choiceText.setText(context.getString(R.string.custom_cook));
            } else if (position == CookSetupManager.FoodTypeGuideCookPosition && choices[0] == CookSetupManager.CookProfilePosition && choices[1] >= 0) { // Cook Profile setting
                // choices[1] holds the index of the chosen profile in getCookProfiles().
                holder.choiceText.setText(CookSetupManager.getInstance(context).getCookProfiles().get(choices[1]).getName());
            } else if (position < 3) {
                // For example, row 1 with choices {2, 4} reads options[1][2][4], the fifth entry
                // of catTwoOptions[2]; a negative pick throws ArrayIndexOutOfBoundsException,
                // which the catch below handles.
                holder.choiceText.setText(GuideCookFragment.options[position][category][choices[position]]);
            } else if (position == CookSetupManager.RestTimeGuideCookPosition){
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                // Categories 1, 3 and 4 have no rest time, so the whole row is hidden.
                if(choices[0] == CookSetupManager.PorkPosition || choices[0] == CookSetupManager.FishPosition || choices[0] == CookSetupManager.PoultryPosition ){
                    Log.i("rest time", "invisible");
                    holder.choiceText.setVisibility(View.INVISIBLE);
                    holder.icon.setVisibility(View.INVISIBLE);
                    holder.contentView.setVisibility(View.INVISIBLE);
                }else{
                    Log.i("rest time", String.valueOf(probe.getRestTimeSetting()));
                    holder.choiceText.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.contentView.setVisibility(View.VISIBLE);
                    // 0 shows no_rest, 1 shows "1 minute" and 5 shows "5 minutes".
                    holder.choiceText.setText(probe.getRestTimeSetting() == 0 ? context.getString(R.string.no_rest) : probe.getRestTimeSetting() + " " +(probe.getRestTimeSetting()>1 ? context.getString(R.string.minutes):context.getString(R.string.minute)));
                }
            }
        } catch (IndexOutOfBoundsException e){
            // Any failed lookup leaves the row's title and icon in place and shows no choice.
            holder.choiceText.setText("");
        }
        final GuideCookRecyclerViewAdapter adapter = this;
        // Each bind replaces the click listener, so a click reports the position from the latest
        // bind.
        holder.view.setOnClickListener(view -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(adapter, holder, position, probe);
                Log.d("Show result", "onClick: ");
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per title from the fragment's title array.
        return contents.length;
    }

    /**
     * Looks up the row's views once, from fragment_guidecook, so binding doesn't search for them
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        final ImageView icon;
        final TextView contentView;
        final TextView choiceText;
        final ImageView arrowIcon;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            icon = view.findViewById(R.id.guideCookIcon);
            contentView = view.findViewById(R.id.guideContent);
            choiceText = view.findViewById(R.id.guidedCookChoiceText);
            arrowIcon = view.findViewById(R.id.guideDropArrow);
        }
    }
}
