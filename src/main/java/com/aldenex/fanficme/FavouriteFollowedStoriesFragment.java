/*
 * Shows a list of stories fetched from a page whose address is stored through setData, sending
 * login cookies saved in the activity's preferences. setData must run before onCreateView. When
 * the network is ready and no list exists yet, onCreateView creates an empty list and adapter and
 * starts a DownloadStories thread. That thread shows the spinner and fetches the page with the two
 * stored cookies. Unless the page carries the not-logged-in marker, it parses the page into the
 * shared stories field, then hands the list to the adapter on the UI thread. onDestroy interrupts
 * the thread so that final step skips the adapter refresh.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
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

public class FavouriteFollowedStoriesFragment extends Fragment {

    /**
     * Captured in onAttach; used for preferences, string resources and posting work to the UI
     * thread, including from the download thread.
     */
    private Activity activity;

    /**
     * Read when onCreateView builds the download task, which keeps its own copy, so a later
     * setData call does not affect a download already running.
     */
    private String url;

    // Data
    private ArrayList<FavouriteFollowedStoryModel> stories;
    /**
     * stories starts null and onCreateView treats that null as "nothing downloaded yet", so a
     * rebuilt view reuses the existing list and adapter instead of fetching again.
     */
    private FavouriteFollowedStoriesListAdapter adapter;

    // Views
    private ProgressBar progressBar;
    private ListView storiesList;

    // Threads to be interrupted.
    private Thread downloadStoriesThread;

    /**
     * The framework re-creates fragments through a no-argument constructor, which is why the URL
     * arrives through setData instead.
     */
    public FavouriteFollowedStoriesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_favourite_followed_stories, container, false);

        // Initialise views
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_favourite_followed_stories_nointernet);
        progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_favourite_followed_stories);
        storiesList = (ListView) returnView.findViewById(R.id.listview_favourite_followed_stories);

        // Check that there is an internet connection
        if (!FanFicAccountUtils.isNetworkReady(activity)) {
            // Without a connection only the message shows; no download starts and the ListView
            // gets no adapter.
            noInternet.setVisibility(View.VISIBLE);
            storiesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            noInternet.setVisibility(View.GONE);
            // The spinner stays hidden here; the download thread turns it on itself once it starts
            // running.
            progressBar.setVisibility(View.GONE);
            if (stories == null) {
                stories = new ArrayList<>();
                adapter = new FavouriteFollowedStoriesListAdapter(activity, stories);
                downloadStoriesThread = new Thread(new DownloadStories(url));
                downloadStoriesThread.start();
            }
            // Set on every view creation because each inflated ListView is new and starts without
            // an adapter.
            storiesList.setAdapter(adapter);
        }

        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before the view is created, since onCreateView and the download thread both read
        // it.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Interrupting sets the flag the thread checks before connecting and before the final
        // adapter update; it does not abort a request already in progress.
        if (downloadStoriesThread != null) downloadStoriesThread.interrupt();
        super.onDestroy();
    }

    public void setData(String url) {
        this.url = url;
    }

    /**
     * Runs off the UI thread and touches views only through runOnUiThread; its result goes into
     * the fragment's stories field, not a local list.
     */
    private class DownloadStories implements Runnable {

        /**
         * Copied from the fragment field when the thread is built.
         */
        private String url;

        public DownloadStories(String url) {
            this.url = url;
        }

        public void run() {
            // Show progress spinner
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    storiesList.setVisibility(View.GONE);
                }
            });

            // Skips all network work when the fragment was destroyed before the thread got this
            // far; the closing UI update still runs.
            if (!Thread.currentThread().isInterrupted()) {

                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // Download page.

                    HttpContext httpContext = new BasicHttpContext();

                    // Both cookie names come from string resources and their values from the
                    // activity's private preferences, scoped to one domain resource; a missing
                    // preference yields an empty value, not a missing cookie.
                    CookieStore cookieStore = new BasicCookieStore() {{
                        addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_1), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_1), "")) {{
                            setDomain(activity.getString(R.string.login_cookie_domain));
                        }});
                        addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_2), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_2), "")) {{
                            setDomain(activity.getString(R.string.login_cookie_domain));
                        }});
                    }};

                    // Attaching the store to the context is what makes the client send these
                    // cookies with the request.
                    httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                    HttpResponse response = httpClient.execute(
                            new HttpGet(new URI(url)), httpContext); //  Contact server to request stories page.

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    // Lines are joined with no separator, so the parser receives the page without
                    // any line breaks.
                    String storiesPage = "";
                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        storiesPage += temp;
                    }

                    // Login failure is detected by a marker string in the page body, not by status
                    // code. The list then stays as it is, and the closing UI update still runs.
                    if (storiesPage.contains(activity.getString(R.string.account_not_logged_in))) {
                        Log.e("FavouriteFollowedStories", "Login cookies nonexistent or invalid");
                    } else {
                        // Parse page.
                        stories = FanFicParser.getFavouriteFollowedStories(storiesPage);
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
                    e.printStackTrace();
                } finally {
                    // Releases the client's connections whether the request succeeded or threw.
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // Stop ProgressBar and, if this thread was not stopped, hand the adapter the new list
            // on the UI thread, where the list reads it.
            final boolean stopped = Thread.currentThread().isInterrupted();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        adapter.updateData(stories);
                        adapter.notifyDataSetChanged();
                    }
                    // These run even after a failed download, so the list reappears showing
                    // whatever it held before.
                    progressBar.setVisibility(View.GONE);
                    storiesList.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
