/*
 * Spinner adapter over any list of NameValuePair, in which each row shows only the pair's name in
 * the stock dropdown-item layout. The list field is protected so that subclasses such as
 * TitlesSpinnerAdapter can swap it.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

/**
 * Shows each pair's name. getItem returns the NameValuePair itself, in list order, so callers read
 * the selected value by spinner position.
 */
public class NameValueSpinnerAdapter extends BaseAdapter {
    protected ArrayList<? extends NameValuePair> data;
    private Activity activity;

    public NameValueSpinnerAdapter(Activity activity, ArrayList<? extends NameValuePair> data) {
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
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        ((TextView) view).setText(data.get(position).getName());
        return view;
    }
}
