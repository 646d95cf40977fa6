/*
 * Holds one author row for the list: the display name, the id used to build the profile link, and
 * the story count as text, all set once in the constructor.
 */
package com.aldenex.fanficme;

public class FavouriteFollowedAuthorModel {
	private String author;
	private String authorID;
	private String storyCount;
	
	public FavouriteFollowedAuthorModel (String author, String authorID, String storyCount) {
		this.author = author;
		this.authorID = authorID;
		this.storyCount = storyCount;
	}
	
	public String getAuthor () {
		return author;
	}
	
	public String getAuthorID () {
		return authorID;
	}
	
	public String getStoryCount () {
		return storyCount;
	}
}
