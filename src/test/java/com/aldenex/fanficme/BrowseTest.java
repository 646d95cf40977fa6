/*
 * Walks the browsing screens end to end: drawer rows and settings, a category to its titles and
 * then its stories, the crossover path through two title lists, and the stories list with its
 * details, paging and filters. Every test starts fresh with Host.start, acts on views found by id
 * in the activity, and waits on a condition with Host.until before asserting, because lists fill
 * after the click that asked for them. Host.site.outage makes the next requests fail so the error
 * toasts can be checked. The no-network case is set up through the ConnectivityManager shadow
 * instead.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Navigation, categories, crossovers and the stories list, against the stand-in site.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowseTest {

    @Test
    public void drawerRowsAndSettingsItemOpenTheirScreens() throws Exception {
        MainActivity activity = Host.start();
        // The order must match drawer rows 0 to 4, since row i is expected to open screens[i].
        Class<?>[] screens = {LoginFragment.class, CategoriesListFragment.class, SavedStoriesFragment.class,
                SearchFragment.class, DonateFragment.class};
        for (int row = 0; row < screens.length; row++) {
            Host.drawer(activity, row);
            assertEquals(screens[row], Host.screen(activity).getClass());
        }
        // Settings is opened from the options menu, not from the drawer.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.settle();
        assertEquals(SettingsFragment.class, Host.screen(activity).getClass());
    }

    @Test
    public void fanficCategoryToTitlesToStories() throws Exception {
        MainActivity activity = Host.start();
        // While the site can't be reached, the category says its titles failed to load.
        Host.site.outage = true;
        ((ExpandableListView) activity.findViewById(R.id.listview_categories)).performItemClick(null, 1, 0);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // outage is switched off before the assertions, so a failing check cannot leave it on.
        Host.site.outage = false;
        assertEquals("Failed to load titles.", ShadowToast.getTextOfLatestToast());
        // After a failed load the progress bar must be hidden, not left showing.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_fragment_titles_list).getVisibility());
        // Back leaves the failed titles screen so the same category can be tapped again while the
        // site answers.
        activity.onBackPressed();
        Host.settle();

        ((ExpandableListView) activity.findViewById(R.id.listview_categories)).performItemClick(null, 1, 0);
        Host.settle();
        ListView titles = (ListView) activity.findViewById(R.id.listview_titles);
        Host.until(() -> titles.getAdapter().getCount() > 0);
        assertEquals("Anime/Manga", Host.title(activity));
        assertEquals(Arrays.asList("Moon Knights", "Blade Academy", "Mecha Storm"), Host.texts(titles, android.R.id.text1));
        // text2 of a title row holds the story count in parentheses. Moon Knights shows "(7)", the
        // same total its stories list reaches after paging in the test below.
        assertEquals("(7)", ((TextView) Host.row(titles, 0).findViewById(android.R.id.text2)).getText().toString());

        // The letter filter: "M" keeps the titles that start with it.
        ((Spinner) activity.findViewById(R.id.spinner_titles_toshow)).setSelection(2);
        Host.until(() -> titles.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Moon Knights", "Mecha Storm"), Host.texts(titles, android.R.id.text1));

        titles.performItemClick(Host.row(titles, 0), 0, 0);
        Host.settle();
        ExpandableListView stories = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("Moon Knights", Host.title(activity));
        assertEquals(5, stories.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void crossoverCategoryToPartnersAndShowAll() throws Exception {
        MainActivity activity = Host.start();
        ExpandableListView categories = (ExpandableListView) activity.findViewById(R.id.listview_categories);
        categories.expandGroup(1);
        // Expanding group 1 must leave group 0 collapsed, so flat position 2 is the first child of
        // group 1: 0 is group 0, 1 is group 1 and 2 is its first child.
        assertTrue(!categories.isGroupExpanded(0));
        categories.performItemClick(null, 2, 0);
        Host.settle();
        ListView titles = (ListView) activity.findViewById(R.id.listview_fragment_cross);
        Host.until(() -> titles.getAdapter() != null && titles.getAdapter().getCount() > 0);
        assertEquals("Anime/Manga", Host.title(activity));
        assertEquals(Arrays.asList("Moon Knights", "Blade Academy", "Mecha Storm"), Host.texts(titles, android.R.id.text1));
        ((Spinner) activity.findViewById(R.id.spinner_crossover1_toshow)).setSelection(1);
        Host.until(() -> titles.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Blade Academy"), Host.texts(titles, android.R.id.text1));
        ((Spinner) activity.findViewById(R.id.spinner_crossover1_toshow)).setSelection(0);
        Host.until(() -> titles.getAdapter().getCount() == 3);

        // Picking a title opens the second list of partner titles; the title "Moon Knights +"
        // shows that only half of the pair has been chosen.
        titles.performItemClick(Host.row(titles, 0), 0, 0);
        Host.settle();
        ListView partners = (ListView) activity.findViewById(R.id.listview_fragment_cross_two);
        Host.until(() -> partners.getAdapter() != null && partners.getAdapter().getCount() > 0);
        assertEquals("Moon Knights +", Host.title(activity));
        assertEquals(Arrays.asList("Dragon Roads", "Space Patrol"), Host.texts(partners, android.R.id.text1));

        partners.performItemClick(Host.row(partners, 0), 0, 0);
        Host.settle();
        ExpandableListView stories = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("Moon Knights + Dragon Roads", Host.title(activity));
        assertEquals(2, stories.getExpandableListAdapter().getGroupCount());

        // Back returns to the partner list. Its show-all link lists every Moon Knights crossover,
        // 3 stories, against 2 for the single pair.
        activity.onBackPressed();
        Host.settle();
        activity.findViewById(R.id.textview_fragment_crossover_two_showall).performClick();
        Host.settle();
        ExpandableListView all = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        Host.until(() -> all.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals("Moon Knights Crossovers", Host.title(activity));
        assertEquals(3, all.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void storiesListDetailsSummaryLoadMoreAndFilters() throws Exception {
        MainActivity activity = Host.start();
        // Host.moonKnights opens the Moon Knights stories list and returns it.
        ExpandableListView stories = Host.moonKnights(activity);

        // Newest first: the top story's details and summary.
        stories.expandGroup(0);
        // The child view is built straight from the adapter with no recycled view, so its detail
        // fields can be read without scrolling.
        View details = stories.getExpandableListAdapter().getChildView(0, 0, true, null, stories);
        assertEquals("Lanterns", ((TextView) stories.getExpandableListAdapter().getGroupView(0, true, null, stories)
                .findViewById(R.id.textview_stories_parent_item_title)).getText().toString());
        // The genre keeps its leading space, the same form the parser gives (" Humor").
        assertEquals(" Romance", text(details, R.id.textview_stories_child_item_genre));
        // Only the year is checked, so the check does not depend on how the date is formatted.
        assertTrue(text(details, R.id.textview_stories_child_item_updated).contains("2015"));
        details.findViewById(R.id.textview_stories_child_item_view_summary).performClick();
        Host.settle();
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(summary.isShowing());

        // Load more while the site can't be reached: a toast, and the next tap asks for that page again.
        TextView loadMore = (TextView) activity.findViewById(R.id.textview_listview_footer_loadmore);
        Host.site.outage = true;
        loadMore.performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        Host.site.outage = false;
        assertEquals("Couldn't connect to FanFiction.net.", ShadowToast.getTextOfLatestToast());

        // Load more until the end.
        loadMore.performClick();
        Host.settle();
        Host.until(() -> stories.getExpandableListAdapter().getGroupCount() == 7);
        // A tap after the last page sets the footer status to "End" and adds nothing, so the count
        // stays at 7.
        loadMore.performClick();
        Host.settle();
        TextView status = (TextView) activity.findViewById(R.id.textview_stories_footer_status);
        Host.until(() -> status.getText().toString().equals("End"));
        assertEquals(7, stories.getExpandableListAdapter().getGroupCount());

        // Filters: rated T only, from page 1.
        Menu menu = (Menu) Host.field(Host.screen(activity), "menu");
        Host.until(() -> menu.findItem(R.id.action_show_stories_filters) != null);
        shadowOf(activity).clickMenuItem(R.id.action_show_stories_filters);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) filters.findViewById(R.id.spinner_stories_list_rating)).setSelection(3);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        ExpandableListView filtered = (ExpandableListView) activity.findViewById(R.id.listview_stories);
        // Rated T with page 1 reloaded leaves 2 of the 7 stories.
        Host.until(() -> filtered.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, filtered.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void withoutNetworkCategoriesShowNoInternet() throws Exception {
        MainActivity activity = Host.start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen opened by drawer row 1 shows its no-internet text and
        // hides the categories list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.drawer(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_fragment_categories_nointernet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listview_categories).getVisibility());
    }

    /**
     * The parent must contain a TextView with that id; otherwise findViewById returns null and the
     * call throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
