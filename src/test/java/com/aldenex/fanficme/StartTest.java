package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsCategoriesAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
        ExpandableListView categories = (ExpandableListView) activity.findViewById(R.id.listview_categories);
        assertEquals(2, categories.getExpandableListAdapter().getGroupCount());
        assertEquals(9, categories.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(9, categories.getExpandableListAdapter().getChildrenCount(1));
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(5, drawer.getAdapter().getCount());
        TextView donate = (TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(android.R.id.text1);
        assertEquals("Donate", donate.getText().toString());
    }
}
