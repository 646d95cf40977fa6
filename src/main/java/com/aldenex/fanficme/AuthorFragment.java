/*
 * Hosts an author's page: a four-tab ViewPager fed by AuthorPagerAdapter, with the author's name
 * fetched separately for the action bar title. setData must run first: it keeps the profile URI
 * and resources and pulls the numeric author ID out of the URI for the adapter. Each view creation
 * clears the title and starts a thread that downloads the profile page and posts the parsed name
 * to GeneralListener. When the network is ready, it also attaches the kept adapter.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthorFragment extends Fragment
{
	private String authorID;
	private URI authorURI;
	private String author;
	private Resources resources;
	private AuthorPagerAdapter adapter;
	private Thread getAuthorNameThread;
	private Activity activity;
	private GeneralListener generalListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Blanks the previous title until the name download finishes.
		generalListener.updateActionBarTitle("");
		
		getAuthorNameThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				try
				{
					HttpResponse response = client.execute(new HttpGet(authorURI));
					
					if (!Thread.currentThread().isInterrupted())
					{
						BufferedReader read = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						String temp;
						String responsePage = "";
						while ( (temp = read.readLine()) != null)
							responsePage += temp;
						
						author = FanFicParser.getAuthorFromAuthorPage(responsePage);
					}
					
					if ( !Thread.currentThread().isInterrupted() )
					{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								generalListener.updateActionBarTitle(author);
							}
						});
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				} finally
				{
					client.getConnectionManager().shutdown();
				}
			}});
		getAuthorNameThread.start();
		
		View returnView = inflater.inflate(R.layout.fragment_author, container, false);
		
		ViewPager viewPager = (ViewPager) returnView.findViewById(R.id.viewpager_fragment_author);
		PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) returnView.findViewById(R.id.pagertitlestrip_fragment_author);
		TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_author_list_nointernet);
		
		// With no network the pager is hidden and no adapter is created, though the name thread
		// has already been started.
		if (!FanFicAccountUtils.isNetworkReady(getActivity()))
		{
			noInternet.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		}
		else
		{
			// App theme
			switch (getActivity().getPreferences(Context.MODE_PRIVATE).getInt(getString(R.string.setting_theme), 0) )
			{
				case 1:
					pagerTitleStrip.setBackgroundColor(0xFF4E4E4E);
					break;
			}
			
			noInternet.setVisibility(View.GONE);
			
			// The adapter, and with it the four page fragments and their downloaded data, is
			// created once per fragment and reused when the view is rebuilt.
			if (adapter == null)
			{
				Log.i("AuthorFragment:onCreateView", "Setting up adapter");
				
				adapter = new AuthorPagerAdapter(getChildFragmentManager());
				adapter.setData(authorID, resources);
			}
			Log.i("AuthorFragment:onCreateView", "Setting adapter for viewPager");
			// With four pages, a limit of 3 keeps every page alive from any position, so swiping
			// never destroys and rebuilds a page's view.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(adapter);
			
		}
		return returnView;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		// The cast throws ClassCastException unless the activity implements GeneralListener.
		generalListener = (GeneralListener) activity;
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy()
	{
		if (getAuthorNameThread != null)
			getAuthorNameThread.interrupt();
		super.onDestroy();
	}
	
	public void setData(URI authorURI, Resources resources)
	{
		this.authorURI = authorURI;
		this.resources = resources;
		
		Matcher m = Pattern.compile("(https://m.fanfiction.net/u/)(\\d*)(/*)").matcher(authorURI.toString());
		if (m.find())
			this.authorID = m.group(2);
		else
			this.authorID = null;
		
		Log.d("AuthorFragment:setData", "Found authorID:" + authorID);
		Log.d("AuthorFragment:setData", "authorURI.toString:" + authorURI.toString());
	}
}
