/*
 * Shows a list of authors fetched from one page and lets the user open one. onCreateView builds
 * the list once with an empty model list and adapter, starts DownloadAuthors, and on later view
 * creations just reattaches the kept adapter. The worker fetches the page at url, parses it with
 * FanFicParser.getAuthorsFromSearch into the authors field, and hands that list to the adapter on
 * the UI thread. Taps go to the hosting activity, which onAttach requires to implement
 * AuthorFavouritedAuthorsListFragmentListener. setData must run before the view is created because
 * the worker reads url.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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

public class AuthorFavouritedAuthorsListFragment extends Fragment
{
	private String url;
	private AuthorFavouritedAuthorsListFragmentListener mListener;
	private Activity activity;
	private Thread downloadFavouritedAuthorsThread;
	private ArrayList<LabelCountListItemModel> authors;
	private LabelCountListViewAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	
	public AuthorFavouritedAuthorsListFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View returnView = inflater.inflate(R.layout.fragment_author_favourited_authors_list, container, false);
		listView = (ListView) returnView.findViewById(R.id.listview_author_favourited_authors);
		progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_author_favourited_authors);
		
		// authors stays null until the first view is built, so it marks whether the download has
		// already been started.
		if (authors == null)
		{
			authors = new ArrayList<LabelCountListItemModel>();
			adapter = new LabelCountListViewAdapter(activity, authors);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id)
				{
					// Reads the authors field when tapped, which by then is the parsed list the
					// adapter was given, so the position indexes the same row shown.
					mListener.showAuthor(authors.get(position).getUri());
				}});
			downloadFavouritedAuthorsThread = new Thread(new DownloadAuthors());
			downloadFavouritedAuthorsThread.start();
		}
		else
		{
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id)
				{
					mListener.showAuthor(authors.get(position).getUri());
				}});
		}
		return returnView;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		this.activity = activity;
		// The cast throws ClassCastException if the activity does not implement the listener, so
		// attaching to any other activity fails.
		mListener = (AuthorFavouritedAuthorsListFragmentListener)activity;
		super.onAttach(activity);
	}
	@Override
	public void onDestroy()
	{
		if (downloadFavouritedAuthorsThread != null)
			downloadFavouritedAuthorsThread.interrupt();
		super.onDestroy();
	}
	
	public void setData(String url)
	{
		this.url = url;
	}
	
	private class DownloadAuthors implements Runnable
	{
		@Override
		public void run()
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					progressBar.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}});
			
			HttpClient httpClient = new DefaultHttpClient();
			try
			{
				HttpResponse data = httpClient.execute(new HttpGet(new URI(url)));
				
				// Parsing is skipped if onDestroy interrupted the thread while the request was in
				// flight.
				if (!Thread.currentThread().isInterrupted())
				{
					BufferedReader read = new BufferedReader( new InputStreamReader(data.getEntity().getContent()));
					String temp;
					String response = "";
					while ( (temp = read.readLine() ) != null)
						response += temp;
					authors = FanFicParser.getAuthorsFromSearch(response);
				}
				
				if ( !Thread.currentThread().isInterrupted())
				{
					// The adapter gets its new data on the UI thread, where the list reads it.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							adapter.updateData(authors);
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
			
			// Runs after success or failure, so the list reappears even when it is empty because
			// the request failed.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}});
		}
	}

	/**
	 * Implemented by the host activity to open an author from a tapped row's URI.
	 */
	public interface AuthorFavouritedAuthorsListFragmentListener
	{
		public void showAuthor(URI authorURI);
	}
}
