/*
 * Narrows NameValueSpinnerAdapter to lists of TitlesSpinnerModel. Rows show each model's label,
 * and getItem returns the model whose getValue is the filter value to send.
 */
package com.aldenex.fanficme;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Shows each filter's label. It starts empty; the spinner selects position 0 once updateData
 * fills it, which starts the first titles download.
 */
public class TitlesSpinnerAdapter extends NameValueSpinnerAdapter {

    public TitlesSpinnerAdapter(Activity activity, ArrayList<TitlesSpinnerModel> data) {
        super(activity, data);
    }

    /**
     * Only swaps the list reference. The caller must call notifyDataSetChanged on the UI thread.
     */
    public void updateData(ArrayList<TitlesSpinnerModel> newData) {
        data = newData;
    }
}
