/*
 * Static helpers that talk to the fanfiction site over HTTP using a caller's cookie store, plus a
 * connectivity check. Each network method builds its own client and attaches the cookies through
 * an HttpContext. It reads the whole response body into one string and decides its result by
 * searching that string for marker text from resources. The network calls block, so callers need a
 * background thread.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FanFicAccountUtils {
	
	//Check to see if the login info is invalid:
	//WARNING: SLOW! RUN ON BACKGROUND THREAD
	public static boolean loginCookiesValid(CookieStore cookies, Resources res) {
		
		// Defaults to true; only the not-logged-in marker, an IOException or a bad URI makes it
		// false.
		boolean returnValue=true;
		Log.i("FanFicAccountUtils:loginCookiesValid","Checking if login cookies are valid.");
		HttpClient client = new DefaultHttpClient();
		HttpContext context = new BasicHttpContext();

		try {
			context.setAttribute(ClientContext.COOKIE_STORE, cookies);
			Log.i("FanFicAccountUtils:loginCookiesValid","Querying fanfiction.");
			HttpGet get = new HttpGet(new URI(res.getString(R.string.fanfiction_account_url)));
			HttpResponse response = client.execute(get, context);
			Log.i("FanFicAccountUtils:loginCookiesValid","Finished querying fanfiction.");

			// The status code is only logged; the decision rests on the page text alone.
			Log.i("FanFicAccountUtils:loginCookiesValid","Result from fanfiction:"+response.getStatusLine().getStatusCode());
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String html = "", temp;
			// Lines are joined without separators, so a marker that spans a line break in the page
			// will not match.
			while ((temp = rd.readLine()) != null)
			{
				html += temp;
			}
			if(html.contains(res.getString(R.string.account_not_logged_in))) {
				returnValue=false;
				Log.i("FanFicAccountUtils:loginCookiesValid","Invalid cookies.");
			} else {
				returnValue=true;
				Log.i("FanFicAccountUtils:loginCookiesValid","Valid cookies.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnValue=false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			returnValue=false;
		} finally {
			// Runs on success and on failure, so every call releases its connections.
			client.getConnectionManager().shutdown();
		}
		
		return returnValue;
	}
	
	/**
	 * Network and URI errors reach the caller as exceptions instead of turning into false.
	 */
	public static boolean addStoryToFavourites(CookieStore cookieStore, String storyID, Context context)
			throws URISyntaxException, IOException {
		boolean result = true;
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		// Builds url?first=1&second=storyID from resource names, so storyID 123 becomes the value
		// of the second parameter.
		HttpGet get = new HttpGet(new URI(context.getString(R.string.url_favourite_story) + "?"
				+ context.getString(R.string.get_favourite_story_1) + "=1&"
				+ context.getString(R.string.get_favourite_story_2) + "=" + storyID));
		HttpResponse response = client.execute(get, httpContext);
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String html = "", temp;
		while ((temp = rd.readLine()) != null)
		{
			html += temp;
		}
		client.getConnectionManager().shutdown();
		// Either the success marker or the already-favourited marker counts as success, so
		// repeating the call for the same story still returns true.
		if (html.contains(context.getString(R.string.favourite_story_success)) || html.contains(context.getString(R.string.favourite_story_exists))) {
			//Add successful. Do nothing.
		} else {
			// Add failed. Output html to log.
			result = false;
			// On failure, a timestamp and the full page are appended to a private app file named
			// by a resource, keeping earlier entries.
			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(
					context.getString(R.string.logfile_name), Context.MODE_APPEND));
			Calendar now = Calendar.getInstance();
			out.write(now.getTime().toString() + System.getProperty("line.separator")
					+ "Failed to favourite story. Returned HTML:" + System.getProperty("line.separator") + html);
			out.close();
			Log.i("FanFicAccountUtils:addStoryToFavourites", "Failure to favourite story. Check logfile.");
		}
		return result;
	}
	
	public static boolean removeStoryFromFavourites(CookieStore cookieStore, final String storyID, final Context context)
			throws URISyntaxException, IOException {
		// Starts false; only the success marker in the reply turns it true.
		boolean result = false;
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		// Form fields for the removal request, sent URL-encoded as UTF-8 in the POST body.
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>() {

			{
				add(new BasicNameValuePair(context.getString(R.string.post_unfavourite_story_1), storyID));
				add(new BasicNameValuePair(context.getString(R.string.post_unfavourite_story_2), "remove"));
				add(new BasicNameValuePair(context.getString(R.string.post_unfavourite_story_3), "adate"));
			}

		};

		HttpPost post = new HttpPost(new URI(context.getString(R.string.user_favourite_stories))) {

			{
				setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			}

		};
		HttpResponse response = client.execute(post, httpContext);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String html = "", temp;
		while ((temp = rd.readLine()) != null) {
			html += temp;
		}
		client.getConnectionManager().shutdown();
		if (html.contains(context.getString(R.string.unfavourite_story_success))) {
			result = true;
		} else {
			//Remove failed.
		}
		return result;
	}

	/**
	 * Loads the user's favourites page and looks for a link to the story. For example, storyID 123
	 * matches href='/s/123/ but not href='/s/1234/, because of the trailing slash.
	 */
	public static boolean isStoryFavourited(CookieStore cookieStore, String storyID, Context context)
			throws URISyntaxException, IOException {
		boolean result = false;
		HttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		HttpGet get = new HttpGet(new URI(
				context.getString(R.string.user_favourite_stories)));
		HttpResponse response = client.execute(get, httpContext);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity()
				.getContent()));
		String html = "", temp;
		while ((temp = rd.readLine()) != null) {
			html += temp;
		}
		client.getConnectionManager().shutdown();
		if (html.contains("href='/s/" + storyID + "/")) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Reads the active network from the ConnectivityManager and returns false when there is none
	 * or it is not connected; unlike the other helpers it sends no request.
	 */
	public static boolean isNetworkReady(Activity activity) {
		boolean returnValue = false;
		
		ConnectivityManager connMgr =  (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	    if (networkInfo != null && networkInfo.isConnected()) {
	        returnValue = true;
	    } else {
	        returnValue = false;
	    }
	    
	    return returnValue;
	}

}
