/*
 * Presents a nested ordered map as an expandable list: group positions follow the outer map's key
 * order and child positions the inner map's key order. Each lookup copies a key set into an
 * ArrayList to index it by position, so every call costs time linear in the map size. Group and
 * child rows use different layouts but both write their title into a TextView with the same id.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TutorialListAdapter extends BaseExpandableListAdapter {
    Context context;
    /**
     * Held by reference as passed in; the index fragment builds a new map and a new adapter on
     * each rebuild.
     */
    Map<String, Map<String, Integer>> index;

    TutorialListAdapter(Context c, Map<String, Map<String, Integer>> index) {
        context = c;
        this.index = index;
    }

    @Override
    public int getGroupCount() {
        return index.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Set<String> set = index.keySet();
        List<String> groupNames = new ArrayList<>(set);
        String groupName = groupNames.get(groupPosition);
        // Example: position 5 in the index built by TutorialIndexFragment is the smart_repeater
        // group with ten entries, so 10 is returned when all its titles differ.
        Set<String> set2 = index.get(groupName).keySet();
        return set2.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return new ArrayList<>(index.keySet()).get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Set<String> set = index.keySet();
        List<String> groupNames = new ArrayList<>(set);
        String groupName = groupNames.get(groupPosition);
        Set<String> set2 = index.get(groupName).keySet();
        List<String> childNames = new ArrayList<>(set2);
        return childNames.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; child ids repeat across groups, consistent with hasStableIds
        // returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Set<String> set = index.keySet();
        List<String> groupNames = new ArrayList<>(set);
        String groupName = groupNames.get(groupPosition);
        View v = convertView;
        // A recycled view is reused as is and only its text is reset; a new one is inflated
        // without a parent.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.itm_text, null);
        }

        TextView groupItemName = v.findViewById(R.id.itmTextText);
        groupItemName.setText(groupName);

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Set<String> set = index.keySet();
        List<String> groupNames = new ArrayList<>(set);
        String groupName = groupNames.get(groupPosition);
        Set<String> set2 = index.get(groupName).keySet();
        List<String> childNames = new ArrayList<>(set2);
        String childName = childNames.get(childPosition);
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Children use a separate layout from groups, but the code expects both to contain
            // itmTextText.
            v = inflater.inflate(R.layout.itm_text_child, null);
        }

        TextView itemName = v.findViewById(R.id.itmTextText);
        itemName.setText(childName);

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
