/*
 * Lists the titles in one crossover category with their counts, filtered by a spinner of title
 * groups. On first creation PopulateSpinner fetches the category page at the URI from setData and
 * parses the spinner choices. Selecting a choice starts DownloadTitles on the same path with the
 * choice as an l query, and its parsed titles replace the list. Tapping a title hands its URI and
 * label to the host through CrossoverOneFragmentListener. Both workers post UI work through
 * runOnUiThread and are interrupted when replaced or in onDestroy, and the lists live in the
 * fragment so a rebuilt view reuses them.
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

public class CrossoverOneFragment extends Fragment {
    /**
     * Replaced wholesale by each titles download. The item click listener reads this field, so row
     * positions index the list last handed to the adapter.
     */
    private ArrayList<LabelCountListItemModel> data;
    private LabelCountListViewAdapter adapter;
    private CrossoverOneFragmentListener mListener;
    private URI uri;
    private ProgressBar progressBar;
    private String actionBarTitle;
    private Thread downloadTitlesThread;
    private GeneralListener generalListener;
    private TitlesSpinnerAdapter titlesSpinnerAdapter;
    /**
     * Replaced by PopulateSpinner's parse. The selection listener indexes this field, so it must
     * hold the same list the spinner adapter shows.
     */
    private ArrayList<TitlesSpinnerModel> spinnerItems;
    private ProgressBar spinnerProgress;
    private Activity activity;
    private Thread populateSpinnerThread;

    public CrossoverOneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        generalListener.updateActionBarTitle(actionBarTitle);

        View returnView = inflater.inflate(R.layout.fragment_crossover_one, container, false);
        ListView listView = (ListView) returnView.findViewById(R.id.listview_fragment_cross);
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_crossover_one_nointernet);
        Spinner viewSpinner = (Spinner) returnView.findViewById(R.id.spinner_crossover1_toshow);
        progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_crossover_one);
        spinnerProgress = (ProgressBar) returnView.findViewById(R.id.progressbar_crossover_one_spinner_loading);

        // With no network nothing is fetched and no adapters are built; the spinner and progress
        // bar are hidden along with the list.
        if(!FanFicAccountUtils.isNetworkReady(activity)) {
            noInternet.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            viewSpinner.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        else {
            noInternet.setVisibility(View.GONE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mListener.showCrossoverTwo(data.get(i).getUri(), data.get(i).getLabel());
                }
            });
            viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Keeps the scheme, host and path of the category URI and replaces any
                        // query with the selected value. For example, a value of 3 gives the query
                        // "l=3". Each selection interrupts the older thread and starts a new one, so
                        // the field holds only the newest one.
                        if(downloadTitlesThread != null) {
                            downloadTitlesThread.interrupt();
                        }
                        downloadTitlesThread = new Thread(new DownloadTitles(new URI(uri.getScheme(), uri.getHost(), uri.getPath(), "l=" + spinnerItems.get(i).getValue(), null)));
                        downloadTitlesThread.start();
                    }
                    catch (URISyntaxException e) {
                        e.printStackTrace();
                        // Reports a URI that cannot be rebuilt. The older thread has already been
                        // interrupted, and no new one starts.
                        Toast.makeText(activity, R.string.error_failure_to_load_titles, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //Do nothing. No action required.
                }
            });
            // Null data marks the first view creation; after a view rebuild the kept lists and
            // adapters are reused.
            if(data == null) {
                data = new ArrayList<>();
                adapter = new LabelCountListViewAdapter(activity, data);

                spinnerItems = new ArrayList<>();
                titlesSpinnerAdapter = new TitlesSpinnerAdapter(activity, spinnerItems);
            }
            listView.setAdapter(adapter);
            viewSpinner.setAdapter(titlesSpinnerAdapter);
            // An empty titles list, whether new or left empty by a parse, triggers a spinner
            // fetch. Titles themselves are fetched only once a spinner item is selected.
            if(data.size() < 1) {
                // Interrupting the older spinner thread stops its guarded adapter update if that
                // update has not run yet.
                if(populateSpinnerThread != null) {
                    populateSpinnerThread.interrupt();
                }
                populateSpinnerThread = new Thread(new PopulateSpinner());
                populateSpinnerThread.start();
            }
        }
        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // These casts require the host to implement both interfaces, or a ClassCastException is
        // thrown.
        generalListener = (GeneralListener) activity;
        mListener = (CrossoverOneFragmentListener) activity;
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        generalListener = null;
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Either thread may be null: the titles thread starts only after a selection, and the
        // spinner thread only when the network is ready.
        if(downloadTitlesThread != null) {
            downloadTitlesThread.interrupt();
        }
        if(populateSpinnerThread != null) {
            populateSpinnerThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Must be called before onCreateView: the spinner fetch reads uri, and the title goes to the
     * action bar there.
     */
    public void setData(URI uri, String actionBarTitle) {
        this.uri = uri;
        this.actionBarTitle = actionBarTitle;
    }

    private class DownloadTitles implements Runnable {
        /**
         * Fixed for each thread, so an older thread keeps its own query even after the selection
         * changes.
         */
        URI localURI;
        public DownloadTitles(URI uri) {
            localURI = uri;
        }

        @Override
        public void run() {
            // A final one-element array lets the UI-thread runnable below read the page text that
            // the loop builds up.
            final String[] titlesPage = {""};

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            // If the thread is interrupted here, the page stays empty, and the check below also
            // sees the flag, so nothing is parsed.
            if(!Thread.currentThread().isInterrupted()) {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(localURI));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        titlesPage[0] += temp;
                    }
                }
                catch (IOException e) {
                    // The shown titles stay, and the failure is told.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, R.string.error_failure_to_load_titles, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            if(!Thread.currentThread().isInterrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing runs on the UI thread and replaces data, so the click listener
                        // and the adapter then refer to the same new list.
                        data = FanFicParser.getTitlesInCategory(titlesPage[0]);

                        adapter.updateData(data);
                        adapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private class PopulateSpinner implements Runnable {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerProgress.setVisibility(View.VISIBLE);
                }
            });
            if(!Thread.currentThread().isInterrupted()) {
                // Fetches the category URI as it was set, without the l query, to read the spinner
                // choices.
                HttpClient categoryDownloaderHttpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = categoryDownloaderHttpClient.execute(new HttpGet(uri));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String categoryPage = "";
                    String temp;
                    while ((temp = reader.readLine()) != null) {
                        categoryPage += temp;
                    }
                    spinnerItems = FanFicParser.getTitlesSpinnerList(categoryPage);
                }
                catch (IOException e) {
                    // On failure spinnerItems keeps its earlier list, and the adapter is refreshed
                    // with that list below.
                    e.printStackTrace();
                }
                finally {
                    categoryDownloaderHttpClient.getConnectionManager().shutdown();
                }
            }
            if(!Thread.currentThread().isInterrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titlesSpinnerAdapter.updateData(spinnerItems);
                        titlesSpinnerAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Posted whether or not the thread was interrupted, so the spinner's progress
            // indicator is hidden once the worker finishes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Implemented by the host activity, which receives the chosen title's URI and label.
     */
    public interface CrossoverOneFragmentListener {
        public void showCrossoverTwo(URI uri, String title);
    }
}
