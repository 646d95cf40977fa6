/*
 * Holds one list row, a label, a count kept as text and the URI the row points to, all set once in
 * the constructor.
 */
package com.aldenex.fanficme;

import java.net.URI;

public class LabelCountListItemModel {

    private String label;
    private String count;
    private URI uri;

    public LabelCountListItemModel(String label, String count, URI uri) {
        this.label = label;
        this.count = count;
        this.uri = uri;
    }

    public String getLabel() {
        return label;
    }

    public String getCount() {
        return count;
    }

    public URI getUri() {
        return uri;
    }
}
