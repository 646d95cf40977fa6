/*
 * Exercises the story screens end to end through Host against FanFictionSite. It covers reading
 * Moonlit Pranks (id 1001) from the Moon Knights list, saving it and reading it offline,
 * favouriting The Silver Oath (id 1002) after login, and paging reviews. Failures are provoked by
 * setting the site's outage flag around one action and clearing it once the toast appears. Waits
 * use Host.until, because pages, chapters and lists fill from worker threads.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import standin.FanFictionSite;

/**
 * Reading, saving, favouriting and the reviews of a story, against the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StoryTest {
    /** Moonlit Pranks, three chapters, fifth on the Moon Knights list. */
    static final int MOONLIT_PRANKS = 4;

    /**
     * Needs an open story screen whose pager uses StoryPagerAdapter; otherwise the cast throws.
     */
    static StoryChapterFragment chapter(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_fragment_story);
        return (StoryChapterFragment) ((StoryPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /**
     * If the wait times out, this can return null or a pager with no adapter, and the caller's
     * next use fails.
     */
    static ViewPager openedStory(MainActivity activity) throws InterruptedException {
        Host.until(() -> activity.findViewById(R.id.viewpager_fragment_story) != null
                && ((ViewPager) activity.findViewById(R.id.viewpager_fragment_story)).getAdapter() != null);
        return (ViewPager) activity.findViewById(R.id.viewpager_fragment_story);
    }

    @Test
    public void readChaptersBookmarkAndFullscreen() throws Exception {
        MainActivity activity = Host.start();
        // Committed before the story opens, so chapter styling sees the dark theme without a
        // restart.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt(activity.getString(R.string.setting_theme), 1).commit();
        ExpandableListView stories = Host.moonKnights(activity);
        Host.read(activity, stories, MOONLIT_PRANKS);
        ViewPager pager = openedStory(activity);
        assertEquals("Moonlit Pranks", Host.title(activity));
        // Three chapters, with page titles numbered from 1, as "2. Buckets" on page 1 shows.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("2. Buckets", pager.getAdapter().getPageTitle(1));
        assertEquals(0, pager.getCurrentItem());
        // Chapter text arrives asynchronously; isLoaded() turns true once it is in.
        Host.until(() -> chapter(activity, 0).isLoaded());
        assertTrue(chapter(activity, 0).getChapterHTML().contains("night watch"));
        // In the dark theme the chapter shown is styled once, and the cache keeps the site's HTML.
        assertEquals(2, chapter(activity, 0).getChapterHTML().split("color:#FFFFFF").length);
        // The database counts chapters from 1 while pager positions count from 0, so chapter 1 is
        // page 0. Stored HTML must lack the dark styling.
        assertFalse(activity.getSQLHelper().getChapter("1001", 1).contains("color:#FFFFFF"));

        // A chapter that can't be fetched says so, and its spinner stops.
        Host.site.outage = true;
        // Page 2 is chapter 3, fetched while the site refuses.
        pager.setCurrentItem(2);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Cleared before the asserts, so the rest of this test reaches the site again.
        Host.site.outage = false;
        assertEquals("Couldn't connect to FanFiction.net.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, chapter(activity, 2).getView().findViewById(R.id.progressbar_fragment_chapter).getVisibility());
        // The bookmark follows the page shown even though its fetch failed: page 2 is stored as
        // chapter 3.
        assertEquals(3, activity.getSQLHelper().getStoryBookmark("1001"));
        activity.onBackPressed();
        Host.settle();
        Host.read(activity, (ExpandableListView) activity.findViewById(R.id.listview_stories), MOONLIT_PRANKS);
        // Reopening starts on the bookmarked page.
        assertEquals(2, openedStory(activity).getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.action_fullscreen);
        // Fullscreen hides the action bar.
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        Host.settle();
        // The first back only leaves fullscreen and keeps StoryFragment on screen.
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(StoryFragment.class, Host.screen(activity).getClass());
    }

    /**
     * Back is pressed before the story's request has finished, and its late result must not move
     * the screen.
     */
    @Test
    public void backWhileTheStoryLoadsReturnsToTheStoriesList() throws Exception {
        MainActivity activity = Host.start();
        ExpandableListView stories = Host.moonKnights(activity);
        stories.getExpandableListAdapter().getGroupView(MOONLIT_PRANKS, false, null, stories)
                .findViewById(R.id.imageview_stories_parent_item_read).performClick();
        // idle() runs only the click's posted work. Host.settle would give the fetch time to
        // finish first.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        Host.settle();
        assertEquals(StoriesListFragment.class, Host.screen(activity).getClass());
    }

    @Test
    public void saveReadOfflineRefreshOnUpdateAndRemove() throws Exception {
        MainActivity activity = Host.start();
        FanFicSQLHelper database = activity.getSQLHelper();
        Host.read(activity, Host.moonKnights(activity), MOONLIT_PRANKS);
        openedStory(activity);
        // The save item toggles. This first tap saves, and the tap near the end removes.
        shadowOf(activity).clickMenuItem(R.id.action_save_story);
        Host.until(() -> database.isStorySaved("1001"));
        // Chapter 3 is stored as well, so saving fetches every chapter, and the fandom is kept
        // with it.
        assertTrue(database.getChapter("1001", 3).contains("captain"));
        assertEquals("Moon Knights", database.getFandomForSavedStory("1001"));

        // Offline, Saved Stories opens it from the database.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how offline looks to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.drawer(activity, 2);
        ListView saved = (ListView) activity.findViewById(R.id.listview_saved_stories);
        // Exactly one saved story, the one just saved.
        Host.until(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);
        Host.row(saved, 0).performClick();
        Host.settle();
        ViewPager pager = openedStory(activity);
        assertEquals(3, pager.getAdapter().getCount());
        Host.until(() -> chapter(activity, 0).isLoaded());
        // This text can only come from the database, since the app sees no network.
        assertTrue(chapter(activity, 0).getChapterHTML().contains("night watch"));

        // Online again after the story was updated on the site: its chapters are stored anew.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The site's story object is changed in place, with a newer updated date than the saved
        // one.
        FanFictionSite.Story story = Host.site.stories.get("1001");
        String updated = story.updated;
        story.updated = "6/1/2016";
        try {
            database.storeChapter("1001", 3, "3. Caught", "outdated");
            Host.drawer(activity, 2);
            Host.row((ListView) activity.findViewById(R.id.listview_saved_stories), 0).performClick();
            // Waits until the saved date has caught up with the site's.
            Host.until(() -> "6/1/2016".equals(database.getUpdatedForSavedStory("1001")));
            assertTrue(database.getChapter("1001", 3).contains("captain"));
        } finally {
            // Restored even if an assertion fails, so the site's story is left as it was found.
            story.updated = updated;
        }

        shadowOf(activity).clickMenuItem(R.id.action_save_story);
        // Checked without settling, so removal happens within the tap itself.
        assertFalse(database.isStorySaved("1001"));
        // Chapters go with the story; a missing chapter reads as null.
        assertNull(database.getChapter("1001", 3));
        assertEquals("Saved story removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteAndUnfavouriteWhileLoggedIn() throws Exception {
        MainActivity activity = Host.start();
        // Host.login fills the form and plays the browser, leaving the account screen shown.
        Host.login(activity, "page@example.com", "secret3");
        View followed = Host.page(activity, R.id.viewpager_fragment_my_account, 2);
        ListView list = (ListView) followed.findViewById(R.id.listview_favourite_followed_stories);
        Host.until(() -> list.getAdapter().getCount() > 0);
        // Row 0 of page 2's list is The Silver Oath.
        Host.row(list, 0).performClick();
        openedStory(activity);
        assertEquals("The Silver Oath", Host.title(activity));

        shadowOf(activity).clickMenuItem(R.id.action_favourite_story);
        Host.until(() -> "Story added to favourites.".equals(ShadowToast.getTextOfLatestToast()));
        // The site records the favourite under this list key by story id.
        assertTrue(Host.site.lists.get("fav_story 503").contains("1002"));
        shadowOf(activity).clickMenuItem(R.id.action_favourite_story);
        // A second tap on the same item removes the favourite.
        Host.until(() -> "Story removed from favourites.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Host.site.lists.get("fav_story 503").contains("1002"));
    }

    @Test
    public void reviewsLoadMoreNoMoreAndNone() throws Exception {
        MainActivity activity = Host.start();
        ExpandableListView stories = Host.moonKnights(activity);
        // The story's child row carries the link to its reviews.
        stories.getExpandableListAdapter().getChildView(MOONLIT_PRANKS, 0, true, null, stories)
                .findViewById(R.id.textview_stories_child_item_view_reviews).performClick();
        Host.settle();
        // Back from another screen, the rebuilt view shows the reviews once and still loads more.
        ListView first = (ListView) activity.findViewById(R.id.listview_story_reviews);
        // More than one row means at least one review plus the footer.
        Host.until(() -> first.getAdapter() != null && first.getAdapter().getCount() > 1);
        // Going to Search and back rebuilds the reviews view, the case the comment above
        // describes.
        Host.drawer(activity, 3);
        activity.onBackPressed();
        Host.settle();
        ListView reviews = (ListView) activity.findViewById(R.id.listview_story_reviews);
        Host.until(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() > 1);
        // The footer is a row of its own.
        assertEquals(5 + 1, reviews.getAdapter().getCount());
        // Row 0 is the first review of the page.
        assertEquals("Page Turner", ((TextView) Host.row(reviews, 0)
                .findViewById(R.id.textview_story_review_listitem_username)).getText().toString());
        assertEquals("Loved the rooftop scene.", ((TextView) Host.row(reviews, 0)
                .findViewById(R.id.textview_story_review_listitem_review)).getText().toString().trim());
        // Row 2 is a review left without an account.
        assertEquals("Guest", ((TextView) Host.row(reviews, 2)
                .findViewById(R.id.textview_story_review_listitem_username)).getText().toString());
        // A page that can't be fetched says so, and the next tap asks for it again.
        Host.site.outage = true;
        // Load more while the site refuses must toast and leave the rows unchanged.
        activity.findViewById(R.id.textview_listview_footer_loadmore).performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        Host.site.outage = false;
        assertEquals("Couldn't connect to FanFiction.net.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.textview_listview_footer_loadmore).performClick();
        // The retried tap adds two reviews, 7 + 1 with the footer, so a failed page isn't counted
        // as loaded.
        Host.until(() -> reviews.getAdapter().getCount() == 7 + 1);
        activity.findViewById(R.id.textview_listview_footer_loadmore).performClick();
        Host.until(() -> "No more reviews.".equals(ShadowToast.getTextOfLatestToast()));
        // A tap that finds nothing leaves the count as it was.
        assertEquals(7 + 1, reviews.getAdapter().getCount());

        activity.onBackPressed();
        Host.settle();
        ExpandableListView again = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        // Story 0 on this list has no reviews on the site.
        again.getExpandableListAdapter().getChildView(0, 0, true, null, again)
                .findViewById(R.id.textview_stories_child_item_view_reviews).performClick();
        Host.until(() -> activity.findViewById(R.id.textview_fragment_story_reviews_no_reviews) != null
                && activity.findViewById(R.id.textview_fragment_story_reviews_no_reviews).getVisibility() == View.VISIBLE);
        // An empty result hides the list and shows the no-reviews text instead.
        assertEquals(View.GONE, activity.findViewById(R.id.listview_story_reviews).getVisibility());
    }
}
