/*
 * Starts the app through Host, optionally opens one drawer row, then prints the action bar title
 * and the text of every visible view under the container. print walks the view tree depth-first,
 * so the output follows layout order, and list rows are indented one level deeper than the list
 * that holds them.
 */
package com.aldenex.fanficme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The start: runs the app in Robolectric, its host, with the stand-ins, and prints what the
 * screen shows. -Ddrawer=N opens drawer row N first (0 My Account ... 4 Donate).
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start();
        // Without -Ddrawer the start screen is printed as it is; a value that is not a number
        // makes parseInt throw and fails the run.
        String drawer = System.getProperty("drawer");
        if (drawer != null) {
            activity.drawerNavigate(Integer.parseInt(drawer));
        }
        Host.settle();
        Host.settle();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.findViewById(R.id.container), "");
    }

    /** Prints the texts of the visible views and of every row of a visible list. */
    private static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree, so hidden panes and GONE
        // lists print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with empty text falls through, but it is neither a list nor a ViewGroup, so
        // it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is built fresh from the adapter with no recycled view, so every row
                // prints, including rows scrolled off screen.
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
