/*
 * Lists the second titles for a crossover whose first title is in actionBarTitle, plus a link to
 * all of that title's crossovers. DownloadTitles fetches the URI from setData on a worker thread
 * and parses both the title list and the show-all link from the one page. The UI thread then hands
 * the list to the adapter. Taps on a row or on the link pass a URI and a display title to the host
 * through CrossoverTwoFragmentListener. The list lives in the fragment, so a rebuilt view
 * reattaches it without a new download.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrossoverTwoFragment extends Fragment {
    private ArrayList<LabelCountListItemModel> data;
    private LabelCountListViewAdapter adapter;
    private CrossoverTwoFragmentListener mListener;
    private URI uri;
    private URI showAllUri;
    private Thread downloadTitlesThread;
    private ProgressBar progressBar;
    private String actionBarTitle;
    private GeneralListener generalListener;
    private Activity activity;

    public CrossoverTwoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A title of A shows as "A +", and a tapped row then yields a title such as "A + B".
        generalListener.updateActionBarTitle(actionBarTitle + " +");
        View returnView = inflater.inflate(R.layout.fragment_crossover_two, container, false);
        ListView listView = (ListView) returnView.findViewById(R.id.listview_fragment_cross_two);
        TextView textViewShowAll = (TextView) returnView.findViewById(R.id.textview_fragment_crossover_two_showall);
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_crossover_two_nointernet);
        progressBar = (ProgressBar) returnView.findViewById(R.id.progressbar_crossover_two);

        if(!FanFicAccountUtils.isNetworkReady(activity)) {
            noInternet.setVisibility(View.VISIBLE);
            textViewShowAll.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        else {
            noInternet.setVisibility(View.GONE);
            textViewShowAll.setText("Show all " + actionBarTitle + " crossovers");
            textViewShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showAllUri is read at tap time, so the link uses whatever the last download
                    // parsed.
                    mListener.showStories(showAllUri, actionBarTitle + " Crossovers");
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mListener.showStories(data.get(i).getUri(), actionBarTitle + " + " + data.get(i).getLabel());
                }
            });
            // Null data marks the first creation, which starts the only download; a rebuilt view
            // just rebinds the kept adapter.
            if(data == null) {
                data = new ArrayList<>();
                adapter = new LabelCountListViewAdapter(activity, data);
                listView.setAdapter(adapter);
                downloadTitlesThread = new Thread(new DownloadTitles());
                downloadTitlesThread.start();
            }
            else {
                listView.setAdapter(adapter);
            }
        }
        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        generalListener = (GeneralListener) activity;
        // Both casts need the host to implement these interfaces, or a ClassCastException is
        // thrown.
        mListener = (CrossoverTwoFragmentListener) activity;
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Only generalListener is cleared; mListener stays set.
        generalListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Null unless a view was created while the network was ready, since only then does the
        // thread start.
        if(downloadTitlesThread != null) {
            downloadTitlesThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Must be called before onCreateView: the download reads uri, and the view text uses
     * actionBarTitle.
     */
    public void setData(URI uri, String actionBarTitle) {
        this.uri = uri;
        this.actionBarTitle = actionBarTitle;
        Log.d("CrossoverTwoFragment", "URI:" + uri);
    }

    private class DownloadTitles implements Runnable {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            if(!Thread.currentThread().isInterrupted()) {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(uri));
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String titlesPage = "";
                    String temp;
                    while ((temp = bufferedReader.readLine()) != null) {
                        titlesPage += temp;
                    }
                    // Both fields are assigned on the worker thread; the adapter learns of the new
                    // list only through the post below.
                    showAllUri = FanFicParser.getShowAllHref(titlesPage);
                    data = FanFicParser.getTitlesInCategory(titlesPage);
                }
                catch (IOException e) {
                    // On failure data keeps the empty list from creation, so the adapter is
                    // refreshed with no rows.
                    e.printStackTrace();
                }
                finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            if(!Thread.currentThread().isInterrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateData(data);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Posted whether or not the thread was interrupted, so the progress bar is hidden once
            // the worker finishes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Implemented by the host activity, which receives the stories URI and the title to show for
     * it.
     */
    public interface CrossoverTwoFragmentListener {
        public void showStories(URI uri, String title);
    }
}
