package com.aldenex.fanficme;

/**
 * One titles filter: the label shown and the value sent as l=value; set only in the constructor.
 */
public class TitlesSpinnerModel {

    private String label;
    private String value;

    public TitlesSpinnerModel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
