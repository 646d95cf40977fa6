/*
 * Implements NameValuePair so that NameValueSpinnerAdapter can show getName, which here is the
 * label, while getValue returns the value sent for the filter.
 */
package com.aldenex.fanficme;

import org.apache.http.NameValuePair;

/**
 * One titles filter: the label shown and the value sent as l=value; set only in the constructor.
 */
public class TitlesSpinnerModel implements NameValuePair {

    private String label;
    private String value;

    public TitlesSpinnerModel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getName() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
