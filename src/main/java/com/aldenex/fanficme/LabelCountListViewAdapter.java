/*
 * Binds each LabelCountListItemModel to a stock two-line row, with the label on the first line and
 * the count on the second. Both lines are rewritten on every call because rows are recycled across
 * positions, and row ids are simply positions.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Label and count per row. Clicks go through the ListView's item click listener, by position.
 */
public class LabelCountListViewAdapter extends BaseAdapter {
    private ArrayList<LabelCountListItemModel> data;
    private Activity activity;

    public LabelCountListViewAdapter(Activity activity, ArrayList<LabelCountListItemModel> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated only when convertView is null. The null parent means the row takes the
            // layout's own sizing instead of the ListView's layout params.
            view = inflater.inflate(android.R.layout.simple_list_item_2, null);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(data.get(position).getLabel());
        ((TextView) view.findViewById(android.R.id.text2)).setText(data.get(position).getCount());
        return view;
    }

    /**
     * Only swaps the list reference. The caller must call notifyDataSetChanged on the UI thread.
     */
    public void updateData(ArrayList<LabelCountListItemModel> newData) {
        data = newData;
    }
}
