/*
 * Runs FanFicSQLHelper on the Robolectric application's database, opened for writing before each
 * test, and checks its storage rules. These cover per-story bookmarks, stored chapter text and
 * titles, registered stories with their update dates, and the saved-story listing. Every row is
 * keyed by the story id string. Unregistering a story also removes its stored chapters, so
 * registration and chapters are tied together.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the story database: bookmarks, stored chapters, registered stories.
 */
@RunWith(RobolectricTestRunner.class)
public class FanFicSQLHelperTest {
    private FanFicSQLHelper db;

    @Before
    public void open() {
        db = new FanFicSQLHelper(RuntimeEnvironment.getApplication());
        db.openWriteableDatabase();
    }

    @Test
    public void bookmarksDefaultToOneAndKeepTheLastChapter() {
        // An unknown story reads as bookmark 1, and a later bookmark replaces the earlier one (3
        // then 5 reads 5). Empty or null ids store nothing and still read as 1.
        assertEquals(1, db.getStoryBookmark("7"));
        db.bookmarkStory("7", 3);
        db.bookmarkStory("7", 5);
        assertEquals(5, db.getStoryBookmark("7"));
        db.bookmarkStory("", 2);
        db.bookmarkStory(null, 2);
        assertEquals(1, db.getStoryBookmark(""));
        assertEquals(1, db.getStoryBookmark(null));
    }

    @Test
    public void storedChaptersReplaceRejectEmptyValuesAndListTitlesInChapterOrder() {
        assertNull(db.getChapter("7", 1));
        // Stored out of order, as the pager stores the chapters it shows first.
        db.storeChapter("7", 5, "Five", "fifth");
        db.storeChapter("7", 1, "One", "old");
        db.storeChapter("7", 2, "Two", "second");
        db.storeChapter("7", 1, "One", "new");
        // An empty title or empty text stores nothing, so chapters 3 and 4 stay null. Storing
        // chapter 1 again replaces "old" with "new" rather than adding a row.
        db.storeChapter("7", 3, "", "no name");
        db.storeChapter("7", 4, "Four", "");
        assertEquals("new", db.getChapter("7", 1));
        assertNull(db.getChapter("7", 3));
        assertNull(db.getChapter("7", 4));
        assertNull(db.getChapter(null, 1));
        // Titles come back in chapter number order, 1, 2, 5, though chapter 5 was stored first;
        // the rejected chapters 3 and 4 leave no entries.
        assertArrayEquals(new String[] {"One", "Two", "Five"}, db.getChapterTitlesForSavedStory("7"));
        db.clearChapters("7");
        assertNull(db.getChapter("7", 2));
        // After clearChapters the titles are an empty array, not null.
        assertEquals(0, db.getChapterTitlesForSavedStory("7").length);
    }

    @Test
    public void registeredStoriesAndTheirUpdateCheck() {
        // A story that is not registered always counts as updated. A registered one compares
        // dates: the same date gives false, a later date true, and an empty date false.
        assertTrue("an unregistered story counts as updated", db.storyHasUpdate("7", "5/3/2012"));
        db.registerStory("Title", "7", "5/3/2012", "501", "Fandom");
        assertTrue(db.isStorySaved("7"));
        assertEquals("Fandom", db.getFandom("7"));
        assertEquals("Fandom", db.getFandomForSavedStory("7"));
        assertFalse(db.storyHasUpdate("7", "5/3/2012"));
        assertTrue(db.storyHasUpdate("7", "6/1/2013"));
        assertFalse("invalid parameters", db.storyHasUpdate("7", ""));

        // Dates without a year get the current one; "ago" stands for today.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // "5/3" is stored as 5/3 of the current year. "7h ago" is stored as today's date;
        // Calendar.MONTH counts from 0, hence the +1.
        db.registerStory("Title", "8", "5/3", "501", "Fandom");
        assertEquals("5/3/" + year, db.getUpdatedForSavedStory("8"));
        assertFalse(db.storyHasUpdate("8", "5/3/" + year));
        db.registerStory("Title", "9", "7h ago", "501", "Fandom");
        Calendar today = Calendar.getInstance();
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + year,
                db.getUpdatedForSavedStory("9"));

        // Registering again replaces the row; a missing value registers nothing.
        db.registerStory("Title", "7", "6/1/2013", "501", "Other");
        assertEquals("6/1/2013", db.getUpdatedForSavedStory("7"));
        // An empty fandom makes registerStory store nothing, so story 10 is neither saved nor has
        // a fandom.
        db.registerStory("Title", "10", "6/1/2013", "501", "");
        assertFalse(db.isStorySaved("10"));
        assertNull(db.getFandom("10"));

        db.storeChapter("7", 1, "One", "text");
        db.unregisterStory("7");
        assertFalse(db.isStorySaved("7"));
        assertNull(db.getChapter("7", 1));
        assertNull(db.getUpdatedForSavedStory("7"));
    }

    @Test
    public void savedStoriesAreOrderedByFandomThenTitleAndNullWhenNone() {
        // With no stories registered the result is null, not an empty list.
        assertNull(db.getSavedStories());
        db.registerStory("Beta", "1", "1/1/2010", "501", "Books");
        db.registerStory("Alpha", "2", "1/1/2010", "501", "Movies");
        db.registerStory("Alpha", "3", "1/1/2010", "502", "Books");
        // Sorted by fandom, then title: Books/Alpha (3), Books/Beta (1), then Movies/Alpha (2).
        ArrayList<SavedStoryListItemModel> saved = db.getSavedStories();
        assertEquals("3", saved.get(0).getStoryID());
        assertEquals("1", saved.get(1).getStoryID());
        assertEquals("2", saved.get(2).getStoryID());
        assertEquals("Alpha", saved.get(0).getLabel());
        assertEquals("502", saved.get(0).getAuthorID());
    }
}
