/*
 * Shows each author's name and story count in a row. A click builds an https profile URI on the
 * mobile site from the author id and passes it to the hosting activity through the listener
 * interface. updateData only swaps the list, so the caller must then call notifyDataSetChanged.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class FavouriteFollowedAuthorsListAdapter extends BaseAdapter {
	private ArrayList<FavouriteFollowedAuthorModel> data;
	private Activity activity;
	private FavouriteFollowedAuthorsListAdapterListener mListener;
	
	public interface FavouriteFollowedAuthorsListAdapterListener {
		public void showAuthor(URI url);
	}
	
	public FavouriteFollowedAuthorsListAdapter (ArrayList<FavouriteFollowedAuthorModel> data, Activity activity) {
		this.data = data;
		this.activity = activity;
		// The host activity must implement the listener interface, or this cast throws
		// ClassCastException.
		mListener = (FavouriteFollowedAuthorsListAdapterListener) activity;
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
		// A recycled row is reused, so only its text and click handler are set below.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate (R.layout.favourite_followed_author_listitem, null);
		}
		
		TextView textViewAuthor = (TextView) view.findViewById (R.id.textview_favourite_followed_author_author);
		TextView textViewStoryCount = (TextView) view.findViewById (R.id.textview_favourite_followed_author_storycount);

		textViewAuthor.setText(data.get(position).getAuthor());
		textViewStoryCount.setText(data.get(position).getStoryCount());
		
		// The handler is set on every bind because a recycled row may now stand for a different
		// position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				URI url;
				try {
					// The multi-part URI constructor quotes illegal characters; author id 42 gives
					// the path /u/42.
					url = new URI("https", "m.fanfiction.net", "/u/" + data.get(position).getAuthorID(), null);
					mListener.showAuthor(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
		
		return view;
	}
	
	public void updateData (ArrayList<FavouriteFollowedAuthorModel> newData) {
		// Keeps a reference to the given list; getCount and getView read it from then on.
		this.data = newData;
	}
}
