/*
 * Feeds an expandable list from a two-level map: each outer key is a group header, each inner key
 * is a child row title, and the inner value names a boolean in the "UserInfo" SharedPreferences
 * that the row's checkbox shows and writes. Positions are turned into keys by copying the current
 * key sets into lists on every call, so positions only line up while the maps keep the same
 * iteration order between calls. A row's checked state lives only in preferences, so any recycled
 * view can show any row.
 */
package com.brabetia.maverick;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class NotificationSettingListAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * Group title to (row title to preference key), held by reference, so each call reads whatever
     * the map holds at that moment.
     */
    Map<String,Map<String,String>> index;

    NotificationSettingListAdapter(Context co, Map<String,Map<String,String>> i){
        context = co;
        index = i;
    }

    @Override
    public int getGroupCount() {
        return index.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For a map iterating as {"Alarms": {...}, "Timers": {...}}, groupPosition 1 copies the
        // keys to ["Alarms", "Timers"], picks "Timers" and returns the size of its inner map.
        String group = (String) (new ArrayList(index.keySet())).get(groupPosition);
        return index.get(group).keySet().size();

    }

    @Override
    public Object getGroup(int groupPosition) {
        return index.keySet();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String group = (String) (new ArrayList(index.keySet())).get(groupPosition);
        return (new ArrayList(index.get(group).keySet())).get(childPosition);

    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they repeat across groups, which matches
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String title = (String) (new ArrayList(index.keySet())).get(groupPosition);
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.itm_text_blk, null);
        }
        TextView textView = convertView.findViewById(R.id.itmTextText);
        textView.setText(title);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String group = (String) (new ArrayList(index.keySet())).get(groupPosition);
        String key = (String) (new ArrayList(index.get(group).keySet())).get(childPosition);
        // key is the visible row title and item is the preference name stored under it; item is
        // final because the checkbox listener below captures it.
        final String item = index.get(group).get(key);

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.itm_dialog_notification_setting2, null);
        }

        // Get the title
        TextView textView = convertView.findViewById(R.id.notificationSettingItemTitle);
        textView.setText(key);

        // Get the check (see if this notification setting has been checked)
        CheckBox checkBox = convertView.findViewById(R.id.notificationSettingItemCheckBox);
        SharedPreferences preferences = this.context.getSharedPreferences("UserInfo",Context.MODE_PRIVATE);

        // convertView may be recycled, so the old listener is removed before the checked state is set
        checkBox.setOnCheckedChangeListener(null); // temporary remove the checkbox listener
        // A preference never saved reads as true, so a row shows checked until it is first
        // unchecked. Without the null listener just before, this call would fire the listener left
        // from the row this view last showed and save this row's state under that row's key.
        checkBox.setChecked(preferences.getBoolean(item,true)); // set checked
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // set the listener back
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(context != null) {
                    preferences.edit().putBoolean(item, isChecked).apply(); // save a boolean value (TRUE or FALSE) in the shared preference
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
