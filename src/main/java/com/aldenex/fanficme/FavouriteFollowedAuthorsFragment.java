/*
 * Downloads the page at the URL given through setData, sending two login cookies read from the
 * activity's preferences, parses the authors, and shows them in a list. The first onCreateView
 * with a network connection creates an empty list and adapter and starts a background thread.
 * Later view creations reuse the adapter without fetching again. The thread shows the progress
 * bar, fetches and parses the page, then on the UI thread passes the resulting list to the adapter
 * and shows the list again. onDestroy interrupts the thread, which checks the flag once, before
 * the request.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FavouriteFollowedAuthorsFragment extends Fragment {
	/**
	 * Must be set through setData before the first onCreateView, since the download thread takes
	 * it from here.
	 */
	private String url;
	/**
	 * Set in onAttach, which runs before onCreateView; used for the network check, preferences,
	 * strings and posting to the UI thread.
	 */
	private Activity activity;
	private ArrayList<FavouriteFollowedAuthorModel> authors;
	private FavouriteFollowedAuthorsListAdapter adapter;
	private ListView authorsList;
	private ProgressBar progressBar;
	private Thread downloadAuthorsThread;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i ("FFAF:onCreateView", "Entered.");
		View returnView = inflater.inflate (R.layout.fragment_favourite_followed_authors, container, false);
		authorsList = (ListView) returnView.findViewById(R.id.listview_favourite_followed_authors);
		
		TextView noInternet = (TextView) returnView.findViewById (R.id.textview_fragment_favourite_followed_authors_nointernet);
		progressBar = (ProgressBar) returnView.findViewById (R.id.progressbar_favourite_followed_authors);
		
		// Offline: only the message shows and no download starts; authors stays null, so the next
		// view creation tries again.
		if (!FanFicAccountUtils.isNetworkReady (activity)) {
			noInternet.setVisibility (View.VISIBLE);
			authorsList.setVisibility (View.GONE);
			progressBar.setVisibility (View.GONE);
		} else {
			noInternet.setVisibility (View.GONE);
			// The progress bar stays hidden here; the download thread shows it once it starts.
			progressBar.setVisibility (View.GONE);
			
			// Non-null authors means this instance already started a download, so the existing
			// adapter and its data are attached again instead.
			if (authors == null) {
				Log.i ("FFAF:onCreateView", "Creating new.");
				authors = new ArrayList<FavouriteFollowedAuthorModel>();
		
				adapter = new FavouriteFollowedAuthorsListAdapter(authors, activity);

				downloadAuthorsThread = new Thread(new DownloadAuthors(url));
				downloadAuthorsThread.start();
			}
			authorsList.setAdapter(adapter);
		}
		
		return returnView;
	}
	
	@Override
	public void onAttach (Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy() {
		if (downloadAuthorsThread != null) {
			// Sets the interrupt flag; the runnable looks at it only once, before sending the
			// request.
			downloadAuthorsThread.interrupt();
		}
		super.onDestroy();
	}
	
	public void setData (String url) {
		this.url = url;
	}
	
	private class DownloadAuthors implements Runnable {
		private String url;
		
		public DownloadAuthors (String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					authorsList.setVisibility(View.GONE);
				}
			});
			// Thread.interrupted also clears the flag; when it was set the request is skipped, but
			// the final UI update still runs.
			if (!Thread.interrupted()) {
				HttpClient httpClient = new DefaultHttpClient ();
				try {
					HttpContext httpContext;
					HttpGet httpGet;
					HttpResponse httpResponse;
					BufferedReader inputReader;

					httpContext = new BasicHttpContext ();
					
					// Send the stored login cookies with the request.
					CookieStore cookieStore = new BasicCookieStore() {
						{
							// Cookie names come from string resources; values come from the
							// activity's private preferences under the same key, or "" when none
							// is stored. The domain is set so the store sends each cookie to that
							// host.
							addCookie(new BasicClientCookie(activity.getString (R.string.login_cookie_1), activity.getPreferences(Activity.MODE_PRIVATE)
									.getString(activity.getString (R.string.login_cookie_1), "")) {
								{
									setDomain (activity.getString (R.string.login_cookie_domain));
								}
							});
							addCookie(new BasicClientCookie(activity.getString (R.string.login_cookie_2), activity.getPreferences(Activity.MODE_PRIVATE)
									.getString(activity.getString (R.string.login_cookie_2), "")) {
								{
									setDomain (activity.getString (R.string.login_cookie_domain));
								}
							});
						}
					};
					
					// Attaching the store to the context is what makes execute send the cookies.
					httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

					httpGet = new HttpGet (new URI (this.url));
					httpResponse = httpClient.execute (httpGet, httpContext);

					inputReader = new BufferedReader (new InputStreamReader (httpResponse.getEntity().getContent()));

					// Lines are joined with no separator, so the parser gets the page with its
					// line breaks removed.
					String storiesPage = "";
					String temp;
			        while ((temp = inputReader.readLine()) != null) {
			            storiesPage = storiesPage + temp;
					}
			        
			        // Without a login the list stays as it is, and the final runOnUiThread block still
			        // shows it.
			        if (storiesPage.contains(activity.getString(R.string.account_not_logged_in))) {
			        	Log.i ("FavouriteFollowedAuthors", "Login cookies nonexistent or invalid");
			        } else {
			        	// Replaces the field with the parsed list; the adapter only receives it in
			        	// the final UI block.
			        	authors = FanFicParser.getFavouriteFollowedAuthors(storiesPage);
			        }
				} catch (IOException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (URISyntaxException e) {
					// A malformed URL shows no toast; the list keeps its current contents.
					e.printStackTrace();
				} finally {
					// Runs after success or an exception, releasing the client's connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
			// Runs after success, an exception or an interrupt alike. The adapter gets the new
			// list here, on the UI thread, where the list reads it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.updateData(authors);
					adapter.notifyDataSetChanged();
					progressBar.setVisibility(View.GONE);
					authorsList.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
