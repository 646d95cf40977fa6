/*
 * Lists the user's saved stories, loading them from the database on a background thread while the
 * empty list is already on screen. onAttach stores the host activity, which must implement
 * GeneralListener. onCreateView takes the SQL helper from that listener unless setData supplied
 * one, builds the adapter, then starts LoadSavedStories, which reports back through runOnUiThread.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SavedStoriesFragment extends Fragment {
	private Activity activity;
	private GeneralListener generalListener;
	private FanFicSQLHelper fanFicSQLHelper;
	private SavedStoriesListAdapter adapter;
	private ProgressBar loadingSpinner;
	private TextView noSavedStories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A helper passed in through setData takes precedence over the listener's.
		if (fanFicSQLHelper==null) {
			fanFicSQLHelper=generalListener.getSQLHelper();
		}
		generalListener.updateActionBarTitle(activity.getString(R.string.label_my_saved_stories));
		View returnView=inflater.inflate(R.layout.fragment_saved_stories, container, false);
		loadingSpinner=(ProgressBar)returnView.findViewById(R.id.progressbar_saved_stories);
		noSavedStories=(TextView)returnView.findViewById(R.id.textview_saved_stories_nosavedstories);
		ListView storiesList=(ListView)returnView.findViewById(R.id.listview_saved_stories);
		
		//Create blank arraylist and put in an adapter so the list can be
		//displayed as it is being filled
		ArrayList<SavedStoryListItemModel> data=new ArrayList<SavedStoryListItemModel>();
		adapter=new SavedStoriesListAdapter(activity, data);
		storiesList.setAdapter(adapter);
		
		// A new load runs every time the view is created, so returning to this screen re-reads the
		// saved stories.
		new Thread(new LoadSavedStories()).start();
		return returnView;
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity=activity;
		generalListener=(GeneralListener)activity;
		super.onAttach(activity);
	}
	
	public void setData(FanFicSQLHelper fanFicSQLHelper) {
		this.fanFicSQLHelper=fanFicSQLHelper;
	}
	
	private class LoadSavedStories implements Runnable{
		public void run() {
			// View changes are posted to the UI thread because this runs on the worker thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					loadingSpinner.setVisibility(View.VISIBLE);
				}
			});
			
			final ArrayList<SavedStoryListItemModel> newData=fanFicSQLHelper.getSavedStories();
			
			// A null result is taken to mean there are no saved stories, so the message replaces
			// the spinner and the adapter keeps its empty list.
			if (newData==null) {
				//No saved stories
				activity.runOnUiThread(new Runnable() {
					public void run() {
						noSavedStories.setVisibility(View.VISIBLE);
						loadingSpinner.setVisibility(View.GONE);
					}
				});
			} else {
				// The adapter is pointed at the new list and redrawn on the UI thread, where the
				// list reads it.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						adapter.updateData(newData);
						adapter.notifyDataSetChanged();
						loadingSpinner.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
