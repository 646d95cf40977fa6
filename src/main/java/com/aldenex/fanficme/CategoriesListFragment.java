/*
 * Shows categories as an expandable list built from the headers and children passed in through
 * setData, or a no-internet message when the network is not ready. Child taps go to the host
 * activity through CategoriesFragmentListener with the group and child positions, and the action
 * bar title is set through GeneralListener. Both listeners come from casting the activity in
 * onAttach, so the activity must implement both interfaces, and setData must run before
 * onCreateView.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class CategoriesListFragment extends Fragment {

    private ExpandableListView listView;
    private List<String> headersList;
    private HashMap<String, List<String>> childrenList;
    private GeneralListener generalListener;

    private CategoriesFragmentListener mListener;

    public CategoriesListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        generalListener.updateActionBarTitle(getString(R.string.title_categories));
        View returnView = inflater.inflate(R.layout.fragment_categories_list, container, false);
        listView = (ExpandableListView) returnView.findViewById(R.id.listview_categories);
        TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_categories_nointernet);

        if (!FanFicAccountUtils.isNetworkReady(getActivity())) {
            listView.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
        } else {
            noInternet.setVisibility(View.GONE);

            CategoriesListAdapter listAdapter = new CategoriesListAdapter(getActivity(), headersList, childrenList);
            listView.setAdapter(listAdapter);
            // Starts with the first group open and the second closed. The expand listener below
            // keeps at most one of these two open.
            listView.expandGroup(0);
            listView.collapseGroup(1);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    mListener.categoryNavigate(groupPosition, childPosition);
                    // Returning false leaves the tap unconsumed, so the list's default click
                    // handling still runs.
                    return false;
                }
            });
            listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Groups other than 0 and 1 expand without collapsing anything.
                    switch (groupPosition) {
                        case 0:
                            listView.collapseGroup(1);
                            break;

                        case 1:
                            listView.collapseGroup(0);
                            break;

                        default:
                            break;
                    }
                }
            });
        }
        return returnView;
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement these interfaces fails here with a ClassCastException.
        mListener = (CategoriesFragmentListener) activity;
        generalListener = (GeneralListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Only the navigation listener is cleared; generalListener stays set.
        mListener = null;
        super.onDetach();
    }

    public void setData(List<String> headersList, HashMap<String, List<String>> childrenList) {
        this.headersList = headersList;
        this.childrenList = childrenList;
    }

    public interface CategoriesFragmentListener {
        public void categoryNavigate(int headerID, int childID);
    }
}
