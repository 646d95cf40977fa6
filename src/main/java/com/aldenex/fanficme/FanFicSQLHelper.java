/*
 * Keeps three SQLite tables for the reader: each story's last-read chapter, the text of downloaded
 * chapters, and the details of registered (saved) stories. openWriteableDatabase must run before
 * any other method here, because every query and write goes through the db field it sets;
 * closeDatabase releases that handle. Writes that replace data either delete and then insert, or
 * query and then update, so a story keeps one bookmark row, one registration row and one row per
 * chapter number. registerStory and storyHasUpdate both pass the "updated" text through
 * reformatUpdated, so the stored and incoming values compare in the same form.
 */
package com.aldenex.fanficme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * Helper for story bookmarks, saved chapters and registered stories.
 */
public class FanFicSQLHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes onUpgrade run on the next open, which drops all three tables and so
	 * discards every bookmark, chapter and registration.
	 */
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "FanFicMe.db";
	private Context context;
	/**
	 * Set only by openWriteableDatabase; all query and write methods below read it, so that call
	 * must come first.
	 */
	private SQLiteDatabase db;
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i ("FanFicSQLHelper:onCreate", "Creating database. Version: " + DATABASE_VERSION);
		db.execSQL(StoryBookmarksTable.SQL_CREATE_TABLE);
        db.execSQL(StoredChaptersTable.SQL_CREATE_TABLE);
        db.execSQL(RegisteredStoriesTable.SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i ("FanFicSQLHelper:onUpgrade", "Upgrading database from version " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + StoryBookmarksTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + RegisteredStoriesTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + StoredChaptersTable.TABLE_NAME);
		// onCreate is reused so the upgraded database ends up with the same empty schema as a
		// fresh install.
		onCreate(db);
	}
	
	public FanFicSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	public void openWriteableDatabase() {
		// On first open, getWritableDatabase runs onCreate or onUpgrade as the stored version
		// requires.
		db = this.getWritableDatabase();
	}
	
	public void closeDatabase() {
		db.close();
	}
	
	/*
	 * Saves the user's place in a story.
	 */
	
	public void bookmarkStory (String storyID, int chapter) {
		// Upsert: an empty or null id writes nothing. The chapter number is not range-checked, so
		// any int, including 0 or a negative, is stored as given.
		if (storyID == null || storyID.equals("")) {
			Log.e ("FanFicSQLHelper:bookmarkStory", "There was a problem with the parameters.\n" +
					"storyID:" + storyID + "\n" +
					"chapter:" + chapter);
			return;
		}
		// Check if the story exists in the database. If it does, replace with new storyPosition
		Cursor result = db.query(
			StoryBookmarksTable.TABLE_NAME,
			new String[] {StoryBookmarksTable.COLUMN_STORY_ID},
			StoryBookmarksTable.COLUMN_STORY_ID + "=?",
			new String[] {storyID},
			null, null, null);
		// Existing rows for the id get their chapter changed in place; otherwise one new row is
		// added, so repeated calls never create duplicates.
		if (result.getCount() > 0) {
			ContentValues values = new ContentValues();
			values.put(StoryBookmarksTable.COLUMN_CURRENT_CHAPTER, chapter);
			db.update(
				StoryBookmarksTable.TABLE_NAME,
				values,
				StoryBookmarksTable.COLUMN_STORY_ID + "=?",
				new String[] {storyID});
		} else {
			ContentValues values = new ContentValues();
			values.put(StoryBookmarksTable.COLUMN_STORY_ID, storyID);
			values.put(StoryBookmarksTable.COLUMN_CURRENT_CHAPTER, chapter);
			db.insert(StoryBookmarksTable.TABLE_NAME, null, values);
		}
		result.close();
	}
	
	public int getStoryBookmark (String storyID) {
		// Chapter 1 is returned when the id is invalid or the story has no bookmark, so callers
		// always get a usable chapter to open.
		int bookmark = 1;
		if (storyID != null && !storyID.equals("")) {
			Cursor result = db.query(
				StoryBookmarksTable.TABLE_NAME,
				new String[] {StoryBookmarksTable.COLUMN_CURRENT_CHAPTER},
				StoryBookmarksTable.COLUMN_STORY_ID + "=?",
				new String[] {storyID},
				null, null, null);
			if (result.getCount() > 0) {
				result.moveToFirst();
				// The first matching row is used; bookmarkStory keeps at most one per story.
				bookmark = result.getInt(result.getColumnIndex(StoryBookmarksTable.COLUMN_CURRENT_CHAPTER));
				result.close();
			} else {
				result.close();
			}
		} else {
			Log.e("FanFicSQLHelper", "There was a problem with the parameters.\n" +
					"storyID:" + storyID);
		}
		return bookmark;
	}
	
	/*
	 * Chapter saving methods, for if story is downloaded/registered.
	 */
	public void storeChapter(String storyID, int chapter, String chapterName, String content) {
		// All three strings must be non-empty or nothing is written; the chapter number itself is
		// not checked.
		if (storyID == null || storyID.equals("") ||
				content == null || content.equals("") ||
				chapterName == null || chapterName.equals("")) {
			Log.e ("FanFicSQLHelper:storeChapter", "There was a problem with the parameters.\n" +
					"storyID:" + storyID + "\n" +
					"chapter:" + chapter + "\n" +
					"chapterName:" + chapterName + "\n" +
					"content:" + ((content == null) ? "null" : "not null"));
		} else {
			// Delete the previous chapter if it exists.
			db.delete(StoredChaptersTable.TABLE_NAME,
					StoredChaptersTable.COLUMN_STORY_ID + "=? AND " + StoredChaptersTable.COLUMN_CHAPTER_NUM + "=?",
					new String[] {storyID, Integer.toString(chapter)});
			// Add current chapter.
			ContentValues values = new ContentValues();
			values.put(StoredChaptersTable.COLUMN_STORY_ID, storyID);
			values.put(StoredChaptersTable.COLUMN_CHAPTER_NUM, chapter);
			values.put(StoredChaptersTable.COLUMN_CHAPTER_CONTENT, content);
			values.put(StoredChaptersTable.COLUMN_CHAPTER_NAME, chapterName);
			db.insert(StoredChaptersTable.TABLE_NAME, null, values);
		}
	}
	
	public String getChapter (String storyID, int chapter) {
		// Stays null when the id is invalid or that chapter was never stored.
		String returnThis = null;
		if (storyID != null && !storyID.equals("")) {
			Cursor result = db.query(
				StoredChaptersTable.TABLE_NAME,
				new String[] {StoredChaptersTable.COLUMN_CHAPTER_CONTENT},
				StoredChaptersTable.COLUMN_STORY_ID + "=? AND " + StoredChaptersTable.COLUMN_CHAPTER_NUM + "=?",
				new String[] {storyID, Integer.toString(chapter)},
				null, null, null);
			if (result.getCount() > 0) {
				result.moveToFirst();
				returnThis = result.getString(result.getColumnIndex(StoredChaptersTable.COLUMN_CHAPTER_CONTENT));
				result.close();
			} else {
				result.close();
			}
		} else {
			Log.e ("FanFicSQLHelper:getChapter", "There was a problem with the parameters.\n" +
					"storyID:" + storyID + "\n" +
					"chapter:" + chapter);
		}
		return returnThis;
	}
		
	/*
	 * Methods for if story is registered (downloaded).
	 */
	public void registerStory (String title, String storyID, String updated, String authorID, String fandom) {
		// Add story to registered table
		if ((title == null || title.equals("")) ||
				(storyID == null || storyID.equals("")) ||
				(updated == null || updated.equals("")) ||
				(authorID == null || authorID.equals("")) ||
				(fandom == null || fandom.equals(""))) {
			// Nothing is stored if any of the five values is null or empty.
			Log.e ("FanFicSQLHelper:registerStory", "There was a problem with the parameters.\n +" +
					"title:" + title + "\n" +
					"storyID:" + storyID + "\n" +
					"updated:" + updated + "\n" +
					"authorID:" + authorID + "\n" +
					"fandom:" + fandom);
		} else {
			// Normalised before saving so a later storyHasUpdate call compares like with like,
			// e.g. "5/7" is saved as "5/7/" plus the current year.
			updated = reformatUpdated(updated);
			// Delete any copies of this story already present in the table.
			db.delete(RegisteredStoriesTable.TABLE_NAME,
					RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
					new String[] {storyID});
			// Prepare story for insertion.
			ContentValues values = new ContentValues();
			// _ID is not set; the story id column is what every lookup uses.
			values.put(RegisteredStoriesTable.COLUMN_TITLE, title);
			values.put(RegisteredStoriesTable.COLUMN_STORY_ID, storyID);
			values.put(RegisteredStoriesTable.COLUMN_UPDATED, updated);
			values.put(RegisteredStoriesTable.COLUMN_AUTHOR_ID, authorID);
			values.put(RegisteredStoriesTable.COLUMN_FANDOM, fandom);
			// Insert story.
			db.insert(RegisteredStoriesTable.TABLE_NAME, null, values);
		}
	}
	
	/**
	 * Only null is rejected, so an empty id still deletes any rows stored under an empty id.
	 * Bookmarks are left in place; only the registration and the chapters go.
	 */
	public void unregisterStory (String storyID) {
		if (storyID == null) {
			Log.e ("FanFicSQLHelper:unregisterStory", "storyID was null.");
		} else {
			// Remove story from registered table
			db.delete(RegisteredStoriesTable.TABLE_NAME,
					RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
					new String[] {storyID});
			// Remove all chapters
			clearChapters(storyID);
		}
	}
	
	/**
	 * True when the story is not registered or the stored "updated" text differs from the incoming
	 * one; false when the parameters are invalid or the texts match.
	 */
	public boolean storyHasUpdate (String storyID, String updated) {
		boolean returnThis = false;
		// If the story is registered, return if the "updated:" entry has changed
		if ((storyID == null) || (updated == null) || updated.equals(""))  {
			Log.e ("FanFicSQLHelper:storyHasUpdate", "There was a problem with the parameters.\n" +
					"storyID:" + storyID + "\n" +
					"updated:" + updated);
		} else {
			// Must get the same rewrite registerStory applied; otherwise "5/7" would never equal
			// the stored "5/7/" plus year.
			updated = reformatUpdated(updated);
			Cursor result = db.query(
				RegisteredStoriesTable.TABLE_NAME,
				new String[] {RegisteredStoriesTable.COLUMN_STORY_ID, RegisteredStoriesTable.COLUMN_UPDATED},
				RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
				new String[] {storyID},
				null, null, null);
			// An unregistered story counts as having an update.
			if (result.getCount() == 0) {
				Log.i ("FanFicSQLHelper:storyHasUpdate", "Story has not been registered before.");
				result.close();
				returnThis = true;
			} else {
				result.moveToFirst();
				// Any difference from the stored "Updated:" date counts as an update.
				Log.i ("FanFicSQLHelper:storyHasUpdate", "previous updated:" + result.getString(result.getColumnIndex(RegisteredStoriesTable.COLUMN_UPDATED)) + ", current updated:" + updated);
				// Plain string equality. An "ago" value becomes today's date, so it differs from a
				// stored earlier date and reports an update.
				if (result.getString(result.getColumnIndex(RegisteredStoriesTable.COLUMN_UPDATED)).equals(updated)) {
					Log.i ("FanFicSQLHelper:storyHasUpdate", "Story does not have an update.");
					result.close();
				} else {
					Log.i ("FanFicSQLHelper:storyHasUpdate", "Story has an update available.");
					result.close();
					returnThis = true;
				}
			}
		}
		return returnThis;
	}
	
	/*
	 * Returns all registered stories sorted by fandom and title, or null if there are none.
	 */
	public ArrayList<SavedStoryListItemModel> getSavedStories() {
		// Passing null for the columns returns them all. Rows are ordered by fandom, then by title
		// within each fandom.
		Cursor stories = db.query(
			RegisteredStoriesTable.TABLE_NAME,
			null,
			null,
			null, null, null,
			RegisteredStoriesTable.COLUMN_FANDOM + " ASC," +
				RegisteredStoriesTable.COLUMN_TITLE + " ASC",
			null);
		// Stays null, not an empty list, when nothing is registered.
		ArrayList<SavedStoryListItemModel> returnThis = null;
		if (stories.getCount() > 0) {
			returnThis = new ArrayList<SavedStoryListItemModel>();
			// A fresh cursor sits before the first row, so moveToNext visits every row, starting
			// with the first.
			while (stories.moveToNext()) {
				SavedStoryListItemModel newStory = new SavedStoryListItemModel (
						stories.getString(stories.getColumnIndex(RegisteredStoriesTable.COLUMN_TITLE)),
						stories.getString(stories.getColumnIndex(RegisteredStoriesTable.COLUMN_STORY_ID)),
						stories.getString(stories.getColumnIndex(RegisteredStoriesTable.COLUMN_AUTHOR_ID)),
						stories.getString(stories.getColumnIndex(RegisteredStoriesTable.COLUMN_FANDOM)));
				returnThis.add(newStory);
			}
		}
		stories.close();
		return returnThis;
	}
	
	/*
	 * Deletes all saved chapter content for the story.
	 */
	public void clearChapters (String storyID) {
		// Remove all chapters
		if (storyID == null) {
			// Only null is rejected; an empty id goes on to the delete.
			Log.e ("FanFicSQLHelper:clearChapters", "storyID was invalid.\n" +
					"storyID:" + storyID);
			return;
		}
		// Removes every stored chapter of the story at once.
		db.delete(StoredChaptersTable.TABLE_NAME,
			StoredChaptersTable.COLUMN_STORY_ID + "=?",
			new String[] {storyID});
	}
	
	/*
	 * In the Registered table or not.
	 */
	public boolean isStorySaved (String storyID) {
		// False both for an invalid id and for a story with no registration row.
		boolean returnThis = false;
		if (storyID == null || storyID.equals("")) {
			Log.e("FanFicSQLHelper:isStorySaved", "storyID was invalid.\n" +
					"storyID:" + storyID);
		} else {
			Cursor result = db.query(RegisteredStoriesTable.TABLE_NAME,
				new String[] {RegisteredStoriesTable.COLUMN_STORY_ID},
				RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
				new String[] {storyID},
				null, null, null);
			// Any matching row counts as saved.
			returnThis = result.getCount() > 0;
			result.close();
		}
		return returnThis;
	}
	
	/*
	 * Gets the fandom for a story using its storyID.
	 */
	public String getFandom (String storyID) {
		// Null for an invalid id or an unregistered story.
		String fandom = null;
		if (storyID == null || storyID.equals("")) {
			Log.e("FanFicSQLHelper:getFandom", "There was a problem with the parameters.\n" +
					"storyID:" + storyID);
		} else {
			Cursor result = db.query(
				RegisteredStoriesTable.TABLE_NAME,
				new String[] {RegisteredStoriesTable.COLUMN_FANDOM},
				RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
				new String[] {storyID},
				null, null, null);
			// On an empty cursor moveToNext returns false, so fandom stays null.
			if (result.moveToNext()) {
				fandom = result.getString(result.getColumnIndex(RegisteredStoriesTable.COLUMN_FANDOM));
			}
			result.close();
		}
		return fandom;
	}
	
	/**
	 * storyID is not checked. Titles come ordered by chapter number. With no rows the result is an
	 * empty array, not null.
	 */
	public String[] getChapterTitlesForSavedStory (String storyID) {
		Cursor result = db.query(
			StoredChaptersTable.TABLE_NAME,
			new String[] {StoredChaptersTable.COLUMN_CHAPTER_NAME},
			StoredChaptersTable.COLUMN_STORY_ID + "=?",
			new String[] {storyID},
			null, null, StoredChaptersTable.COLUMN_CHAPTER_NUM + " ASC");
		ArrayList<String> chapterTitlesList = new ArrayList<String>();
		while (result.moveToNext()) {
			chapterTitlesList.add(result.getString(result.getColumnIndex(StoredChaptersTable.COLUMN_CHAPTER_NAME)));
		}
		result.close();
		// A presized array lets toArray fill it in place; with no rows it has length 0.
		return chapterTitlesList.toArray(new String[chapterTitlesList.size()]);
	}
	
	/**
	 * Same lookup as getFandom but without the id check; returns null when no row matches.
	 */
	public String getFandomForSavedStory (String storyID) {
		String returnThis = null;
		Cursor result = db.query(RegisteredStoriesTable.TABLE_NAME,
			new String[] {RegisteredStoriesTable.COLUMN_FANDOM},
			RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
			new String[] {storyID}, null, null, null);
		if (result.getCount() <= 0) {
			result.close();
		} else {
			result.moveToFirst();
			returnThis = result.getString(result.getColumnIndex(RegisteredStoriesTable.COLUMN_FANDOM));
			result.close();
		}
		return returnThis;
	}
	
	/**
	 * Returns the stored text, which was already normalised by reformatUpdated when the story was
	 * registered.
	 */
	public String getUpdatedForSavedStory (String storyID) {
		String returnThis = null;
		Cursor result = db.query(RegisteredStoriesTable.TABLE_NAME,
			new String[] {RegisteredStoriesTable.COLUMN_UPDATED},
			RegisteredStoriesTable.COLUMN_STORY_ID + "=?",
			new String[] {storyID}, null, null, null);
		if (result.getCount() <= 0) {
			result.close();
		} else {
			result.moveToFirst();
			returnThis = result.getString(result.getColumnIndex(RegisteredStoriesTable.COLUMN_UPDATED));
			result.close();
		}
		return returnThis;
	}
	
	/**
	 * Two rewrites, in this order. Text containing "ago" becomes today's month/day/year without
	 * zero padding. Then a bare "month/day" gets the current year appended. The first result
	 * already has three parts, so the second check skips it. Example: "5/7" becomes "5/7/" plus
	 * the year. Any other text is returned unchanged. Callers must pass non-null.
	 */
	private String reformatUpdated (String updated) {
		Log.d ("FanFicSQLHelper:reformatUpdated", "Incoming updated:" + updated);
		if (updated.contains("ago")) {
			Log.d ("FanFicSQLHelper:reformatUpdated", "Converting updated to 'today'");
			Calendar today = Calendar.getInstance();
			int day = today.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based.
			int month = today.get(Calendar.MONTH) + 1;
			int year = today.get(Calendar.YEAR);
			updated = month + "/" + day + "/" + year;
			Log.d ("FanFicSQLHelper:reformatUpdated", "New updated:" + updated);
		}
		// matches tests the whole string, so "5/7/19" or "5/7 extra" is left as is.
		if (updated.matches("\\d+/\\d+")) {
			Log.d ("FanFicSQLHelper:reformatUpdated", "Adding year to updated.");
			updated += "/" + Calendar.getInstance().get(Calendar.YEAR);
			Log.d ("FanFicSQLHelper:reformatUpdated", "New updated:" + updated);
		}
		return updated;
	}
	
	/**
	 * Last-read chapter per story id; bookmarkStory keeps one row per story, since the schema
	 * itself sets no uniqueness rule.
	 */
	private static abstract class StoryBookmarksTable implements BaseColumns {
    	public static final String TABLE_NAME = "story_history";
    	public static final String COLUMN_STORY_ID = "story_id";
    	public static final String COLUMN_CURRENT_CHAPTER = "current_chapter";
    	public static final String SQL_CREATE_TABLE =
        	"CREATE TABLE " + StoryBookmarksTable.TABLE_NAME + " (" +
        	StoryBookmarksTable._ID + " INTEGER PRIMARY KEY," +
        	StoryBookmarksTable.COLUMN_STORY_ID + " TEXT," +
        	StoryBookmarksTable.COLUMN_CURRENT_CHAPTER + " INTEGER" +
        	")";
    }
	
    /**
     * Downloaded chapter text keyed by story id and chapter number; storeChapter's
     * delete-then-insert keeps that pair unique.
     */
    private static abstract class StoredChaptersTable implements BaseColumns {
    	public static final String TABLE_NAME = "chapters";
    	public static final String COLUMN_STORY_ID = "story_id";
    	public static final String COLUMN_CHAPTER_NUM = "chapter_num";
    	public static final String COLUMN_CHAPTER_NAME = "chapter_name";
    	public static final String COLUMN_CHAPTER_CONTENT = "chapter_content";
    	public static final String COLUMN_STORYTEXTID = "storytextid";
    	public static final String SQL_CREATE_TABLE =
    			"CREATE TABLE " + StoredChaptersTable.TABLE_NAME + " (" +
    			StoredChaptersTable._ID + " INTEGER_PRIMARY_KEY," +
        		StoredChaptersTable.COLUMN_STORY_ID + " TEXT," +
        		StoredChaptersTable.COLUMN_CHAPTER_NUM + " INTEGER," +
        		StoredChaptersTable.COLUMN_CHAPTER_CONTENT + " TEXT," +
        		StoredChaptersTable.COLUMN_STORYTEXTID + " TEXT," +
        		StoredChaptersTable.COLUMN_CHAPTER_NAME + " TEXT" +
        		")";
    }
    
    /**
     * One row per saved story, holding title, author id, fandom and the normalised "updated" text;
     * registerStory deletes old copies first.
     */
    private static abstract class RegisteredStoriesTable implements BaseColumns {
    	public static final String TABLE_NAME = "registered_stories";
    	public static final String COLUMN_TITLE = "title";
    	public static final String COLUMN_AUTHOR_ID = "author_id";
    	public static final String COLUMN_STORY_ID = "story_id";
    	public static final String COLUMN_UPDATED = "updated";
    	public static final String COLUMN_FANDOM = "fandom";
    	public static final String SQL_CREATE_TABLE = 
    			"CREATE TABLE " + RegisteredStoriesTable.TABLE_NAME + " (" +
    			RegisteredStoriesTable._ID + " INTEGER_PRIMARY_KEY," +
        		RegisteredStoriesTable.COLUMN_TITLE + " TEXT," +
        		RegisteredStoriesTable.COLUMN_STORY_ID + " TEXT," +
        		RegisteredStoriesTable.COLUMN_UPDATED + " TEXT," +
        		RegisteredStoriesTable.COLUMN_AUTHOR_ID + " TEXT," +
        		RegisteredStoriesTable.COLUMN_FANDOM + " TEXT" +
        		")";
    }
}
