/*
 * Shows one chapter of a story in a WebView and fetches its HTML on a background thread. setData
 * must supply the story ID, the 1-based chapter number, the activity and the database helper
 * before the view is created. The worker first asks the SQL cache. On a miss with network, it
 * downloads the chapter page, parses the chapter HTML and page metadata, caches the chapter and
 * applies the dark theme if chosen. It then posts to the UI thread to swap the progress bar for
 * the WebView. The getters read back the parsed values and the loaded flag, and onDestroy
 * interrupts the worker, which checks the interrupt flag between steps.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StoryChapterFragment extends Fragment {

    /**
     * Written by the worker thread; null until the cache or the download supplies it.
     */
    private String chapterHTML;
    /**
     * Set only on the download path, so this field, storyTextID and fandom stay null when the
     * chapter came from the cache.
     */
    private String updated;
    private String storyTextID;
    private String fandom;
    private String chapterTitle;
    private String storyID;
    /**
     * 1-based chapter number; it forms part of both the cache key and the chapter URL.
     */
    private int chapter;
    /**
     * Comes only from setData; onAttach stores the listener but not this field, so setData must
     * run before the view is created.
     */
    private Activity activity;
    private GeneralListener generalListener;
    private FanFicSQLHelper fanFicSQLHelper;
    /**
     * Volatile so that a reader on another thread sees the worker's write.
     */
    private volatile boolean loaded;
    private Thread downloadThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        loaded = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException unless the host activity implements GeneralListener.
        generalListener = (GeneralListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A helper passed to setData is kept; the listener's helper is used only when none was
        // given.
        if (fanFicSQLHelper == null) {
            fanFicSQLHelper = generalListener.getSQLHelper();
        }
        View returnView = inflater.inflate(R.layout.fragment_story_chapter, container, false);
        final WebView chapterView = (WebView) returnView.findViewById(R.id.webview_story_chapter);
        final TextView noInternet = (TextView) returnView
                .findViewById(R.id.textview_fragment_chapter_nointernet);
        final ProgressBar progressBar = (ProgressBar) returnView.
                findViewById(R.id.progressbar_fragment_chapter);
        // Only the progress bar shows until the worker decides between the content and the
        // no-internet text.
        progressBar.setVisibility(View.VISIBLE);
        chapterView.setVisibility(View.GONE);
        noInternet.setVisibility(View.GONE);
        // One worker is started per view creation; the field keeps only the latest one, which is
        // the one onDestroy interrupts.
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cache lookup keyed by story ID and chapter; null means this chapter has not been
                // stored.
                chapterHTML = fanFicSQLHelper.getChapter(storyID, chapter);
                if (chapterHTML == null) {
                    if (FanFicAccountUtils.isNetworkReady(activity)) {
                        HttpClient client = new DefaultHttpClient();
                        try {
                            // The URL is the story root string followed by the story ID, a slash
                            // and the chapter; for example, story 12345 chapter 3 gives root +
                            // 12345/3.
                            HttpGet get = new HttpGet(
                                    new URI(activity.getString(R.string.story_url_root) + storyID + "/" + chapter));
                            HttpResponse response = client.execute(get);
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(response.getEntity().getContent()));
                            // Lines are joined without their line breaks, so the parser gets the
                            // whole page as one string.
                            String temp = "", chapterPage = "";
                            while ((temp = reader.readLine()) != null) {
                                chapterPage += temp;
                            }
                            // If onDestroy interrupted the worker during the download, parsing,
                            // caching and theming are all skipped.
                            if (!Thread.currentThread().isInterrupted()) {
                                chapterHTML = FanFicParser.getChapter(chapterPage);
                                updated = FanFicParser.getUpdatedDateFromStoryPage(chapterPage);
                                storyTextID = FanFicParser.getStoryTextId(chapterPage);
                                fandom = FanFicParser.getFandomFromStory(chapterPage);
                                // The chapter is stored before any theme change, so the cached
                                // copy holds the site's HTML and each load themes it once.
                                fanFicSQLHelper.storeChapter(storyID, chapter,
                                        chapterTitle, chapterHTML);
                                // Theme 1 is the dark theme; the key and the default of 0 match
                                // the list adapter's read.
                                SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
                                int theme = preferences.getInt(activity.getString(R.string.setting_theme), 0);
                                switch (theme) {
                                    case 1:
                                        Log.d("StoryChapterFragment:onCreateView", "Dark theme");
                                        // View calls must run on the UI thread, so clearing the
                                        // background is posted there, while the HTML itself is
                                        // edited here on the worker.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                chapterView.setBackgroundColor(Color.TRANSPARENT);
                                            }
                                        });
                                        // Inject a style attribute into the opening <html tag
                                        int pos = chapterHTML.indexOf("<html>");
                                        // pos + 5 is the index of the closing bracket, so the
                                        // attribute goes just before it: <html> becomes <html
                                        // style=...>.
                                        chapterHTML = chapterHTML.substring(0, pos + 5)
                                                + " style=\"background-color:transparent;color:#FFFFFF;\""
                                                + chapterHTML.substring(pos + 5);
                                        break;
                                    default:
                                        Log.d("StoryChapterFragment:onCreateView", "Light theme");
                                        break;
                                }
                            }
                            // Checked again so that a destroyed fragment does not post content to
                            // its views.
                            if (!Thread.currentThread().isInterrupted()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        chapterView.setVisibility(View.VISIBLE);
                                        // The HTML is loaded as a string with an empty base URL
                                        // and UTF-8 encoding.
                                        chapterView.loadDataWithBaseURL("",
                                                chapterHTML, "text/html", "UTF-8", null);
                                    }
                                });
                                // Set after posting, so it can be true a moment before the WebView
                                // has drawn the page.
                                loaded = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When a download fails, the spinner is hidden and a toast is shown;
                            // the WebView stays hidden and loaded stays false.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (URISyntaxException e) {
                            // A malformed URL is only printed; the views keep their loading state.
                            e.printStackTrace();
                        } finally {
                            // Runs on every outcome of the request and releases the client's
                            // connections.
                            client.getConnectionManager().shutdown();
                        }
                    } else {
                        if (!Thread.currentThread().isInterrupted()) {
                            // With no network and no cached copy, the no-internet text replaces
                            // the spinner.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    noInternet.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } else {
                    // The cached path themes the stored HTML the same way and then shows it; no
                    // network is needed here.
                    if (!Thread.currentThread().isInterrupted()) {
                        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
                        int theme = preferences.getInt(activity.getString(R.string.setting_theme), 0);
                        switch (theme) {
                            case 1:
                                Log.d("StoryChapterFragment:onCreateView", "Dark theme");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chapterView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                });
                                int pos = chapterHTML.indexOf("<html>");
                                chapterHTML = chapterHTML.substring(0, pos + 5)
                                        + " style=\"background-color:transparent;color:#FFFFFF;\""
                                        + chapterHTML.substring(pos + 5);
                                break;
                            default:
                                Log.d("StoryChapterFragment:onCreateView", "Light theme");
                                break;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                chapterView.setVisibility(View.VISIBLE);
                                chapterView.loadDataWithBaseURL("",
                                        chapterHTML, "text/html", "UTF-8", null);
                            }
                        });
                        loaded = true;
                    }
                }
            }
        });
        downloadThread.start();
        return returnView;
    }

    @Override
    public void onDestroy() {
        if (downloadThread != null) {
            // Interrupting only sets the flag the worker checks; steps already under way run to
            // their end.
            downloadThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Must be called before the view is created, because the worker reads storyID, chapter and
     * activity as they stand.
     */
    public void setData(String storyID, int chapter, Activity activity, String chapterTitle,
                        FanFicSQLHelper fanFicSQLHelper) {
        this.storyID = storyID;
        this.chapter = chapter;
        this.activity = activity;
        this.chapterTitle = chapterTitle;
        this.fanFicSQLHelper = fanFicSQLHelper;
    }

    public String getChapterHTML() {
        return chapterHTML;
    }

    public String getStoryTextID() {
        return storyTextID;
    }

    public String getUpdated() {
        return updated;
    }

    public String getFandom() {
        return fandom;
    }

    /**
     * True once the chapter HTML has been handed to the WebView; it stays false on any failure and
     * until the worker finishes.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
