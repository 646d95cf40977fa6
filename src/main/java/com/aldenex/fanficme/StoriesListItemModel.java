/*
 * Holds one story's listing data as plain strings, set once through the constructor and read
 * through getters. There are no setters, so an instance does not change after it is created.
 */
package com.aldenex.fanficme;

public class StoriesListItemModel {

    private String title;
    /**
     * The full summary, shown only in the adapter's summary dialog; the list rows show the other
     * fields.
     */
    private String description;
    private String author;
    private String authorID;
    private String storyID;
    private String rating;
    private String language;
    private String genre;
    /**
     * Counts, IDs and the updated date are kept as text ready for display; nothing here parses or
     * checks them.
     */
    private String chapterCount;
    private String wordCount;
    private String favsCount;
    private String followsCount;
    private String updated;
    private String fandom;

    /**
     * All fourteen parameters are Strings, so argument order alone decides which field each value
     * lands in, and swapping two arguments still compiles.
     */
    public StoriesListItemModel(String title, String description, String author, String authorID,
                                String storyID, String rating, String language, String genre,
                                String chapterCount, String wordCount, String favsCount,
                                String followsCount, String updated, String fandom) {
        this.title = title;
        this.description = description;
        this.author = author;
        this.authorID = authorID;
        this.storyID = storyID;
        this.rating = rating;
        this.language = language;
        this.genre = genre;
        this.chapterCount = chapterCount;
        this.wordCount = wordCount;
        this.favsCount = favsCount;
        this.followsCount = followsCount;
        this.updated = updated;
        this.fandom = fandom;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorID() {
        return authorID;
    }

    public String getStoryID() {
        return storyID;
    }

    public String getRating() {
        return rating;
    }

    public String getLanguage() {
        return language;
    }

    public String getGenre() {
        return genre;
    }

    public String getChapterCount() {
        return chapterCount;
    }

    public String getWordCount() {
        return wordCount;
    }

    public String getFavsCount() {
        return favsCount;
    }

    public String getFollowsCount() {
        return followsCount;
    }

    public String getUpdated() {
        return updated;
    }

    public String getFandom() {
        return fandom;
    }

}
