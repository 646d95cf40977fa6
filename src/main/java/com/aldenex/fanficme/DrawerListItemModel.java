/*
 * Immutable pair of an icon drawable resource id and a label, which DrawerListAdapter reads to
 * draw each drawer row.
 */
package com.aldenex.fanficme;

/**
 * One drawer row: an icon resource and its label, both set only in the constructor.
 */
public class DrawerListItemModel {

    private int icon;
    private String label;

    public DrawerListItemModel(int icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public int getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
