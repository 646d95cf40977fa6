/*
 * Shows a story's reviews one page at a time, in a list whose footer has a load-more link and a
 * page label. The downloadReviews runnable runs on a fresh thread and fetches the page numbered by
 * page. It either appends the parsed reviews through the adapter or handles the site's
 * out-of-range marker. The shared page counter and the isLoadingMore flag tie clicks to the
 * worker: a click is ignored while a load runs, and page is rolled back when a load yields
 * nothing. setData must give the story ID before the view is created, and onAttach supplies the
 * activity.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

public class StoryReviewsFragment extends Fragment {

    private StoryReviewsListAdapter adapter;
    /**
     * Rebound to the new footer and layout on each onCreateView; the worker writes to whichever
     * ones are current.
     */
    private TextView footerStatus, pageLabel, noReviews;
    private Activity activity;
    private ListView listView;
    private String storyID;
    private Runnable downloadReviews = new Runnable() {
        @Override
        public void run() {
            // A new client is made for each run and shut down in the finally block.
            HttpClient client = new DefaultHttpClient();
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        footerStatus.setText(activity.getString(R.string.label_loading) + "...");
                    }
                });
                // The URL is the review root, the story ID, /0/, then the page and a slash; for
                // example, page 2 of story 12345 gives root + 12345/0/2/.
                HttpGet get = new HttpGet(
                        new URI(activity.getString(R.string.review_url_root) + storyID
                                + "/0/" + page + "/"));
                HttpResponse response = client.execute(get);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                // Lines are joined without their breaks before matching and parsing.
                String temp = "", reviewsPage = "";
                while ((temp = reader.readLine()) != null) {
                    reviewsPage += temp;
                }
                // The site's out-of-range marker means no reviews on page 1, and no further pages
                // after that. Either way the footer below is reset and the flag cleared.
                if (reviewsPage.contains(activity.getString(R.string.review_out_of_range))) {
                    if (page == 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noReviews.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // The page label stays on the last page.
                        page--;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.toast_no_more_reviews,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // replaceAll takes regular expressions, but none of these three patterns holds
                    // a special character, so each is replaced literally.
                    reviewsPage = reviewsPage.replaceAll("\"", "'")
                            .replaceAll("bs  brb", "review_item")
                            .replaceAll("bs alto brb", "review_item");
                    adapter.add(FanFicParser.getReviews(reviewsPage));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The page that failed is asked for again by the next load more.
                page--;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (URISyntaxException e) {
                // A malformed URL is only printed, and page is not rolled back in this case.
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            // Runs after every outcome: the loading text is cleared and the label shows the page
            // now current. For example, asking for page 4 past the end leaves the label at 3.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    footerStatus.setText("");
                    pageLabel.setText(activity.getString(R.string.label_page) + page);
                }
            });
            // Cleared from the worker once the footer update is posted, which lets the next
            // load-more tap start a download.
            isLoadingMore = false;
        }
    };
    /**
     * 1-based number of the last page asked for; it is raised before a load and lowered when that
     * load fails or runs past the end.
     */
    private int page;
    /**
     * A boxed Boolean, null until onCreateView first runs; both the UI thread and the worker read
     * and write it.
     */
    private Boolean isLoadingMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first view starts at page 1. A rebuilt view keeps the page and the reviews loaded
        // so far.
        if (adapter == null) {
            page = 1;
            isLoadingMore = false;
        }
        View returnView = inflater.inflate(R.layout.fragment_story_reviews, container, false);
        // Inflated with no parent, because addFooterView attaches it to the list later.
        View footer = inflater.inflate(R.layout.listview_footer, null);
        TextView noInternet = (TextView) returnView
                .findViewById(R.id.textview_fragment_story_reviews_noconnection);
        noReviews = (TextView) returnView
                .findViewById(R.id.textview_fragment_story_reviews_no_reviews);
        listView = (ListView) returnView.findViewById(R.id.listview_story_reviews);
        footerStatus = (TextView) footer.findViewById(R.id.textview_stories_footer_status);
        pageLabel = (TextView) footer.findViewById(R.id.textview_listview_footer_page);
        // When offline, no adapter is made and no load starts, so a later view created with
        // network will load page 1.
        if (!FanFicAccountUtils.isNetworkReady(activity)) {
            noInternet.setVisibility(View.VISIBLE);
            noReviews.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else {
            noInternet.setVisibility(View.GONE);
            noReviews.setVisibility(View.GONE);
            // The adapter is created only once and kept with the fragment, so reviews already
            // loaded remain after the view is rebuilt, and the first page is loaded only then.
            if (adapter == null) {
                adapter = new StoryReviewsListAdapter(new ArrayList<StoryReviewModel>(), activity);
                isLoadingMore = true;
                new Thread(downloadReviews).start();
            }
            // Each view's footer gets its own listener.
            TextView loadMoreButton = (TextView) footer
                    .findViewById(R.id.textview_listview_footer_loadmore);
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a load runs; otherwise the next page is requested,
                    // for example page 4 after page 3.
                    if (!isLoadingMore) {
                        isLoadingMore = true;
                        page++;
                        new Thread(downloadReviews).start();
                    }
                }
            });
            pageLabel.setText(activity.getString(R.string.label_page) + page);
            listView.setAdapter(adapter);
            listView.addFooterView(footer);
        }
        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The worker and the view code use this activity for strings, UI posts and toasts.
        this.activity = activity;
        super.onAttach(activity);
    }

    /**
     * The ID goes into every review URL, so it must be set before the first view is created.
     */
    public void setData(String storyID) {
        this.storyID = storyID;
    }
}
