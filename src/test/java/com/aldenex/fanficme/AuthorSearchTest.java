/*
 * Drives the author screen and the search screen through the running activity and checks what
 * their pages and lists show. Each test starts the app with Host.start and moves on by menu items,
 * drawer rows and clicks. Before asserting, it waits on a condition passed to Host.until, because
 * the results arrive after the click that asked for them. search is shared with other tests: it
 * picks story or author mode, types the query and presses the search button. Setting
 * Host.site.outage around one request makes that request fail, so the error path can be checked.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The author screen and search, against the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthorSearchTest {

    @Test
    public void authorBioStoriesFavouritesAndAnotherAuthor() throws Exception {
        MainActivity activity = Host.start();
        // Opens the MOONLIT_PRANKS story from the Moon Knights list; StoryTest.openedStory holds
        // the checks that the reader is showing.
        Host.read(activity, Host.moonKnights(activity), StoryTest.MOONLIT_PRANKS);
        StoryTest.openedStory(activity);
        shadowOf(activity).clickMenuItem(R.id.action_view_author);
        // The action bar title becomes the author's name once the author page has loaded, so the
        // test waits on it before reading the pages.
        Host.until(() -> "Quill Writer".equals(Host.title(activity)));
        assertEquals(AuthorFragment.class, Host.screen(activity).getClass());

        // Page 0 of the author pager holds the bio WebView; the HTML it was given is read back
        // from the shadow's last loadData call.
        WebView bio = (WebView) Host.page(activity, R.id.viewpager_fragment_author, 0).findViewById(R.id.webview_author_bio_bio);
        Host.until(() -> shadowOf(bio).getLastLoadData() != null);
        assertTrue(shadowOf(bio).getLastLoadData().data.contains("Joined 1/2/2010"));
        // Pages 1 and 2 use the same list id, listview_author_submitted, so each list is looked up
        // inside its own page: page 1 has 7 groups and page 2 has 1.
        ExpandableListView submitted = (ExpandableListView) Host.page(activity, R.id.viewpager_fragment_author, 1)
                .findViewById(R.id.listview_author_submitted);
        Host.until(() -> submitted.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(7, submitted.getExpandableListAdapter().getGroupCount());
        ExpandableListView favourites = (ExpandableListView) Host.page(activity, R.id.viewpager_fragment_author, 2)
                .findViewById(R.id.listview_author_submitted);
        Host.until(() -> favourites.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(1, favourites.getExpandableListAdapter().getGroupCount());
        // Page 3 lists favourite authors. Tapping "Ink Dreamer" loads that author in place, and
        // the change of title confirms it.
        ListView authors = (ListView) Host.page(activity, R.id.viewpager_fragment_author, 3)
                .findViewById(R.id.listview_author_favourited_authors);
        Host.until(() -> authors.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Ink Dreamer"), Host.texts(authors, android.R.id.text1));

        authors.performItemClick(Host.row(authors, 0), 0, 0);
        Host.until(() -> "Ink Dreamer".equals(Host.title(activity)));
    }

    /**
     * storyOrAuthor is a spinner position: 0 searches stories and 1 searches authors, as the calls
     * below use it. settle runs after the selection so the mode change has been handled before the
     * query is typed and sent.
     */
    static void search(MainActivity activity, String query, int storyOrAuthor) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.spinner_search_fragment_storyauthor)).setSelection(storyOrAuthor);
        Host.settle();
        ((EditText) activity.findViewById(R.id.edittext_search_fragment_query)).setText(query);
        activity.findViewById(R.id.button_search_fragment_search).performClick();
        Host.settle();
    }

    @Test
    public void searchStoriesNextPageFiltersAndAuthors() throws Exception {
        MainActivity activity = Host.start();
        Host.drawer(activity, 3);
        assertEquals("Search", Host.title(activity));
        ExpandableListView stories = (ExpandableListView) activity.findViewById(R.id.listview_search_fragment_stories_results);
        // While the site can't be reached: a toast, and the search button works again.
        Host.site.outage = true;
        search(activity, "the", 0);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        Host.site.outage = false;
        assertEquals("Couldn't connect to FanFiction.net.", ShadowToast.getTextOfLatestToast());
        // The same search is run again and must now succeed, which shows the button works after
        // the failure; the first page has 5 results.
        search(activity, "the", 0);
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() == 5);

        // The footer loads the next page of the same search.
        Host.row(stories, stories.getAdapter().getCount() - 1).performClick();
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() > 5);
        assertEquals(10, stories.getExpandableListAdapter().getGroupCount());

        // Filters come from the results page; Apply searches again from page 1 with them.
        Menu menu = (Menu) Host.field(Host.screen(activity), "menu");
        Host.until(() -> menu.findItem(R.id.action_show_search_filters) != null);
        shadowOf(activity).clickMenuItem(R.id.action_show_search_filters);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        Spinner rating = (Spinner) filters.findViewById(R.id.spinner_search_fragment_rating);
        // Rating position 4 leaves a single story, "Broken Armour". One group rather than 11 shows
        // that Apply restarted from page 1 instead of appending to the 10 already shown.
        rating.setSelection(4);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, stories.getExpandableListAdapter().getGroupCount());
        assertEquals("Broken Armour", ((StoriesListItemModel) stories.getExpandableListAdapter().getGroup(0)).getTitle());

        // The type spinner offers the story types; crossovers only keeps the two crossovers.
        filters.show();
        Spinner type = (Spinner) filters.findViewById(R.id.spinner_search_fragment_type);
        List<String> types = new ArrayList<String>();
        // The type adapter holds NameValuePair items; their names, with the "Type" heading first,
        // are compared in order.
        for (int i = 0; i < type.getAdapter().getCount(); i++) types.add(((NameValuePair) type.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("Type", "All stories", "No crossovers", "Crossovers only"), types);
        rating.setSelection(0);
        type.setSelection(3);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, stories.getExpandableListAdapter().getGroupCount());

        // A story from the results opens in the reader.
        search(activity, "dragon", 0);
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() == 1);
        Host.read(activity, stories, 0);
        StoryTest.openedStory(activity);
        assertEquals("Dragons Under the Moon", Host.title(activity));

        // Authors, and one of them opened.
        activity.onBackPressed();
        Host.settle();
        search(activity, "reader", 1);
        ListView authors = (ListView) activity.findViewById(R.id.listview_search_fragment_authors_results);
        // The wait needs the author list visible with more than one adapter row, while Host.texts
        // returns a single name, so the adapter holds one row more than the names checked.
        Host.until(() -> authors.getVisibility() == View.VISIBLE && authors.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("Moss Reader"), Host.texts(authors, android.R.id.text1));
        // Apply on author results shows them once.
        Host.until(() -> menu.findItem(R.id.action_show_search_filters) != null);
        shadowOf(activity).clickMenuItem(R.id.action_show_search_filters);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Thread) Host.field(Host.screen(activity), "searchThread")).join();
        Host.settle();
        assertEquals(Arrays.asList("Moss Reader"), Host.texts(authors, android.R.id.text1));
        authors.performItemClick(Host.row(authors, 0), 0, 0);
        Host.until(() -> "Moss Reader".equals(Host.title(activity)));
    }
}
