/*
 * Feeds an ExpandableListView two levels of plain text. A group position indexes headersList, and
 * that header string is the key for the group's children in childrenList. Both levels are drawn by
 * label, which inflates a stock one-line layout only when no recycled view is passed, then sets
 * its text1. Ids are bare positions and are declared unstable.
 */
package com.aldenex.fanficme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the headers; each group's children are the list stored under its header text.
 */
public class CategoriesListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> headersList;
    private HashMap<String, List<String>> childrenList;

    public CategoriesListAdapter(Context context, List<String> headersList, HashMap<String, List<String>> childrenList) {
        this.context = context;
        this.headersList = headersList;
        this.childrenList = childrenList;
    }

    @Override
    public int getGroupCount() {
        return headersList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in childrenList makes get return null, and this call then throws
        // NullPointerException. An empty list gives a group with zero children.
        return childrenList.get(headersList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headersList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenList.get(headersList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (the first child of every group has id 0), which
        // hasStableIds returning false allows.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return label(convertView, android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return label(convertView, android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition));
    }

    /**
     * Both stock layouts have a TextView with id text1, and that is all this method relies on when
     * it rewrites a recycled view. The layout is inflated with a null parent, so the layout's root
     * layout params are not applied.
     */
    private View label(View view, int layout, String text) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layout, null);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }

    /**
     * Children must be selectable, or the list's child click listener never fires.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
