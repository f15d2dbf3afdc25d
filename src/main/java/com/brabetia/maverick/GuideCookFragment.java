/*
 * Shows a probe's guided-cook steps as a RecyclerView list. onAttach loads the step titles, four
 * row icons and the option tables for each row into shared static arrays, and it stores the
 * context. onCreateView hands those arrays, the listener and the probe to a
 * GuideCookRecyclerViewAdapter. The static options array bundles the three option tables so the
 * adapter can read options[row][category][choice]. onAttach must run before onCreate and
 * onCreateView, because both use what it loads. A local broadcast registered in onCreate and
 * refresh() both re-notify the adapter so rows rebind from the probe's current choices.
 */
package com.brabetia.maverick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;
import com.brabetia.maverick.ultils.IntentActions;

/**
 * A fragment showing the guided cook steps of a probe as a list.
 */
public class GuideCookFragment extends Fragment {

    /**
     * One icon per list row, indexed by row position; the adapter keeps this same array, so the
     * drawables set in onAttach are the ones it shows.
     */
    private final Drawable[] icons = new Drawable[4];
    Context context;
    /**
     * Static, so every instance shares it and each onAttach overwrites it; its length becomes the
     * adapter's row count.
     */
    static String[] title;
    /**
     * Has a single row, so any lookup into it must use category 0; onAttach replaces that row with
     * the loaded array, whose own length wins over the 6 given here.
     */
    static String[][] catOneOptions = new String[1][6];
    /**
     * Six rows, one per category; the adapter reads row choices[0] for list row 1.
     */
    static String[][] catTwoOptions = new String[6][];
    /**
     * Per-category descriptions, parallel to catTwoOptions.
     */
    static String[][] catTwoOptionsDes = new String[6][];
    static String[][] catThreeOptions = new String[6][];
    /**
     * Holds references to the three tables above, so the element assignments in onAttach show up
     * here without rebuilding it. For example, options[2][1] is catThreeOptions[1], the doneness2
     * array.
     */
    static String[][][] options = new String[][][]{catOneOptions, catTwoOptions, catThreeOptions};
    View view;
    RecyclerView recyclerView;
    GuideCookRecyclerViewAdapter guideCookRecyclerViewAdapter;
    private OnListFragmentInteractionListener mListener;
    private DiscoveredBluetoothDevice probe;
    private static String SHOWCASE_ID = "ECPin_GuideCook";

    /**
     * The probe and listener are kept only in fields, not in arguments, so a fragment rebuilt by
     * the framework loses them.
     */
    public GuideCookFragment( DiscoveredBluetoothDevice probe , OnListFragmentInteractionListener mListener) {
        this.mListener = mListener;
        this.probe = probe;
    }

    /**
     * Required empty public constructor, for recreation by the framework. The probe stays null,
     * so onCreateView returns the list empty.
     */
    public GuideCookFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only reload broadcasts sent through LocalBroadcastManager under this action reach the
        // receiver.
        IntentFilter filter = new IntentFilter(IntentActions.RELOAD_GUIDE_COOK_INTENT);
        // This uses the context stored by onAttach, which runs before onCreate, so it is already
        // set here. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadGuideCookReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pass the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadGuideCookReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, null);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_guidecook_list, container, false);

        // With no probe, no adapter is set, so the list shows nothing and refresh or a reload
        // broadcast does nothing.
        if(probe == null) return view;

        // Set the adapter
        recyclerView = (RecyclerView) view;
        // The cast just above requires fragment_guidecook_list to have a RecyclerView as its root,
        // or it throws ClassCastException.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // title and icons are already filled here because onAttach runs before onCreateView.
        guideCookRecyclerViewAdapter = new GuideCookRecyclerViewAdapter(icons, title, mListener, probe);
        recyclerView.setAdapter(guideCookRecyclerViewAdapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("GuideCookFragment", "onAttach");
        this.context = context;
        // Loading a static field here means the last attached instance sets the titles for all of
        // them.
        title = getResources().getStringArray(R.array.guide_cook_array);
        icons[0] = getResources().getDrawable(R.drawable.ic_chef);
        icons[1] = getResources().getDrawable(R.drawable.ic_meat);
        icons[2] = getResources().getDrawable(R.drawable.ic_checked);
        icons[3] = getResources().getDrawable(R.drawable.ic_time_prim_small);
        // Each table is filled by assigning its rows, not by replacing the array, so the options
        // references stay valid.
        catOneOptions[0] = getResources().getStringArray(R.array.guide_cook_meat_array);
        catTwoOptions[0] = getResources().getStringArray(R.array.meat_part_1);
        catTwoOptions[1] = getResources().getStringArray(R.array.meat_part_2);
        catTwoOptions[2] = getResources().getStringArray(R.array.meat_part_3);
        catTwoOptions[3] = getResources().getStringArray(R.array.meat_part_4);
        catTwoOptions[4] = getResources().getStringArray(R.array.meat_part_6);
        catTwoOptions[5] = getResources().getStringArray(R.array.meat_part_7);
        catTwoOptionsDes[0] = getResources().getStringArray(R.array.meat_part_1_des);
        catTwoOptionsDes[1] = getResources().getStringArray(R.array.meat_part_2);
        catTwoOptionsDes[2] = getResources().getStringArray(R.array.meat_part_3);
        catTwoOptionsDes[3] = getResources().getStringArray(R.array.meat_part_4);
        catTwoOptionsDes[4] = getResources().getStringArray(R.array.meat_part_5);
        catTwoOptionsDes[5] = getResources().getStringArray(R.array.meat_part_7);
        // catThreeOptions[c] gives the doneness list for category c, which list row 2 reads.
        catThreeOptions[0] = getResources().getStringArray(R.array.doneness1);
        catThreeOptions[1] = getResources().getStringArray(R.array.doneness2);
        catThreeOptions[2] = getResources().getStringArray(R.array.doneness3);
        catThreeOptions[3] = getResources().getStringArray(R.array.doneness4);
        catThreeOptions[4] = getResources().getStringArray(R.array.doneness6);
        catThreeOptions[5] = getResources().getStringArray(R.array.doneness7);
    }

    /**
     * Prefers the adapter it created and falls back to whatever adapter the RecyclerView holds;
     * before onCreateView, or with a null probe, neither exists and nothing happens.
     */
    public void refresh() {
        if (guideCookRecyclerViewAdapter == null) {
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            guideCookRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private final BroadcastReceiver reloadGuideCookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive before an adapter exists.
            if (guideCookRecyclerViewAdapter == null) return;
            guideCookRecyclerViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Notified when a row of the guided cook list is clicked.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Gets the adapter, the clicked holder, its bound position and the probe, so the handler
         * can change the probe's choices and rebind rows.
         */
        void onListFragmentInteraction(GuideCookRecyclerViewAdapter adapter, GuideCookRecyclerViewAdapter.ViewHolder holder, int position, DiscoveredBluetoothDevice probe);
    }
}
