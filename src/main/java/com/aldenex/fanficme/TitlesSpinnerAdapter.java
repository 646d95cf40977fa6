package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each filter's label. It starts empty; the spinner selects position 0 once updateData
 * fills it, which starts the first titles download.
 */
public class TitlesSpinnerAdapter extends BaseAdapter {
    private ArrayList<TitlesSpinnerModel> data;
    private Activity activity;

    public TitlesSpinnerAdapter(Activity activity, ArrayList<TitlesSpinnerModel> data) {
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
        ((TextView) view).setText(data.get(position).getLabel());
        return view;
    }

    /**
     * Only swaps the list reference. The caller must call notifyDataSetChanged on the UI thread.
     */
    public void updateData(ArrayList<TitlesSpinnerModel> newData) {
        data = newData;
    }
}
