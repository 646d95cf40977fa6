/*
 * Lists reviews, with each row showing the username, the time and the review text. The backing
 * list grows only through add, which appends on the UI thread and refreshes the list, and rows
 * read it by position.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StoryReviewsListAdapter extends BaseAdapter {

    /**
     * Held by reference from the constructor; only add appends to it.
     */
    private ArrayList<StoryReviewModel> data;
    private Activity activity;

    public StoryReviewsListAdapter(ArrayList<StoryReviewModel> data, Activity activity) {
        this.data = data;
        this.activity = activity;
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
        // Ids are positions; add only appends at the end, so an existing row keeps its position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused and a fresh one is inflated with no parent; the three fields
        // are filled either way.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.story_review_listitem, null);
        }
        TextView textViewUsername = (TextView) view
                .findViewById(R.id.textview_story_review_listitem_username);
        TextView textViewTimeChapter = (TextView) view
                .findViewById(R.id.textview_story_review_listitem_timechapter);
        TextView textViewReview = (TextView) view
                .findViewById(R.id.textview_story_review_listitem_review);
        textViewUsername.setText(data.get(position).getUsername());
        textViewTimeChapter.setText(data.get(position).getTime());
        textViewReview.setText(data.get(position).getReview());
        return view;
    }

    /**
     * Callable from any thread: the list is appended to and redrawn on the UI thread, where the
     * list view reads it.
     */
    public void add(final ArrayList<StoryReviewModel> newData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.addAll(newData);
                notifyDataSetChanged();
            }
        });
    }
}
