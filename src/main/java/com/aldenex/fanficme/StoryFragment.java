/*
 * Shows a story with one chapter per ViewPager page, and keeps the reading position, the offline
 * copy and the favourite state in step with the site and the local database. onCreateView picks
 * the source: it reuses an existing adapter, starts LoadStory when the network is ready, or else
 * reads a saved story's chapter titles from the database. LoadStory, SaveStory and ToggleFavourite
 * run on their own threads. They write shared fields such as chapterTitles, updated and fandom,
 * and post UI work back with runOnUiThread. onDestroy interrupts all three.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Reads a story: one StoryChapterFragment per chapter in a ViewPager, opened at the bookmarked
 * chapter. The menu saves or removes the story for offline reading, favourites it, and opens the
 * author, the reviews or fullscreen reading. setData must be called first.
 */
public class StoryFragment extends Fragment {

    private String title;
    private String storyID;
    private String authorID;
    private IInAppBillingService mService;
    /**
     * Given by setData, or fetched from the host in onCreateView when it is still null. Every
     * bookmark, save and chapter lookup in this class goes through it.
     */
    private FanFicSQLHelper fanFicSQLHelper;

    private Activity activity;
    private GeneralListener generalListener;
    private StoryFragmentListener mListener;

    /**
     * Filled from the story's first page online, or from the stored chapters offline.
     */
    private String[] chapterTitles;
    private String updated;
    private String fandom;
    /**
     * Created once by showChapters and kept across view recreation. Returning to the fragment then
     * rebuilds the pager from it without downloading the story again.
     */
    private StoryPagerAdapter adapter;

    /**
     * Replaced on every onCreateView, because each new view has its own pager.
     */
    private ViewPager viewPager;

    // Threads to be interrupted.
    private Thread loadStoryThread;
    /**
     * Written both by the menu handler and by LoadStory's worker thread. onDestroy therefore
     * interrupts only the save that was started last.
     */
    private Thread saveStoryThread;
    private Thread favouriteThread;

    public interface StoryFragmentListener {
        public void showAuthor(URI authorURI);
        public void showReviews(String storyID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag, the framework would never call onCreateOptionsMenu or
        // onOptionsItemSelected below.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first in this method, so title must already have been set by setData.
        generalListener.updateActionBarTitle(title);
        if (fanFicSQLHelper == null) {
            fanFicSQLHelper = generalListener.getSQLHelper();
        }
        View returnView = inflater.inflate(R.layout.fragment_story, container, false);
        viewPager = (ViewPager) returnView.findViewById(R.id.viewpager_fragment_story);
        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) returnView.findViewById(R.id.pagertitlestrip_fragment_story);
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_story_nointernet);

        // Theme 1 recolours the title strip. Any other value keeps the layout's colour.
        if (activity.getPreferences(Context.MODE_PRIVATE).getInt(getString(R.string.setting_theme), 0) == 1) {
            pagerTitleStrip.setBackgroundColor(0xFF4E4E4E);
        }

        // Checked in this order so that a view rebuilt from the back stack reuses the adapter
        // without touching the network or the database. The network is tried before the saved copy
        // so that a saved story still gets its update check.
        if (adapter != null) {
            showChapters();
        } else if (FanFicAccountUtils.isNetworkReady(activity)) {
            loadStoryThread = new Thread(new LoadStory());
            loadStoryThread.start();
        } else if (fanFicSQLHelper.isStorySaved(storyID)) {
            // A saved story reads its chapter titles from the database, so it opens offline.
            chapterTitles = fanFicSQLHelper.getChapterTitlesForSavedStory(storyID);
            showChapters();
        } else {
            // Neither a connection nor a saved copy is available, so the message replaces the
            // pager.
            noInternet.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
        return returnView;
    }

