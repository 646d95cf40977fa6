/*
 * Shows the drawer rows, one DrawerListItemModel per position, in the stock icon-and-text layout.
 * A row's position serves as both its index into data and its id. A click is resolved by the
 * ListView from that position, so the order of data must match the order the click handler
 * expects.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Icon and label per drawer row. Rows set no click listener: the ListView's item click listener
 * gets the position.
 */
public class DrawerListAdapter extends BaseAdapter {
    private ArrayList<DrawerListItemModel> data;
    private Activity activity;

    public DrawerListAdapter(Activity activity, ArrayList<DrawerListItemModel> data) {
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
            // A new row is inflated only when no recycled row is passed. A recycled row keeps its
            // views, and both its icon and label are overwritten below, so nothing shown by the
            // row's earlier position remains.
            view = inflater.inflate(android.R.layout.activity_list_item, null);
        }
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(data.get(position).getIcon());
        ((TextView) view.findViewById(android.R.id.text1)).setText(data.get(position).getLabel());
        return view;
    }
}
