/*
 * Binds saved stories to list rows that show each story's label and fandom. When a row is tapped,
 * it hands that row's label, story ID and author ID to the host activity, which must implement
 * SavedStoriesListAdapterListener. The list it reads can be swapped with updateData.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SavedStoriesListAdapter extends BaseAdapter {
	private ArrayList<SavedStoryListItemModel> data;
	private Activity activity;
	private SavedStoriesListAdapterListener mListener;

	public SavedStoriesListAdapter(Activity activity,
			ArrayList<SavedStoryListItemModel> data) {
		this.activity=activity;
		mListener=(SavedStoriesListAdapterListener)activity;
		this.data=data;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view=convertView;
		// Rows are recycled: a new row is inflated only when there is no old one to reuse.
		if (view==null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(R.layout.saved_stories_listitem, null);
		}
		
		TextView labelText=(TextView)view.findViewById(R.id.textview_saved_stories_label);
		TextView fandomText=(TextView)view.findViewById(R.id.textview_saved_stories_fandom);
		
		labelText.setText(data.get(position).getLabel());
		fandomText.setText(data.get(position).getFandom());

		// The listener is set again on every bind so that a recycled row opens its current story
		// rather than the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.showStory(data.get(position).getLabel(),data.get(position).getStoryID(),data.get(position).getAuthorID());
			}
		});
		
		return view;
	}
	
	/**
	 * This only swaps the list reference; the caller must call notifyDataSetChanged on the UI
	 * thread to redraw.
	 */
	public void updateData(ArrayList<SavedStoryListItemModel> newData) {
		data=newData;
	}
	
	public interface SavedStoriesListAdapterListener {
		void showStory(String storyTitle,String storyID,String authorID);
	}
}
