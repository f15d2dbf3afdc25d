/*
 * Shows the records held by MainActivity in a RecyclerView and lets the user remove them, either
 * by swiping a row away with an undo snackbar or by entering edit mode, ticking rows into a delete
 * cache and confirming a dialog. The fragment reads and changes MainActivity.records directly and
 * calls storeRecord after each change, then relies on RELOAD_RECORD_INTENT local broadcasts to
 * redraw the list. Receivers that live from onCreate to onDestroy also react to unit changes and
 * to the record screen being shown, which may start a two-step tutorial guarded by a static lock
 * and a once-only preference key.
 */
package com.brabetia.maverick;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.brabetia.maverick.objects.Record;
import com.brabetia.maverick.ultils.IntentActions;
import com.brabetia.maverick.ultils.Utils;

import java.util.ArrayList;
import java.util.Objects;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * A fragment showing the list of stored records.
 */
public class RecordFragment extends Fragment {



    private static final String ARG_PROBE_POSITION = "PROBE-POSITION";
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and onDestroy can reach the
     * application-wide LocalBroadcastManager through it; nothing here clears it.
     */
    Context context;
    RecyclerView recyclerView;
    RecordRecyclerViewAdapter recordRecyclerViewAdapter;
    private OnListFragmentInteractionListener mListener;
    /**
     * When null, onCreateView attaches the swipe-to-delete helper; the value is also handed to the
     * adapter as is.
     */
    String probeID = null;
    /**
     * Passed unchanged to the adapter together with tab; this class never reads either itself.
     */
    GuideCookFragment frag;
    TabLayout.Tab tab;
    private Toolbar toolbar;
    /**
     * Edit mode flag: when true the selection toolbar is visible, and rows read it through
     * isEdit() whenever the adapter is notified.
     */
    private boolean edit = false;
    /**
     * Records whether the last selectAll call filled the cache, so the next call empties it
     * instead; every setEdit call resets it to false.
     */
    private boolean selectedAll = false;
    /**
     * After onCreateView or selectAll this is the same list object as MainActivity.records, so
     * removeAll in delete changes the activity's list directly.
     */
    private ArrayList<Record> recordValues = new ArrayList<>();
    /**
     * Records ticked for deletion: toggled by editDeleteCache, filled by selectAll, emptied by
     * clearCache, the back button and a confirmed delete; cancelling the dialog keeps it.
     */
    private ArrayList<Record> deleteCache = new ArrayList<>();
    /**
     * Static, so it is shared by every instance: while true, recordShownReceiver ignores
     * broadcasts and showcase returns early. The dismiss and skip listeners release it after each
     * item, not only at the end of the sequence.
     */
    private static boolean showcaseLock=false;
    /**
     * Preference key for the once-only tutorial; checked with PrefsManager.isFiredOnce and reset
     * with resetShowcase to replay it.
     */
    private final String SHOWCASE_ID = "ECPin_Record";
    /**
     * Kept so showcase can look up the first row by adapter position.
     */
    private LinearLayoutManager linearLayoutManager;
    private TextView noRecordText;
    private ImageView noRecordIcon;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordFragment() {

    }

