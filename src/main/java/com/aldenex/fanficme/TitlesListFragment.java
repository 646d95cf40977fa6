/*
 * Shows the titles of one category as a tappable list, with a spinner that picks which titles to
 * load. setData must supply the base page URI and the action bar title before the view is created,
 * and onAttach supplies the host activity, whose two listener interfaces it uses. onCreateView
 * starts PopulateSpinner, which fetches the base page and fills the spinner. Choosing a spinner
 * entry starts DownloadTitles with a URI carrying that entry's value, which fills the list.
 * Tapping a title passes its URI and label to the host through showStories.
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
import android.widget.Spinner;
import android.widget.TextView;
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

public class TitlesListFragment extends Fragment {

    //Important vars
    private URI uri;
    /**
     * Reassigned wholesale by DownloadTitles; item clicks index into whatever list this field
     * holds at that moment.
     */
    private ArrayList<LabelCountListItemModel> titles;
    private String actionBarTitle;

    /**
     * Kept from onAttach so the worker threads can post to the UI thread and show toasts.
     */
    private Activity activity;
    /**
     * Shared with DownloadTitles, which hides it while loading and shows it again afterwards.
     */
    private ListView titlesList;
    private ProgressBar progressBar;

    //Adapter
    private LabelCountListViewAdapter labelCountListViewAdapter;

    //Spinner vars
    private ArrayList<TitlesSpinnerModel> spinnerItems;
    /**
     * Starts on an empty list and receives the parsed spinner options from PopulateSpinner.
     */
    private TitlesSpinnerAdapter titlesSpinnerAdapter;

    //Listeners
    private TitlesFragmentListener mListener;
    /**
     * Used only to push actionBarTitle into the host's action bar when the view is built.
     */
    private GeneralListener generalListener;

    /**
     * Without a network only the no-internet message is shown, so neither thread starts and the
     * adapters and lists stay unset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Set the action bar title
        generalListener.updateActionBarTitle(actionBarTitle);

        //Get the main view
        View returnView = inflater.inflate(R.layout.fragment_titles_list, container, false);
        titlesList = (ListView) returnView.findViewById(R.id.listview_titles);
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_titles_nointernet);
        Spinner viewSpinner = (Spinner) returnView.findViewById(R.id.spinner_titles_toshow);
        progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_fragment_titles_list);

        //Check for network
        if (!FanFicAccountUtils.isNetworkReady(activity)) {

            //Set visibility of titlesList and notext view
            noInternet.setVisibility(View.VISIBLE);
            // The spinner and progress bar are hidden too, since nothing will load.
            titlesList.setVisibility(View.GONE);
            viewSpinner.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        } else {

            //Set visibility of views
            noInternet.setVisibility(View.GONE);
            // The list stays hidden until DownloadTitles has posted its results; the progress bar
            // covers the wait.
            titlesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            //Set up vars
            titles = new ArrayList<LabelCountListItemModel>();
            // The adapter starts on the same empty list; later results arrive through updateData.
            labelCountListViewAdapter = new LabelCountListViewAdapter(activity, titles);
            spinnerItems = new ArrayList<TitlesSpinnerModel>();
            titlesSpinnerAdapter = new TitlesSpinnerAdapter(activity, spinnerItems);

            // Adapters are attached before any thread starts, so the later updates always have a
            // target.
            titlesList.setAdapter(labelCountListViewAdapter);
            viewSpinner.setAdapter(titlesSpinnerAdapter);

            //Set listeners
            titlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row position indexes titles directly, so the list and the adapter must
                    // keep the same order.
                    mListener.showStories(titles.get(position).getUri(), titles.get(position).getLabel());
                }
            });

            viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The query is rebuilt from the base uri's scheme, host and path, so any query
                    // it had is dropped and replaced by l=<value>; an entry with value 3 requests
                    // the base path with l=3.
                    try {

                        //Parse new URI
                        URI localURI = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), "l=" + spinnerItems.get(position).getValue(), null);

                        //Call download titles thread
                        new Thread(new DownloadTitles(localURI)).start();
                    } catch (URISyntaxException e) {
                        // A bad URI starts no download; the list keeps whatever it last showed.
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.error_failure_to_load_titles, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //Call the thread that populates the titles spinner
            new Thread(new PopulateSpinner()).start();
        }

        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement both TitlesFragmentListener and GeneralListener, or
        // these casts throw ClassCastException.
        this.activity = activity;
        mListener = (TitlesFragmentListener) activity;
        generalListener = (GeneralListener) activity;
        super.onAttach(activity);
    }

    /**
     * Must be called before the view is created, since onCreateView reads actionBarTitle and both
     * threads build on uri.
     */
    public void setData(URI uri, String actionBarTitle) {
        this.uri = uri;
        this.actionBarTitle = actionBarTitle;
    }

    /**
     * Implemented by the host activity to open the stories of a tapped title.
     */
    public interface TitlesFragmentListener {
        public void showStories(URI uri, String title);
    }

    //Thread to populate the titles spinner
    private class PopulateSpinner implements Runnable {
        @Override
        public void run() {

            //Make network request
            HttpClient categoryDownloaderHttpClient = new DefaultHttpClient();
            // The whole response body is read into one string before parsing.
            try {
                HttpResponse response = categoryDownloaderHttpClient.execute(new HttpGet(uri));
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String categoryPage = "";

                //Read all the html into categoryPage
                String temp;
                while ((temp = reader.readLine()) != null) {
                    // readLine strips line breaks, so lines are joined with no separator.
                    categoryPage += temp;
                }

                //Need to change all double quotes to singles before parse
                categoryPage = categoryPage.replaceAll("\"", "'");


                //Parse
                spinnerItems = FanFicParser.getTitlesSpinnerList(categoryPage);
            } catch (IOException e) {
                // On failure the spinner has no entry to select and load titles, so the progress
                // bar stops and the failure is shown.
                e.printStackTrace();
                // The toast and view change must run on the UI thread, because this code runs on a
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(activity, R.string.error_failure_to_load_titles, Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning here skips the spinner update, but the finally block still shuts down
                // the client.
                return;
            } finally {
                // Runs on success and on failure, releasing the client's connections either way.
                categoryDownloaderHttpClient.getConnectionManager().shutdown();
            }


            //Update UI
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parsed list replaces the adapter's data before it redraws.
                    titlesSpinnerAdapter.updateData(spinnerItems);
                    titlesSpinnerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    //Thread used to do network
    private class DownloadTitles implements Runnable {
        /**
         * This field shadows the fragment's uri: it holds the per-selection URI built in
         * onItemSelected.
         */
        URI uri;

        public DownloadTitles(URI uri) {
            this.uri = uri;
        }

        @Override
        public void run() {

            //Update UI
            activity.runOnUiThread(new Runnable() {
                // The list is hidden before the request so stale titles are not tapped while
                // loading.
                @Override
                public void run() {
                    titlesList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            //Make network request
            try {
                HttpClient categoryDownloaderHttpClient = new DefaultHttpClient();
                HttpResponse response = categoryDownloaderHttpClient.execute(new HttpGet(uri));
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String categoryPage = "";

                //Read all the html into categoryPage
                String temp;
                // Unlike the spinner page, quotes are left as they are before this page is parsed.
                while ((temp = reader.readLine()) != null) {
                    categoryPage += temp;
                }

                //Parse
                titles = FanFicParser.getTitlesInCategory(categoryPage);

            } catch (IOException e) {
                // On failure titles keeps its previous list, which is shown again with the
                // failure.
                e.printStackTrace();
                // Only the toast runs here; execution falls through to the final UI update.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.error_failure_to_load_titles, Toast.LENGTH_SHORT).show();
                    }
                });
            }


            //Update UI
            activity.runOnUiThread(new Runnable() {
                // Runs after success and after failure, so the progress bar always hides and the
                // list always reappears.
                @Override
                public void run() {
                    labelCountListViewAdapter.updateData(titles);
                    labelCountListViewAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);

                    titlesList.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
