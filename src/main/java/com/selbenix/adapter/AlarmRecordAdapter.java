/*
 * Keeps its own copy of the alarm records and shows each one in a two-line list row from the
 * platform: the message on top, the model and time line below. setRecords replaces the whole copy
 * and redraws the list. Later changes to the caller's list do not show until setRecords is called
 * again.
 */
package com.selbenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenix.entity.AlarmRecordEntity;

import java.util.ArrayList;
import java.util.List;

/** Alarm messages in the order given, each as its text over its model and time line. */
public class AlarmRecordAdapter extends BaseAdapter {

    private final Context context;
    private final List<AlarmRecordEntity> records = new ArrayList<>();

    public AlarmRecordAdapter(Context context) {
        this.context = context;
    }

    public void setRecords(List<AlarmRecordEntity> records) {
        // Clears the adapter's own copy, then copies in the given entries, keeping their order.
        this.records.clear();
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public AlarmRecordEntity getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when setRecords brings a different list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; a recycled row gets both of its
        // lines set again below.
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getAlarmWholeMsg());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(getItem(position).getAlarmWholeModule());
        return convertView;
    }
}