    /**
     * Sets up the pager at the bookmarked chapter. Every chapter paged to becomes the bookmark.
     */
    private void showChapters() {
        if (adapter == null) {
            // Built from chapterTitles, so those must be filled before this call. The kept adapter
            // is reused on later calls.
            adapter = new StoryPagerAdapter(getChildFragmentManager(), storyID, chapterTitles, activity, fanFicSQLHelper);
        }
        viewPager.setAdapter(adapter);
        // Bookmarks are 1-based chapters; pager positions are 0-based.
        viewPager.setCurrentItem(fanFicSQLHelper.getStoryBookmark(storyID) - 1);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting page 0 stores bookmark 1, which keeps the database in the same 1-based
                // numbering that setCurrentItem above converts from.
                fanFicSQLHelper.bookmarkStory(storyID, position + 1);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only one of save and remove applies, depending on whether the story is saved.
        menu.add(0, R.id.action_save_story, 1, fanFicSQLHelper.isStorySaved(storyID)
                ? R.string.action_remove_story : R.string.action_save_story);
        menu.add(0, R.id.action_favourite_story, 2, R.string.action_favourite_story);
        menu.add(0, R.id.action_view_author, 3, R.string.action_view_author);
        menu.add(0, R.id.action_view_reviews, 4, R.string.action_view_reviews);
        menu.add(0, R.id.action_fullscreen, 5, R.string.action_fullscreen);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_story:
                // Removing unregisters the story in the database. invalidateOptionsMenu then
                // rebuilds the menu so that the item's label switches back to save.
                if (fanFicSQLHelper.isStorySaved(storyID)) {
                    fanFicSQLHelper.unregisterStory(storyID);
                    Toast.makeText(activity, R.string.toast_story_removed, Toast.LENGTH_SHORT).show();
                    activity.invalidateOptionsMenu();
                } else if (chapterTitles != null) {
                    // Passes the fandom that LoadStory read from the first page.
                    saveStoryThread = new Thread(new SaveStory(fandom));
                    saveStoryThread.start();
                }
                return true;
            case R.id.action_favourite_story:
                favouriteThread = new Thread(new ToggleFavourite());
                favouriteThread.start();
                return true;
            case R.id.action_view_author:
                try {
                    // The author page URI is built from authorID. A URISyntaxException is only
                    // printed, and the item still counts as handled.
                    mListener.showAuthor(new URI("https://m.fanfiction.net/u/" + authorID));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_view_reviews:
                mListener.showReviews(storyID);
                return true;
            case R.id.action_fullscreen:
                generalListener.goFullscreen();
                return true;
            default:
                // Items this fragment did not add are passed on to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException.
        generalListener = (GeneralListener) activity;
        mListener = (StoryFragmentListener) activity;
        // Kept so the worker threads can reach getString, the preferences and runOnUiThread
        // without going through getActivity.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // interrupt only sets a flag. SaveStory checks it before each chapter, and LoadStory and
        // ToggleFavourite check it before posting to the UI, so a download already under way runs
        // to its end.
        if (loadStoryThread != null) loadStoryThread.interrupt();
        if (saveStoryThread != null) saveStoryThread.interrupt();
        if (favouriteThread != null) favouriteThread.interrupt();
        super.onDestroy();
    }

    public void setData(String title, String storyID, String authorID, IInAppBillingService mService,
                        FanFicSQLHelper fanFicSQLHelper) {
        // Must run before the fragment is shown, because onCreateView and every worker read these
        // fields. A null fanFicSQLHelper is later filled in from the host.
        this.title = title;
        this.storyID = storyID;
        this.authorID = authorID;
        this.mService = mService;
        this.fanFicSQLHelper = fanFicSQLHelper;
    }

    /**
     * Downloads one chapter page, joined into one line as the parser expects.
     */
    private String downloadChapterPage(int chapter) throws IOException, URISyntaxException {
        // Each call uses a new DefaultHttpClient with no cookies. The URI is story_url_root, then
        // storyID, then "/" and the chapter, so story "1012" at chapter 2 ends in "1012/2".
        HttpResponse response = new DefaultHttpClient().execute(
                new HttpGet(new URI(activity.getString(R.string.story_url_root) + storyID + "/" + chapter)));
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String temp, page = "";
        // readLine drops line breaks, so the lines are joined with nothing between them.
        while ((temp = reader.readLine()) != null) {
            page += temp;
        }
        return page;
    }

    /**
     * Reads the chapter titles, date and fandom from the first chapter's page. A saved story whose
     * date changed on the site has its chapters cleared and is saved again with the new date.
     */
    private class LoadStory implements Runnable {
        public void run() {
            try {
                String storyPage = downloadChapterPage(1);
                // These fields are written on this worker thread and later read on the UI thread
                // by showChapters and SaveStory.
                chapterTitles = FanFicParser.getChapterTitlesFromStoryPage(storyPage);
                updated = FanFicParser.getUpdatedDateFromStoryPage(storyPage);
                fandom = FanFicParser.getFandomFromStory(storyPage);
                // isInterrupted keeps the flag that onDestroy set, so the check below still sees it.
                if (!Thread.currentThread().isInterrupted() && fanFicSQLHelper.isStorySaved(storyID)
                        && fanFicSQLHelper.storyHasUpdate(storyID, updated)) {
                    Log.i("StoryFragment:LoadStory", "Saved story updated from "
                            + fanFicSQLHelper.getUpdatedForSavedStory(storyID) + " to " + updated);
                    // Clearing the stored chapters makes SaveStory's "not stored yet" check
                    // download every chapter again. The fandom comes from the saved record, not
                    // from the page.
                    fanFicSQLHelper.clearChapters(storyID);
                    saveStoryThread = new Thread(new SaveStory(fanFicSQLHelper.getFandomForSavedStory(storyID)));
                    saveStoryThread.start();
                }
            } catch (IOException e) {
                // On a failed download, chapterTitles keeps its earlier value, which is null on a
                // first load, and the UI step below falls back to the database.
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Thread.interrupted clears the flag as it reads it. After onDestroy has interrupted
            // this thread, no UI work is posted.
            if (!Thread.interrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back may have removed the fragment after this was posted.
                        if (getActivity() == null) return;
                        // A failed download falls back to the stored chapters of a saved story.
                        if (chapterTitles == null) {
                            chapterTitles = fanFicSQLHelper.getChapterTitlesForSavedStory(storyID);
                        }
                        showChapters();
                    }
                });
            }
        }
    }

    /**
     * Stores every chapter, downloading those not stored yet, then registers the story.
     */
    private class SaveStory implements Runnable {
        /**
         * Given by the caller rather than read from the outer fandom field, so a re-save after an
         * update keeps the fandom already stored.
         */
        private String fandom;

        public SaveStory(String fandom) {
            this.fandom = fandom;
        }

        public void run() {
            try {
                // Chapters are 1-based here while chapterTitles is 0-based, so chapter 1 takes
                // chapterTitles[0] and the last chapter equals the array length.
                for (int chapter = 1; chapter <= chapterTitles.length; chapter++) {
                    // An interrupt stops the loop between chapters, and the story is then not
                    // registered. Chapters already stored stay in the database.
                    if (Thread.interrupted()) return;
                    // Chapters already in the database are skipped, so a save that was stopped
                    // halfway resumes at the first missing chapter.
                    if (fanFicSQLHelper.getChapter(storyID, chapter) == null) {
                        String chapterPage = downloadChapterPage(chapter);
                        ChapterModel chapterModel = new ChapterModel(chapterTitles[chapter - 1],
                                FanFicParser.getChapter(chapterPage), FanFicParser.getStoryTextId(chapterPage));
                        // The ChapterModel is built with the chapter's title, its parsed text and
                        // its text id, but only the name and the content are stored.
                        fanFicSQLHelper.storeChapter(storyID, chapter, chapterModel.getName(), chapterModel.getContent());
                    }
                }
                // Registration happens only after every chapter is stored, so isStorySaved turns
                // true only for a complete copy.
                fanFicSQLHelper.registerStory(title, storyID, updated, authorID, fandom);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.toast_story_saved, Toast.LENGTH_SHORT).show();
                        // Rebuilding the menu switches the save item's label to remove.
                        activity.invalidateOptionsMenu();
                    }
                });
            } catch (IOException e) {
                // A failed download ends the whole save, with nothing registered and no toast
                // shown.
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the story from the account's favourites if it is there, or adds it, with the stored
     * login cookies.
     */
    private class ToggleFavourite implements Runnable {
        public void run() {
            // The same two-cookie store as the account screens.
            CookieStore cookieStore = new BasicCookieStore() {{
                addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_1), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_1), "")) {{
                    setDomain(activity.getString(R.string.login_cookie_domain));
                }});
                addCookie(new BasicClientCookie(activity.getString(R.string.login_cookie_2), activity.getPreferences(Context.MODE_PRIVATE).getString(activity.getString(R.string.login_cookie_2), "")) {{
                    setDomain(activity.getString(R.string.login_cookie_domain));
                }});
            }};
            // Starts as the failure message, so an exception and a false result from a helper both
            // end in the failure toast.
            int message = R.string.toast_story_favourite_failed;
            try {
                // Checks the current state first, then does the opposite: a favourited story is
                // removed, and any other story is added.
                if (FanFicAccountUtils.isStoryFavourited(cookieStore, storyID, activity)) {
                    if (FanFicAccountUtils.removeStoryFromFavourites(cookieStore, storyID, activity))
                        message = R.string.toast_story_unfavourited;
                } else if (FanFicAccountUtils.addStoryToFavourites(cookieStore, storyID, activity)) {
                    message = R.string.toast_story_favourited;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            final int toast = message;
            // Reading the flag clears it. When onDestroy has interrupted the thread, no toast is
            // shown.
            if (!Thread.interrupted()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
