/*
 * Builds MainActivity without Host.start(), so neither FanFictionSite nor billing is running, and
 * checks the categories and drawer present right after setup. It then recreates an activity left
 * on Saved Stories and checks that the restored screen and its drawer still navigate.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsCategoriesAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
        ExpandableListView categories = (ExpandableListView) activity.findViewById(R.id.listview_categories);
        // Two category groups of nine entries each.
        assertEquals(2, categories.getExpandableListAdapter().getGroupCount());
        assertEquals(9, categories.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(9, categories.getExpandableListAdapter().getChildrenCount(1));
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(5, drawer.getAdapter().getCount());
        // Row 4 is Donate, the same index the other tests pass to Host.drawer.
        TextView donate = (TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(android.R.id.text1);
        assertEquals("Donate", donate.getText().toString());

        // Recreated from its saved state on Saved Stories, as after a process restore: the drawer
        // still navigates.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 2 is Saved Stories. idle() runs the posted fragment transaction before recreating.
        controller.get().drawerNavigate(2);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() tears the activity down and rebuilds it from its saved state, so the fragment
        // manager brings back Saved Stories.
        MainActivity restored = controller.recreate().get();
        assertEquals(SavedStoriesFragment.class, Host.screen(restored).getClass());
        ListView restoredDrawer = (ListView) restored.findViewById(R.id.drawer_list);
        // Tapping row 3 must still switch screens, to Search, in the rebuilt activity.
        restoredDrawer.performItemClick(restoredDrawer.getAdapter().getView(3, null, restoredDrawer), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SearchFragment.class, Host.screen(restored).getClass());
    }
}
