/*
 * Holds one saved story's four strings for the list, set once by the constructor and read through
 * getters; the label doubles as the story title when a row is tapped.
 */
package com.aldenex.fanficme;

public class SavedStoryListItemModel {
	private String label;
	private String storyID;
	private String authorID;
	private String fandom;
	
	public SavedStoryListItemModel(String label,String storyID,String authorID,String fandom) {
		this.label=label;
		this.storyID=storyID;
		this.authorID=authorID;
		this.fandom=fandom;
	}

	public String getStoryID() {
		return storyID;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getAuthorID() {
		return authorID;
	}
	
	public String getFandom() {
		return fandom;
	}
}
