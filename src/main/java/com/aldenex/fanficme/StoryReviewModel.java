/*
 * Immutable holder for one review's text, the reviewer's name and the displayed time, all kept as
 * strings and exposed only through getters.
 */
package com.aldenex.fanficme;

/**
 * One review: its text, the reviewer's name and the time shown; set only in the constructor.
 */
public class StoryReviewModel {
    private String review;
    private String username;
    private String time;

    public StoryReviewModel(String review, String username, String time) {
        this.review = review;
        this.username = username;
        this.time = time;
    }

    public String getReview() {
        return review;
    }

    public String getUsername() {
        return username;
    }

    public String getTime() {
        return time;
    }
}
