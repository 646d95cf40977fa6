/*
 * Lists the stories fetched from one page in an expandable list, downloading them once and keeping
 * them for later view rebuilds. onCreateView creates the stories list and adapter on first use and
 * starts DownloadAuthorFavouritedStories; afterwards it only reattaches the adapter. The worker
 * fetches url, parses the page with FanFicParser.getStoriesFromSearch, appends the result to
 * stories on the UI thread, then notifies the adapter. Each UI post is guarded by the interrupt
 * flag that onDestroy sets.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthorFavouritedStoriesListFragment extends Fragment
{
	private Activity activity;
	private String url;
	private Thread downloadAuthorFavouritedStoriesThread;
	private ArrayList<StoriesListItemModel> stories;
	private StoriesListAdapter adapter;
	private ExpandableListView listView;
	private ProgressBar progressBar;
	
	public AuthorFavouritedStoriesListFragment()
	{
		Log.i("AFSLF:constructor","New fragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View returnView = inflater.inflate(R.layout.fragment_author_submitted_favourited, container, false);
		
		listView = (ExpandableListView) returnView.findViewById(R.id.listview_author_submitted);
		progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_author_submitted_favourited);
		
		// Null stories means no download has been started yet; a view rebuilt after that reuses
		// the already filled list.
		if (stories == null)
		{
			Log.i("AFSLF:onCreateView", "Setting up stories");
			stories = new ArrayList<StoriesListItemModel>();
			adapter = new StoriesListAdapter(activity, stories);
			listView.setAdapter(adapter);
			
			downloadAuthorFavouritedStoriesThread = new Thread(new DownloadAuthorFavouritedStories());
			downloadAuthorFavouritedStoriesThread.start();
		}
		else
		{
			Log.i("AFSLF:onCreateView", "Creating new.");
			listView.setAdapter(adapter);
		}
		return returnView;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		this.activity = activity;
		super.onAttach(activity);
	}
	@Override
	public void onDestroy()
	{
		if (downloadAuthorFavouritedStoriesThread != null)
			downloadAuthorFavouritedStoriesThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Must be called before onCreateView starts the download, which reads url.
	 */
	public void setData(String url)
	{
		this.url = url;
	}
	
	private class DownloadAuthorFavouritedStories implements Runnable
	{
		@Override
		public void run()
		{
			// Checking here lets a thread interrupted before it began skip showing the spinner;
			// the request still runs.
			if (!Thread.currentThread().isInterrupted())
			{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						progressBar.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}});
			}
			
			HttpClient httpClient = new DefaultHttpClient();
			try
			{
				HttpResponse data = httpClient.execute(new HttpGet(new URI(url)));
				
				if (!Thread.currentThread().isInterrupted())
				{
					// Lines are joined without separators, as readLine drops their terminators.
					BufferedReader read = new BufferedReader( new InputStreamReader(data.getEntity().getContent()));
					String temp;
					String response = "";
					while ( (temp = read.readLine() ) != null)
						response += temp;
					// Adds, on the UI thread, into the same list the adapter was built with, so
					// notifying the adapter is enough to show the new rows.
					final ArrayList<StoriesListItemModel> newStories = FanFicParser.getStoriesFromSearch(response);
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							stories.addAll(newStories);
						}});
				}
				
				// Both posts come from the same worker thread and runOnUiThread queues them in
				// order, so addAll has run before notifyDataSetChanged.
				if ( !Thread.currentThread().isInterrupted())
				{
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							adapter.notifyDataSetChanged();
						}});
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			} finally
			{
				httpClient.getConnectionManager().shutdown();
			}
			// When interrupted, the spinner is left as it is and the list stays hidden, since the
			// interrupt comes only from onDestroy.
			if (!Thread.currentThread().isInterrupted())
			{
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						progressBar.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}});
			}
		}
	}
}
