/*
 * Shows an author's biography in a WebView, fetching it once on a background thread and reusing
 * the cached HTML whenever the view is rebuilt. The url must be set through setData before the
 * view is created, and the activity is captured in onAttach because the worker posts every UI
 * change through it. DownloadBio shows the progress bar, fetches the page, parses it into bioHtml,
 * loads it into the WebView and then hides the bar. onDestroy interrupts the worker so that
 * parsing and loading are skipped if the fragment goes away mid-download.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthorBioFragment extends Fragment
{
	private Activity activity;
	private String url;
	private Thread downloadBioThread;
	private String bioHtml;
	private WebView bio;
	private ProgressBar progressBar;
	
	public AuthorBioFragment()
	{
		Log.i("AuthorBioFragment:constructor", "New fragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View returnView = inflater.inflate(R.layout.fragment_author_bio, container, false);
		
		Log.i("AuthorBioFragment:onCreateView", "Setting up bio");
		bio = (WebView) returnView.findViewById(R.id.webview_author_bio_bio);
		progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_author_bio);
		
		// Only the first view creation downloads; later ones, after the view was destroyed but the
		// fragment kept, reuse bioHtml without a network call.
		if (bioHtml == null)
		{
			downloadBioThread = new Thread(new DownloadBio());
			downloadBioThread.start();
		}
		else
			bio.loadData(bioHtml,"text/html","UTF-8");
		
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
		// Interrupting only sets the thread's flag; the worker checks it after the response
		// arrives, so it stops before parsing or touching the WebView.
		if (downloadBioThread != null)
			downloadBioThread.interrupt();
		super.onDestroy();
	}
	
	public void setData(String url)
	{
		this.url = url;
	}
	
	private class DownloadBio implements Runnable
	{
		@Override
		public void run()
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{	progressBar.setVisibility(View.VISIBLE); }});
			
			HttpClient httpClient = new DefaultHttpClient();
			try
			{
				HttpResponse data = httpClient.execute(new HttpGet(new URI(url)));
				BufferedReader read = new BufferedReader (new InputStreamReader(data.getEntity().getContent()));
				
				if (!Thread.currentThread().isInterrupted())
				{
					String bioPage = "";
					String temp;
					// readLine strips line terminators, so lines are joined with nothing between
					// them: "<p>a" and "b</p>" become "<p>ab</p>".
					while ( (temp = read.readLine() ) != null)
						bioPage += temp;
					bioHtml = FanFicParser.getBio(bioPage);
				}
				
				if ( !Thread.currentThread().isInterrupted())
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							Log.i("AuthorBioFragment:DownloadBio.run", "Populating text fields");
							bio.loadData(bioHtml,"text/html","UTF-8");
						}});
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			} catch (ClientProtocolException e)
			{
				// ClientProtocolException is a subclass of IOException, so it must be caught
				// first; such errors are only logged and show no toast.
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{	Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show(); }});
			} finally
			{
				httpClient.getConnectionManager().shutdown();
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{	progressBar.setVisibility(View.GONE); }});
		}
	}
}
