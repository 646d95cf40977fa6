/*
 * Value holder for one chapter: the name, content and story text id are set once in the
 * constructor and only read back.
 */
package com.aldenex.fanficme;

public class ChapterModel {
    private String name;
    private String content;
    private String storyTextId;

    public ChapterModel(String name, String content, String storyTextId) {
        this.name = name;
        this.content = content;
        this.storyTextId = storyTextId;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getStoryTextId() {
        return storyTextId;
    }
}
