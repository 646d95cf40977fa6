package com.aldenex.fanficme;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrowseTest {

    @Test
    public void fanficCategoryToStories() throws Exception {
        MainActivity activity = Host.start();
        ExpandableListView categories = (ExpandableListView) activity.findViewById(R.id.listview_categories);
        categories.performItemClick(null, 1, 0);
        Host.settle();
        assertEquals("Anime/Manga", activity.getSupportActionBar().getTitle());
        Host.settle();
        ListView titles = (ListView) activity.findViewById(R.id.listview_titles);
        System.out.println("titles count " + titles.getAdapter().getCount() + " vis " + titles.getVisibility());
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_titles_toshow);
        System.out.println("spinner count " + spinner.getAdapter().getCount()+" sel "+spinner.getSelectedItemPosition()+" laid "+spinner.isLaidOut()+" w "+spinner.getWidth()+" attached "+spinner.isAttachedToWindow());
    }
}
