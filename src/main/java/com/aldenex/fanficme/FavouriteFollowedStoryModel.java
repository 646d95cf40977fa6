/*
 * Holds one story entry, its title, author name and the IDs of the story and its author, each set
 * only by the constructor and read through getters.
 */
package com.aldenex.fanficme;

public class FavouriteFollowedStoryModel {

    private String title;
    private String author;
    private String storyID;

    public String getAuthorID() {
        return authorID;
    }

    private String authorID;

    public FavouriteFollowedStoryModel(String title, String author, String storyID, String authorID) {
        this.title = title;
        this.author = author;
        this.storyID = storyID;
        this.authorID = authorID;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getStoryID() {
        return storyID;
    }
}
