/*
 * Builds a two-level tutorial index from string resources, mapping group titles to item titles to
 * page numbers, and shows it in an ExpandableListView through TutorialListAdapter. Tapping an item
 * turns the group and child positions back into titles, looks up the page and passes it to the
 * listener. The whole index is rebuilt when the language-changed local broadcast arrives, so
 * titles come from the current resources. A button opens a web address taken from string resources
 * with a view intent.
 */
package com.brabetia.maverick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabetia.maverick.ultils.IntentActions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TutorialIndexFragment extends Fragment {

    interface TutorialIndexListener {
        void showPage(int page);
    }

    /**
     * Set by the one-argument constructor, or assigned by the wrapper to a restored instance; it
     * must be set before an item is tapped, since onChildClick calls it directly.
     */
    TutorialIndexListener tutorialIndexListener;

    ExpandableListView expandableListView;

    ArrayList<String> keys = new ArrayList<>();
    /**
     * Group title to an ordered map of item title to page; LinkedHashMap keeps insertion order,
     * which the adapter and the click handler rely on to turn positions into keys.
     */
    Map<String, Map<String, Integer>> index = new LinkedHashMap<>();
    /**
     * Initial empty maps; setExpandableListView replaces each one with a new filled map on every
     * call.
     */
    Map<String, Integer> chapter1 = new LinkedHashMap<>();
    Map<String, Integer> chapter2 = new LinkedHashMap<>();
    Map<String, Integer> chapter3 = new LinkedHashMap<>();
    Map<String, Integer> chapter4 = new LinkedHashMap<>();
    Map<String, Integer> chapter5 = new LinkedHashMap<>();
    Map<String, Integer> chapter6 = new LinkedHashMap<>();
    Map<String, Integer> chapter7 = new LinkedHashMap<>();
    Map<String, Integer> chapter8 = new LinkedHashMap<>();

    Context context;

    /**
     * Needed by the fragment manager to recreate the fragment; the wrapper then sets the listener
     * again.
     */
    public TutorialIndexFragment() {
    }

    public TutorialIndexFragment(TutorialIndexListener t) {
        this.tutorialIndexListener = t;
    }

    BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in onCreate, before onCreateView assigns the list view,
            // so a broadcast in between skips the rebuild.
            if (expandableListView != null) {
                setExpandableListView();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter iF = new IntentFilter(IntentActions.LANGUAGE_CHANGED_INTENT);
        // context comes from onAttach, which runs before onCreate.
        LocalBroadcastManager.getInstance(context).registerReceiver(languageReceiver, iF);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(languageReceiver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Fresh maps are built on each call rather than cleared, so the new adapter gets the new map.
     * Keys are the resolved strings: if two titles in one map resolve to the same text, put
     * overwrites, leaving one entry with the later page. Several items share a page, such as
     * custom_target and custom_cook both at 12.
     */
    private void setExpandableListView() {
        chapter1 = new LinkedHashMap<>();
        chapter1.put(getString(R.string.introduction), 1);
        chapter1.put(getString(R.string.before_use), 1);
        chapter1.put(getString(R.string.product_description), 2);
        chapter1.put(getString(R.string.specification), 3);
        chapter1.put(getString(R.string.important_notes), 4);
        chapter1.put(getString(R.string.getting_started), 6);

        chapter2 = new LinkedHashMap<>();
        chapter2.put(getString(R.string.cook_with_guide_cook), 7);
        chapter2.put(getString(R.string.cook_with_previous_cook), 11);
        chapter2.put(getString(R.string.custom_target), 12);
        chapter2.put(getString(R.string.custom_cook), 12);
        chapter2.put(getString(R.string.set_alert), 13);
        chapter2.put(getString(R.string.when_low_bat), 14);
        chapter2.put(getString(R.string.when_overheat), 15);
        chapter2.put(getString(R.string.multi_probe_cooking), 16);

        chapter3 = new LinkedHashMap<>();
        chapter3.put(getString(R.string.cook_records), 17);

        chapter4 = new LinkedHashMap<>();
        chapter4.put(getString(R.string.share_cooking_fun), 17);

        chapter5 = new LinkedHashMap<>();
        chapter5.put(getString(R.string.extand_range), 18);

        chapter6 = new LinkedHashMap<>();
        chapter6.put(getString(R.string.using_smart_repeater), 19);
        chapter6.put(getString(R.string.sr200_specification), 20);
        chapter6.put(getString(R.string.sr200_note), 20);
        chapter6.put(getString(R.string.sr200_charge_probe), 21);
        chapter6.put(getString(R.string.extend_with_sr200), 22);
        chapter6.put(getString(R.string.repeater_battery_display), 23);
        chapter6.put(getString(R.string.when_multiple_repeater), 23);
        chapter6.put(getString(R.string.repeater_not_repeat_tutor), 24);
        chapter6.put(getString(R.string.repeater_timout_tutor), 24);
        chapter6.put(getString(R.string.repeater_lowbat_tutor), 25);

        chapter7 = new LinkedHashMap<>();
        chapter7.put(getString(R.string.change_setting), 26);
        chapter7.put(getString(R.string.changing_notice_ringtone), 27);

        chapter8 = new LinkedHashMap<>();
        chapter8.put(getString(R.string.support), 28);
        chapter8.put(getString(R.string.maverick_warranty), 28);
        chapter8.put(getString(R.string.regulation), 29);
        chapter8.put(getString(R.string.fcc_regulation), 30);


        // Insertion order here is the display order of the groups; the chapter3 item key and its
        // group key both come from cook_records but live in different maps, so they do not
        // collide.
        index = new LinkedHashMap<>();
        index.put(getString(R.string.before_cook), chapter1);
        index.put(getString(R.string.setup_cook), chapter2);
        index.put(getString(R.string.cook_records), chapter3);
        index.put(getString(R.string.share_cooking), chapter4);
        index.put(getString(R.string.extend_ecpin_range), chapter5);
        index.put(getString(R.string.smart_repeater), chapter6);
        index.put(getString(R.string.app_setting), chapter7);
        index.put(getString(R.string.other), chapter8);

        // Each rebuild sets a new adapter, which holds a reference to the newly built map.
        TutorialListAdapter tutorialListAdapter = new TutorialListAdapter(context, index);
        expandableListView.setAdapter(tutorialListAdapter);

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Reads the index field at click time, so after a rebuild the newest map is used.
                // Example: groupPosition 1 is the setup_cook group, childPosition 2 is its third
                // key custom_target, giving page 12 when the titles are distinct.
                Set<String> set = index.keySet();
                List<String> groupNames = new ArrayList<>(set);
                String groupName = groupNames.get(groupPosition);
                Set<String> set2 = index.get(groupName).keySet();
                List<String> childNames = new ArrayList<>(set2);
                Log.i("Child", String.valueOf(childPosition));
                String itemName = childNames.get(childPosition);
                int page = index.get(groupName).get(itemName);
                Log.i("Page", String.valueOf(page));
                tutorialIndexListener.showPage(page);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_index, container, false);
        expandableListView = v.findViewById(R.id.tutorialList);
        // Needs expandableListView assigned first; the same method runs again on each language
        // change.
        setExpandableListView();

        Button faqButton = v.findViewById(R.id.fAQButton);
        faqButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_web)));
                startActivity(browserIntent);
            }
        });
        return v;
    }

    public void onResume() {
        super.onResume();
    }
}
