/*
 * Binds the cook records held by MainActivity to rows of a RecyclerView, showing each record's
 * title, start date, duration, target and peak temperature in the chosen unit. Each bind re-reads
 * the activity's list, so the rows follow whatever order the activity holds. Row taps and long
 * presses go to the listener. The bookmark button flips a record's favourite flag, re-sorts the
 * shared list, stores it and broadcasts a reload. When the owning RecordFragment is in edit mode,
 * each row shows a selection icon in place of its temperature fields.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class RecordRecyclerViewAdapter extends RecyclerView.Adapter<RecordRecyclerViewAdapter.ViewHolder> {
    private final String SHOWCASE_ID = "ECPin_Record";
    ArrayList<Record> recordValues = new ArrayList<>();
    RecordFragment.OnListFragmentInteractionListener mListener;
    private boolean fahrenheit;
    private boolean focus = false;
    private boolean waitingShow = false;
    private String probeID;
    private TabLayout.Tab tab;
    private GuideCookFragment frag;

    Context context;

    private RecordFragment recordFragment;

    /**
     * The context must be a MainActivity, because the cast that reads its records list throws
     * ClassCastException otherwise.
     */
    RecordRecyclerViewAdapter(Context context, String probeID,
                              RecordFragment.OnListFragmentInteractionListener listener, GuideCookFragment frag , RecordFragment recordFragment, TabLayout.Tab tab, boolean fahrenheit) {
        Log.i("RecordAdapter", "onCreate");
        this.probeID = probeID;
        this.mListener = listener;
        this.frag = frag;
        this.tab = tab;
        this.fahrenheit = fahrenheit;
        this.context = context;
        this.recordValues = ((MainActivity)context).records;
        this.recordFragment = recordFragment;
    }

    /**
     * This only stores the flag, so visible rows keep the old unit until they are bound again, for
     * example after notifyDataSetChanged.
     */
    void refreshUnit(boolean fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_record, parent, false);
        return new ViewHolder(view);
    }

    public static boolean intro=false;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows are left unbound when the context is missing or is not MainActivity, since both the
        // records and the drawables come from it.
        if(context==null) return;
        if(!(context instanceof MainActivity)) return;
        Log.i("RecordAdapter", "OnBind");
        // Reading the list again here keeps the adapter on the activity's current list reference,
        // even if the activity has replaced it.
        recordValues = ((MainActivity)context).records;
        holder.recordItem = recordValues.get(position);
        holder.recordTitleText.setText(holder.recordItem.getTitle(context));

        // kk is the 1–24 hour field, so a record started at midnight shows as 24:00.
        String date = new SimpleDateFormat("dd/MM/yy kk:mm").format(holder.recordItem.startDate);
        holder.recordDateText.setText(" " + date);
        // The seconds count is treated as a time since the epoch and formatted in GMT, so no
        // time-zone offset is added. For example, 3725 s gives 01:02:05, and 125 s gives 02:05
        // with the shorter pattern.
        Date durationDate = new Date(holder.recordItem.sec*1000L);
        SimpleDateFormat durationFormat;
        if(holder.recordItem.sec>=3600) {
            durationFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            durationFormat = new SimpleDateFormat("mm:ss");
        }
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String duration = durationFormat.format(durationDate);
        // A rest time in minutes is appended, so a restDuration of 5 adds " (5:00)".
        if(holder.recordItem.restDuration>0) {
            duration += " (" + String.valueOf(holder.recordItem.restDuration) + ":00)";
        }
        holder.recordDurationText.setText(" " + duration);

        String unit = "°C";
        if(fahrenheit) {
            unit = "°F";
        }
        // The stored peak is converted with F = 1.8·C + 32 before rounding, so 63.4 becomes 146.12
        // and shows as 146°F. The target is converted by getTarget itself.
        int max = Math.round(fahrenheit ? (1.8f * holder.recordItem.max + 32) : holder.recordItem.max);
        int target = holder.recordItem.getTarget(fahrenheit);
        holder.recordTargetText.setText(target + unit);
        holder.recordPeakText.setText(max + unit);

        // The icon colour follows the dark theme setting, so the duration and date icons stay
        // visible on the row background.
        if(Utils.isDark()) {
            holder.recordDurationText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_time_white), null, null, null);
            holder.recordDateText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_calendar_page_empty_white), null, null, null);
        } else {
            holder.recordDurationText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_time_dark_small), null, null, null);
            holder.recordDateText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_calendar_page_empty_dark), null, null, null);

        }

        // The listeners read holder.recordItem when they fire, so a recycled holder reports the
        // record it was bound to last.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentInteraction(holder.recordItem, probeID);
            }
        });

        // Returning true consumes the long press, so the normal click does not also fire.
        holder.mView.setOnLongClickListener(view -> {
            mListener.onListItemLongPress(holder.recordItem);
            return true;
        });

        if(holder.recordItem.isFavourite()) {
            holder.recordFavouriteButton.setImageDrawable(context.getDrawable(R.drawable.ic_bookmark_2));
        } else {
            holder.recordFavouriteButton.setImageDrawable(context.getDrawable(R.drawable.ic_bookmark));
        }
        holder.recordFavouriteButton.setOnClickListener( e-> {
            if(context==null) return;
            if(!(context instanceof MainActivity)) return;

            ((MainActivity)context).records.get(position).setFavourite(!holder.recordItem.isFavourite());
            // Collections.sort is stable, so sorting first by date (newest first) and then by
            // favourite puts favourites on top with each group still newest first. For example, A
            // (new), B (favourite, old) and C (middle) end up as B, A, C.
            Collections.sort(((MainActivity)context).records, new Comparator<Record>() {
                @Override
                public int compare(Record o1, Record o2) {
                    if(o1.startDate.equals(o2.startDate)) return 0;
                    return o1.startDate.after(o2.startDate) ? -1 : 1;
                }
            });

            Collections.sort(((MainActivity)context).records, new Comparator<Record>() {
                @Override
                public int compare(Record o1, Record o2) {
                    return Boolean.compare(o2.isFavourite(), o1.isFavourite());
                }
            });
            ((MainActivity)context).storeRecord();
            // The broadcast goes out after the sort and store, so anything that reloads on it
            // finds the new order.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentActions.RELOAD_RECORD_INTENT));
        });

        // In edit mode the temperature texts and their labels become INVISIBLE, which keeps their
        // space so the row does not shift, and the selection icon shows in their place.
        holder.recordTargetText.setVisibility(recordFragment.isEdit() ? View.INVISIBLE : View.VISIBLE);
        holder.recordPeakText.setVisibility(recordFragment.isEdit() ? View.INVISIBLE : View.VISIBLE);
        holder.cookRecordPeakFix.setVisibility(recordFragment.isEdit() ? View.INVISIBLE : View.VISIBLE);
        holder.cookRecordTargetFix.setVisibility(recordFragment.isEdit() ? View.INVISIBLE : View.VISIBLE);
        holder.recordSelectedIcon.setVisibility(recordFragment.isEdit() ? View.VISIBLE : View.INVISIBLE);
        if(recordFragment.isEdit()) {
            // A check marks records that are in the fragment's delete cache, and all other records
            // get an empty icon.
            holder.recordSelectedIcon.setImageDrawable(recordFragment.isInCache(holder.recordItem) ? context.getDrawable(R.drawable.ic_check_prim) : context.getDrawable(R.drawable.ic_empty));
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        // This counts the list reference last taken from MainActivity, either in the constructor
        // or in the latest bind.
        return recordValues.size();
    }

    /**
     * Holds the row's views, looked up once from fragment_record, together with the record
     * currently bound to the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView recordTitleText;
        final TextView recordDurationText;
        final TextView recordDateText;
        final TextView recordPeakText;
        final TextView recordTargetText;
        final ImageButton recordFavouriteButton;
        final ImageView recordSelectedIcon;
        final TextView cookRecordPeakFix;
        final TextView cookRecordTargetFix;
        Record recordItem;

        ViewHolder(View v) {
            super(v);
            mView = v;
            recordTitleText = v.findViewById(R.id.cookRecordTitle);
            recordDurationText = v.findViewById(R.id.cookRecordDuration);
            recordDateText = v.findViewById(R.id.cookRecordDate);
            recordPeakText = v.findViewById(R.id.cookRecordPeak);
            recordTargetText = v.findViewById(R.id.cookRecordTarget);
            recordFavouriteButton = v.findViewById(R.id.favouriteRecordButton);
            recordSelectedIcon = v.findViewById(R.id.recordSelectedIcon);
            cookRecordPeakFix = v.findViewById(R.id.cookRecordPeakFix);
            cookRecordTargetFix = v.findViewById(R.id.cookRecordTargetFix);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + recordDurationText.getText() + "'";
        }
    }

    /**
     * Orders records by start date, newest first, and treats equal dates as equal. The favourite
     * handler above builds the same ordering inline.
     */
    public class recordComparator implements Comparator<Record> {
        @Override
        public int compare(Record o1, Record o2) {
            if(o1.startDate.equals(o2.startDate)) return 0;
            return o1.startDate.after(o2.startDate) ? -1 : 1;
        }
    }
}
