/*
 * Lists stories as two-line rows, with the title on top and the author below. A tapped row's
 * title, story id and author id go to the hosting Activity through the listener interface. The
 * click handler reads data only when the click happens, so it reports whatever entry sits at that
 * position in the current list.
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
 * Title and author per row. The Activity must implement FavouriteFollowedStoriesListAdapterListener;
 * a row click opens the story.
 */
public class FavouriteFollowedStoriesListAdapter extends BaseAdapter {
	private ArrayList<FavouriteFollowedStoryModel> data;
	private Activity activity;
	/**
	 * Set in the constructor by casting the Activity. It throws ClassCastException if the Activity
	 * does not implement the interface.
	 */
	private FavouriteFollowedStoriesListAdapterListener mListener;

	public interface FavouriteFollowedStoriesListAdapterListener {
		public void showStory(String title, String storyID, String authorID);
	}

	public FavouriteFollowedStoriesListAdapter (Activity activity, ArrayList<FavouriteFollowedStoryModel> data) {
		this.activity = activity;
		this.data = data;
		mListener = (FavouriteFollowedStoriesListAdapterListener) activity;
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
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate (android.R.layout.simple_list_item_2, null);
		}

		((TextView) view.findViewById (android.R.id.text1)).setText(data.get(position).getTitle());
		((TextView) view.findViewById (android.R.id.text2)).setText(data.get(position).getAuthor());

		// Rebound on every call because recycled rows are reused for other positions.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavouriteFollowedStoryModel story = data.get(position);
				// The model is looked up at click time, not when the row was bound. After
				// updateData, the row therefore reports the new list's entry at this position.
				mListener.showStory(story.getTitle(), story.getStoryID(), story.getAuthorID());
			}
		});

		return view;
	}

	public void updateData (ArrayList<FavouriteFollowedStoryModel> newData) {
		// Nothing is notified here. The caller must call notifyDataSetChanged on the UI thread.
		this.data = newData;
	}
}
