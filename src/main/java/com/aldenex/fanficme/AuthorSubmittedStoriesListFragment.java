/*
 * Shows the stories found at a page URL in an expandable list. The URL given through setData is
 * fetched over HTTP on a worker thread and parsed into story models, while the UI thread switches
 * between a progress bar and the list. The stories list lives in the fragment, so when only the
 * view is rebuilt the loaded items are reattached to a new adapter without a second download.
 * onDestroy interrupts the worker, and its isInterrupted checks then skip the guarded UI steps.
 * setData must run before onCreateView starts the download, since the worker reads url.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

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

public class AuthorSubmittedStoriesListFragment extends Fragment {
    private ExpandableListView listView;
    private ArrayList<StoriesListItemModel> stories;
    /**
     * Kept from onAttach so the worker can post to the UI thread and build toasts, and
     * onCreateView can build adapters; it is set before onCreateView runs.
     */
    private Activity activity;
    private StoriesListAdapter adapter;
    private Thread downloadAuthorSubmittedStories;
    private String url;
    private ProgressBar progressBar;

    public AuthorSubmittedStoriesListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_author_submitted_favourited, container, false);
        listView = (ExpandableListView) returnView.findViewById(R.id.listview_author_submitted);
        progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_author_submitted_favourited);

        // A null list means the first view creation, so the download starts. Otherwise the
        // fragment kept its list while its view was rebuilt, so the list is only rebound.
        if(stories == null) {
            stories = new ArrayList<>();
            adapter = new StoriesListAdapter(activity, stories);
            listView.setAdapter(adapter);

            downloadAuthorSubmittedStories = new Thread(new DownloadSubmittedStories());
            downloadAuthorSubmittedStories.start();
        }
        else {
            adapter = new StoriesListAdapter(activity, stories);
            listView.setAdapter(adapter);
        }
        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // Null only if no view was ever created. The interrupt sets the worker's flag, which its
        // checks read before each guarded UI step.
        if(downloadAuthorSubmittedStories != null) {
            downloadAuthorSubmittedStories.interrupt();
        }
        super.onDestroy();
    }

    public void setData(String url) {
        this.url = url;
    }

    private class DownloadSubmittedStories implements Runnable {
        @Override
        public void run() {
            // isInterrupted leaves the flag set, so every check sees an interrupt raised before it.
            if(!Thread.currentThread().isInterrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                });
            }

            HttpClient httpClient = new DefaultHttpClient();
            try {
                if(!Thread.currentThread().isInterrupted()) {
                    HttpResponse response = httpClient.execute(new HttpGet(new URI(url)));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String responsePage = "";
                    String temp;
                    // Body lines are joined with no separator, so the parser sees the page without
                    // line breaks.
                    while ((temp = bufferedReader.readLine()) != null) {
                        responsePage += temp;
                    }
                    // Results are appended, on the UI thread, to the shared list, which the adapter
                    // already holds, so notifying the adapter is enough to show them.
                    final ArrayList<StoriesListItemModel> newStories = FanFicParser.getStoriesFromSearch(responsePage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stories.addAll(newStories);
                        }
                    });
                }
                // runOnUiThread calls from one thread are queued in order, so the posted add runs
                // before this posted notify.
                if(!Thread.currentThread().isInterrupted()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch (URISyntaxException e) {
                // A malformed URL is only logged: no toast is shown, and the progress bar is still
                // hidden below.
                e.printStackTrace();
            }
            finally {
                // Releases the client's connections whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
            // Reached after success or a caught failure, so the progress bar gives way to the list
            // unless the thread was interrupted.
            if(!Thread.currentThread().isInterrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