    /**
     * The three receivers are registered on the application context and must be unregistered
     * through the same manager in onDestroy. Registration spans creation to destruction rather
     * than the view's life, so each receiver checks for the adapter before touching it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter(IntentActions.RELOAD_RECORD_INTENT);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(recordChangedReceiver, intentFilter);


        IntentFilter recordShownIntentFilter = new IntentFilter(IntentActions.RECORD_SHOWN_INTENT);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(recordShownReceiver, recordShownIntentFilter);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(unitChangedReceiver, new IntentFilter(IntentActions.RELOAD_UNIT_INTENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_record_list, container, false);
        Log.i("RecordFrag","onCreateView");

        noRecordIcon = view.findViewById(R.id.noRecordIcon);
        noRecordText = view.findViewById(R.id.noRecordText);


        toolbar = view.findViewById(R.id.recordListToolBar);
        // Must run after the toolbar is found, since setEdit skips a null toolbar; this hides the
        // toolbar until edit mode is entered.
        setEdit(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back button to recover from edit mode
                clearCache();
                RecordFragment.this.setEdit(false);
            }
        });
        // Clearing before inflating leaves exactly the items of record_edit_menu.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.record_edit_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if(menuItem.getItemId() == R.id.record_delete) {
                    // Going to delete the selected records
                    delete();
                } else if(menuItem.getItemId() == R.id.record_selectAll) {
                    selectAll();
                }
                // Returning true marks every item click as handled, including ids matched by
                // neither branch.
                return true;
            }
        });
        // The cast requires the host to be MainActivity; the field now refers to the activity's
        // own list.
        recordValues =((MainActivity) view.getContext()).records;
        // Shows the empty-state icon and text only when there are no records.
        setNoRecordItems(recordValues.isEmpty());
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.recordList);

        linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Swiping is offered only when probeID is null.
        if(probeID == null) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(view, recordRecyclerViewAdapter));
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        // The adapter receives this fragment so rows can read isEdit() and isInCache(). The last
        // argument is true only when MainActivity.temperatureUnit equals 1.
        recordRecyclerViewAdapter = new RecordRecyclerViewAdapter(context, probeID, mListener, frag, this, tab, MainActivity.temperatureUnit ==1);

        recyclerView.setAdapter(recordRecyclerViewAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(recordChangedReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(recordShownReceiver);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(unitChangedReceiver);
    }

    /**
     * Re-reads MainActivity.records only for the empty-state toggle; the rows are redrawn by
     * notifying the adapter found through the current view. Without a view nothing is redrawn.
     */
    public void refresh() {
        FragmentActivity fa = getActivity();
        if (fa != null && fa instanceof MainActivity){
            ArrayList<Record> records = ((MainActivity) fa).records;
            if(records!=null) {
                setNoRecordItems(records.isEmpty());
            }
        }
        final View view = getView();


        if (view != null){
            RecyclerView recyclerView = view.findViewById(R.id.recordList);
            if(recyclerView.getAdapter()!=null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The listener may be set before or after onCreateView: if the adapter exists its listener is
     * swapped in place, otherwise the stored value is passed to the adapter when it is built.
     */
    public void setmListener(RecordFragment.OnListFragmentInteractionListener listener) {
        this.mListener = listener;
        if(this.recordRecyclerViewAdapter != null) {
            Log.i("Record Fragment", "recordRecyclerViewAdapter");
            recordRecyclerViewAdapter.mListener = listener;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Changing mode always drops the select-all state, and notifying the adapter makes every row
     * re-read isEdit(). The cache is not cleared here; the back button calls clearCache first.
     */
    public void setEdit(boolean edit) {
        this.edit = edit;
        this.selectedAll = false;
        if(this.toolbar!=null) {
            this.toolbar.setVisibility(edit ? View.VISIBLE : View.GONE);
        }
        if(this.recordRecyclerViewAdapter!=null) {
            this.recordRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    public boolean isEdit() {
        return this.edit;
    }

    /**
     * A record already in the cache is removed, otherwise added, so two taps on a row cancel out;
     * contains and remove rely on Record equality. The adapter is notified so the row shows its
     * new state.
     */
    public void editDeleteCache(Record entry) {
        if(deleteCache.contains(entry)) {
            deleteCache.remove(entry);
        } else {
            deleteCache.add(entry);
        }
        this.recordRecyclerViewAdapter.notifyDataSetChanged();
    }


    /**
     * Nothing is removed until the user confirms; without a context or inflater the method returns
     * with no dialog and no change.
     */
    public void delete() {
        final Context context = getContext();
        if(context == null)
            return;
        if(getContext() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater==null)
            return;
        View view = layoutInflater.inflate(R.layout.dialog_2buttons, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        TextView titleText = view.findViewById(R.id.simDialogTitle);
        titleText.setText(context.getString(R.string.remove_record_confirm_title));

        TextView messageText = view.findViewById(R.id.simDialogMessage);
        messageText.setText(context.getString(R.string.remove_record_confirm_content));

        Button okButton = view.findViewById(R.id.simDialogOkButton);
        okButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Removes from the shared list, so MainActivity.records loses the selected entries
                // before storeRecord persists it. The cache is cleared before setEdit notifies the
                // adapter, so rows redraw unticked.
                recordValues.removeAll(deleteCache);
                FragmentActivity fa = getActivity();
                if (fa != null && fa instanceof MainActivity) {
                    ((MainActivity) fa).storeRecord();
                }
                deleteCache.clear();
                setEdit(false);
                dialog.dismiss();
                // Uses recordValues, the same list just changed, to decide the empty state.
                setNoRecordItems(recordValues.isEmpty());
            }
        });
        Button cancelButton = view.findViewById(R.id.simDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Cancelling keeps both the cache and edit mode, so the selection survives for
                // another try.
                dialog.dismiss();
            }
        });
        try{
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // the host activity may already be gone; the dialog is just not shown
        }

    }

    /**
     * Alternates between selecting every record and selecting none. Example: with three records
     * and selectedAll false, the cache is cleared, receives all three, and selectedAll becomes
     * true; the next call clears it, adds nothing and sets selectedAll false. Single ticks made
     * before are discarded either way.
     */
    public void selectAll() {
        Context context = getContext();
        if(context == null)
            return;
        if(!(context instanceof MainActivity))
            return;
        // Refreshes the reference so the cache receives the activity's current record objects.
        recordValues = ((MainActivity) getContext()).records;
        deleteCache.clear();
        if(!selectedAll)
            deleteCache.addAll(recordValues);
        selectedAll = !selectedAll;
        this.recordRecyclerViewAdapter.notifyDataSetChanged();
    }

    public void clearCache() {
        deleteCache.clear();
    }

    public boolean isInCache(Record entry) {
        return deleteCache.contains(entry);
    }

    /**
     * Swiping a row either way removes it from MainActivity.records at once; while the row moves,
     * a red background and a bin icon are painted on the side being uncovered.
     */
    public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
        private RecordRecyclerViewAdapter recordRecyclerViewAdapter;
        private Drawable icon;
        private final ColorDrawable background;
        private View view;
        SwipeToDeleteCallback(View view, RecordRecyclerViewAdapter recordRecyclerViewAdapter) {
            // Zero drag directions disables reordering; only left and right swipes are recognised.
            super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
            this.view = view;
            this.recordRecyclerViewAdapter = recordRecyclerViewAdapter;
            icon = ContextCompat.getDrawable(Objects.requireNonNull(RecordFragment.this.getContext()), R.drawable.ic_rubbish_bin);
            background = new ColorDrawable(Color.RED);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false refuses every move, in line with the zero drag flags.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position serves as the index into MainActivity.records, so both must
            // list records in the same order.
            int position = viewHolder.getAdapterPosition();
            Activity fa = getActivity();
            if(fa instanceof MainActivity) {

                MainActivity mainActivity = (MainActivity) fa;
                // The record is captured before removal so the undo action can put it back.
                final Record record = mainActivity.records.get(position);
                mainActivity.records.remove(position);
                mainActivity.storeRecord();
                // showing snack bar with Undo option
                Snackbar snackbar = Snackbar
                        .make(view, R.string.snack_bar_text, Snackbar.LENGTH_LONG);
                // Undo reinserts the record at its old index, stores again and broadcasts a
                // reload. It acts only while the record is non-null, the context field is set and
                // the fragment is still attached to a MainActivity; otherwise tapping it does
                // nothing.
                snackbar.setAction(R.string.snack_bar_action, view -> {
                    // undo is selected, restore the deleted item
                    if(record != null && RecordFragment.this.context != null) {
                        if(RecordFragment.this.getActivity() instanceof MainActivity) {
                            ((MainActivity) fa).records.add(position, record);
                            ((MainActivity) fa).storeRecord();

                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(RecordFragment.this.context);

                            Intent recordChangeIntent = new Intent(IntentActions.RELOAD_RECORD_INTENT);
                            broadcastManager.sendBroadcast(recordChangeIntent);
                        }

                    }
                });

                snackbar.show();
                // The reload reaches recordChangedReceiver, which calls refresh to redraw the list
                // and update the empty state; the swipe never notifies the adapter directly.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(RecordFragment.this.context);
                Intent recordChangeIntent = new Intent(IntentActions.RELOAD_RECORD_INTENT);
                broadcastManager.sendBroadcast(recordChangeIntent);
            }

        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The superclass call applies the row's offset; the background and icon are then
            // painted on the canvas passed in.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;
            int backgroundCornerOffset = 20;
            // Centres the icon vertically and reuses that gap from the side edge. Example: a 120
            // px row with a 48 px icon gives iconMargin 36, so the icon spans top+36 to top+84 and
            // starts 36 px in from the edge.
            int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            int iconBottom = iconTop + icon.getIntrinsicHeight();

            // A positive dX is a swipe to the right: icon and background sit at the left edge, and
            // the background reaches 20 px beyond the row's moved edge at left+dX.
            if (dX > 0) {
                int iconLeft = itemView.getLeft() + iconMargin;
                int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
            } else if (dX < 0) {
                // Mirror case at the right edge: the background starts 20 px before right+dX and
                // runs to the row's right side.
                int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                int iconRight = itemView.getRight() - iconMargin;
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                        itemView.getTop(), itemView.getRight(), itemView.getBottom());
            } else {
                // With no offset, zero bounds make both drawables draw nothing.
                background.setBounds(0, 0, 0, 0);
                icon.setBounds(0, 0, 0, 0);
            }

            background.draw(c);
            icon.draw(c);

        }
    }

    private void showcase() {
        // Builds a two-step guide over the first row and its favourite button and starts it after
        // 200 ms. The lock is taken only after the button is found, so a missing button leaves it
        // free.
        View firstRowView = linearLayoutManager.findViewByPosition(0);
        final ImageButton preferButton = firstRowView.findViewById(R.id.favouriteRecordButton);

        if(preferButton == null){
            Log.e("showcase", "preferButton == null");
            return;
        }

        if(showcaseLock){return;}
        showcaseLock=true;

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200); // delay between each showcase view
        config.setMaskColor(Utils.MaskColour);


        // The cast requires the host to be MainActivity; SHOWCASE_ID ties the sequence to the
        // preference checked in recordShownReceiver.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((MainActivity) context, SHOWCASE_ID);

        sequence.setConfig(config);

        sequence.addSequenceItemWithSkip(
                firstRowView,
                getString(R.string.record_tutorial_1),
                getString(R.string.record_tutorial_1_c),
                getString(R.string.next),
                getString(R.string.skip));

        sequence.addSequenceItemWithSkip(
                preferButton,
                getString(R.string.record_tutorial_2),
                getString(R.string.record_tutorial_2_c),
                getString(R.string.next),
                getString(R.string.skip));

        // After each dismissal the global flag and the lock are released. Only after position 1,
        // the second and last item, a dialog offers a replay: its OK resets the stored state for
        // SHOWCASE_ID and calls showcase again.
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                MainActivity.showcase = false;
                showcaseLock=false;
                if(position==1 && getContext()!=null) {
                    if(getContext() == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (layoutInflater == null)
                        return;
                    View view = layoutInflater.inflate(R.layout.dialog_tutorial, null);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    view.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(getContext() != null)
                                PrefsManager.resetShowcase(getContext(), SHOWCASE_ID);
                            showcase();
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
            }
        });
        // Skipping opens a confirmation dialog; its OK calls skip on the item passed in, while
        // cancel only closes the dialog.
        sequence.setOnSequenceItemSkippedListener(new MaterialShowcaseSequence.OnSequenceItemSkippedListener() {
            @Override
            public void onSkp(MaterialShowcaseView itemView) {
                MainActivity.showcase = false;
                showcaseLock=false;
                if(getContext()!=null) {
                    if(getContext() == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if(layoutInflater==null)
                        return;
                    View view = layoutInflater.inflate(R.layout.dialog_tutorial, null);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    ((TextView)view.findViewById(R.id.tutorialDialogTitle)).setText(getString(R.string.skip_tutorial_dialog_title));
                    view.findViewById(R.id.tutorialDialogOkButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemView.skip();
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.tutorialDialogCancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
                // MainActivity.showcase is true while an item is shown and false after any
                // dismissal or skip.
                MainActivity.showcase = true;
            }
        });
        // new Handler() binds to the calling thread's looper; showcase is called from local
        // broadcasts and click listeners, which run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sequence.start();
            }
        }, 200);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the fragment's reference; a later onCreateView hands null to the new adapter
        // unless setmListener is called again.
        mListener = null;
    }

    /**
     * Passes the unit choice to the adapter as a boolean, true when MainActivity.temperatureUnit
     * is 1, then redraws every row.
     */
    private final BroadcastReceiver unitChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(recordRecyclerViewAdapter == null)
                return;
            recordRecyclerViewAdapter.refreshUnit(MainActivity.temperatureUnit==1);
            recordRecyclerViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Ignored until the adapter exists, that is before the first onCreateView.
     */
    private final BroadcastReceiver recordChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(recordRecyclerViewAdapter == null)
                return;
            refresh();
        }
    };


    /**
     * Starts the tutorial only when the adapter exists, no sequence holds the lock, the host is
     * MainActivity with at least one record, and SHOWCASE_ID has not fired before; a replay resets
     * that preference first.
     */
    private final BroadcastReceiver recordShownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(recordRecyclerViewAdapter == null || showcaseLock)
                return;
            if(getActivity() == null)
                return;
            if(!(getActivity() instanceof MainActivity))
                return;
            if(((MainActivity)getActivity()).records.isEmpty())
                return;
            if(PrefsManager.isFiredOnce(context, SHOWCASE_ID))
                return;
            showcase();
        }
    };

    /**
     * The null check covers calls made before onCreateView. INVISIBLE rather than GONE keeps the
     * views' layout space while hidden.
     */
    void setNoRecordItems(boolean show) {
        if(noRecordIcon != null && noRecordText != null) {
            if(show) {
                noRecordText.setVisibility(View.VISIBLE);
                noRecordIcon.setVisibility(View.VISIBLE);
            } else {
                noRecordText.setVisibility(View.INVISIBLE);
                noRecordIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Callbacks for interactions with the items of the record list.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with a record and a probe name; the adapter receives this listener at
         * construction or later through setmListener.
         */
        void onListFragmentInteraction(Record item, String probeName);
        /**
         * Long-press counterpart, given only the record.
         */
        void onListItemLongPress(Record item);
    }
}
