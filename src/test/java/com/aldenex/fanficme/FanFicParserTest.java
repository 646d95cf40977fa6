/*
 * Feeds FanFicParser hand-written HTML fragments and checks each extraction rule. The rules cover
 * which elements are kept or skipped, how labels, counts and ids are pulled out, how relative
 * links become absolute, and what defaults come back when a piece is missing. The parser methods
 * take a page string and return models or lists, so this class runs as plain JUnit without the
 * Robolectric runner. Each test covers the methods for one kind of page.
 */
package com.aldenex.fanficme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.junit.Test;

/**
 * The parser's rules on small pages written here, in the shapes the site's pages have.
 */
public class FanFicParserTest {

    @Test
    public void titlesAndCountsAndTheLetterFilter() {
        // The third entry has no gray count span and is dropped, so 2 titles come back. Their
        // relative hrefs are made absolute against the mobile site root, as the expected URI
        // shows.
        ArrayList<LabelCountListItemModel> titles = FanFicParser.getTitlesInCategory(
                "<div class='bs  brb'><a href='/book/Title-One/'>Title One<span class='gray'>(120)</span></a></div>"
                + "<div class='bs alto brb'><a href='/book/Two/'>Two<span class='gray'>(3)</span></a></div>"
                + "<div class='bs  brb'><a href='/book/No-Count/'>No count</a></div>");
        assertEquals(2, titles.size());
        assertEquals("Title One", titles.get(0).getLabel());
        // The count stays text with its parentheses, "(120)", not a number.
        assertEquals("(120)", titles.get(0).getCount());
        assertEquals("https://m.fanfiction.net/book/Title-One/", titles.get(0).getUri().toString());
        assertEquals("Two", titles.get(1).getLabel());

        // The empty-valued first option comes back named "Top 200" with value "", followed by the
        // page's letters, so two options give two entries.
        ArrayList<TitlesSpinnerModel> letters = FanFicParser.getTitlesSpinnerList(
                "<select id=l_sel><option value=''>Filter</option><option value='a'>A</option></select>");
        assertEquals(2, letters.size());
        assertEquals("Top 200", letters.get(0).getName());
        assertEquals("", letters.get(0).getValue());
        assertEquals("a", letters.get(1).getValue());
    }

    /**
     * Shared snippet template; %s is filled with the comma-separated gray details line of one
     * story.
     */
    static final String SNIPPET = "<div class='bs brb'><a href='/s/1001/1/Story-One'>Story One</a> by "
            + "<a href='/u/501/Author-One'>Author One</a> Summary text.<div class='gray'>%s</div></div>";

    @Test
    public void storySnippetsAndTheirGrayFields() {
        // Ids are the numbers after /s/ and /u/, 1001 and 501. The gray fields are read by
        // position: rating, then language, then genre. The counts are reworded as "3 chapters",
        // "4k words", "10 favs" and "5 followers", and 5/3/2012 becomes "Updated: May 3, 2012".
        StoriesListItemModel story = FanFicParser.getStoriesInTitle(String.format(SNIPPET,
                "K, English, Humor, chapters: 3, words: 4k, favs: 10, follows: 5, updated: 5/3/2012")).get(0);
        assertEquals("Story One", story.getTitle());
        assertEquals("1001", story.getStoryID());
        assertEquals("Author One", story.getAuthor());
        assertEquals("501", story.getAuthorID());
        // The description is the text between the author link and the gray div, including the
        // whitespace around it, hence trim.
        assertEquals("Summary text.", story.getDescription().trim());
        assertEquals("K", story.getRating());
        assertEquals(" Humor", story.getGenre());
        assertEquals("3 chapters", story.getChapterCount());
        assertEquals("4k words", story.getWordCount());
        assertEquals("10 favs", story.getFavsCount());
        assertEquals("5 followers", story.getFollowsCount());
        assertEquals("Updated: May 3, 2012", story.getUpdated());

        // No genre: the counts start at the third field. Relative and missing dates.
        StoriesListItemModel noGenre = FanFicParser.getStoriesInTitle(String.format(SNIPPET,
                "T, English, chapters: 1, updated: 7h ago")).get(0);
        assertEquals("", noGenre.getGenre());
        assertEquals("1 chapters", noGenre.getChapterCount());
        assertEquals("Updated: 7h ago", noGenre.getUpdated());
        // An updated field of "2 days ago" yields "Never updated", and a line with no favs field
        // yields "Never favourited".
        StoriesListItemModel never = FanFicParser.getStoriesInTitle(String.format(SNIPPET,
                "T, English, words: 9, updated: 2 days ago")).get(0);
        assertEquals("Never updated", never.getUpdated());
        assertEquals("Never favourited", never.getFavsCount());
        // A snippet without a first-chapter link is skipped, and the rest of the list is kept.
        assertEquals(1, FanFicParser.getStoriesInTitle("<div class='bs brb'><a href='/s/1003/2/X'>X</a> by "
                + "<a href='/u/501/A'>A</a><div class='gray'>K, English, Humor</div></div>"
                + String.format(SNIPPET, "K, English, Humor")).size());

        // Search results put the fandom first; a snippet with no author link is skipped.
        ArrayList<StoriesListItemModel> found = FanFicParser.getStoriesFromSearch(String.format(SNIPPET,
                "Books, K, English, Humor, chapters: 2") + "<div class='bs brb'><a href='/s/1002/1/X'>X</a>"
                + "<div class='gray'>Books, K, English, Humor</div></div>");
        assertEquals(1, found.size());
        assertEquals("Books", found.get(0).getFandom());
        assertEquals(" Humor", found.get(0).getGenre());
    }

    @Test
    public void reviewsWithUsersGuestsAndTimes() {
        // The fragment is written with the list class and renamed to review_item, the class
        // reviews are found by. The user name comes from the /u/ link, or from the leading "Guest"
        // text; the time comes from the data-xutime span's text, and the review is the text after
        // the br.
        String page = ("<div class='bs  brb'><a href='/u/801/Rev-One'>Rev One</a> <span data-xutime='1'>5/13/2014</span>"
                + " chapter 1<br>Review text</div><div class='bs  brb'>Guest <span data-xutime='2'>5/14/2014</span>"
                + " chapter 2<br>Second</div>").replaceAll("bs  brb", "review_item");
        ArrayList<StoryReviewModel> reviews = FanFicParser.getReviews(page);
        assertEquals(2, reviews.size());
        assertEquals("Rev One", reviews.get(0).getUsername());
        assertEquals("5/13/2014", reviews.get(0).getTime());
        assertEquals("Review text", reviews.get(0).getReview().trim());
        assertEquals("Guest", reviews.get(1).getUsername());
        assertEquals("Second", reviews.get(1).getReview().trim());
    }

    @Test
    public void authorsFromSearchFavouritesAndTheAuthorPage() {
        // The gray pull-right span gives the count; without it the count is "" rather than null.
        ArrayList<LabelCountListItemModel> authors = FanFicParser.getAuthorsFromSearch(
                "<div class='bs  brb'><a href='/u/701/Writer-A'>Writer A</a> <span class='gray pull-right'>15</span></div>"
                + "<div class='bs  brb'><a href='/u/702/Writer-B'>Writer B</a></div>");
        assertEquals(2, authors.size());
        assertEquals("15", authors.get(0).getCount());
        assertEquals("", authors.get(1).getCount());
        assertEquals("https://m.fanfiction.net/u/701/Writer-A", authors.get(0).getUri().toString());
        // "1 found" takes the first author link of the page as the only result.
        ArrayList<LabelCountListItemModel> one = FanFicParser.getAuthorsFromSearch(
                "<p>1 found</p><a href='/u/703/Writer-C'>Writer C</a>");
        assertEquals(1, one.size());
        assertEquals("1", one.get(0).getCount());
        // "11 found" lists every author.
        assertEquals(2, FanFicParser.getAuthorsFromSearch("<p>11 found</p><div class='bs  brb'><a href='/u/701/Writer-A'>Writer A</a></div>"
                + "<div class='bs  brb'><a href='/u/702/Writer-B'>Writer B</a></div>").size());

        // Rows come from the gui_table1i table after its header row. B's count "none" is not a
        // parenthesised number, so B is dropped; A's "(12)" is returned as "12".
        ArrayList<FavouriteFollowedAuthorModel> favourites = FanFicParser.getFavouriteFollowedAuthors(
                "<table id=gui_table1i><tr><th>Author</th></tr><tr><td><a href='/u/501/A'>A</a> <span class='gray'>(12)</span></td></tr>"
                + "<tr><td><a href='/u/502/B'>B</a> <span class='gray'>none</span></td></tr></table>");
        assertEquals(1, favourites.size());
        assertEquals("12", favourites.get(0).getStoryCount());
        assertEquals("501", favourites.get(0).getAuthorID());
        // A row without an author cell is dropped; the story id comes from /s/1001/.
        ArrayList<FavouriteFollowedStoryModel> stories = FanFicParser.getFavouriteFollowedStories(
                "<table id=gui_table1i><tr><th>Story</th></tr><tr><td><a href='/s/1001/1/S'>S</a></td><td><a href='/u/501/A'>A</a></td></tr>"
                + "<tr><td><a href='/s/1002/1/T'>T</a></td></tr></table>");
        assertEquals(1, stories.size());
        assertEquals("1001", stories.get(0).getStoryID());

        // The author name is the bold text in the centered div inside content. A bio page without
        // a date gives the fixed "<html>Incomplete</html>" instead.
        String authorPage = "<div id=content><div align=center><b>Author One</b></div><div>Joined 1/2/2010. Bio.</div></div>";
        assertEquals("Author One", FanFicParser.getAuthorFromAuthorPage(authorPage));
        assertTrue(FanFicParser.getBio(authorPage).contains("Joined 1/2/2010. Bio."));
        assertEquals("<html>Incomplete</html>", FanFicParser.getBio("<div id=content>No date</div>"));
    }

    @Test
    public void chapterPiecesDatesAndTitles() {
        // The chapter is the storycontent HTML. The date "5/3" has no year, so it gets the current
        // one. The text id comes from the storytextid script variable, the fandom from the /book/
        // link text, and the chapter titles from the chap_select options. A page without that
        // select gives the single title "Chapter 1".
        String page = "<div id=content><b>Story One</b> by <a href='/u/501/A'>A</a> <a href='/r/1001/'>Reviews</a>"
                + " Updated: <span data-xutime='1'>5/3</span> - <a href='/book/Title-One/'>Title One</a></div>"
                + "<select id=chap_select><option value=1>1. Start</option><option value=2>2. Next</option></select>"
                + "<script>var storytextid=12345;</script><div id=storycontent><p>Text.</p></div>";
        assertTrue(FanFicParser.getChapter(page).contains("<p>Text.</p>"));
        assertEquals("5/3/" + Calendar.getInstance().get(Calendar.YEAR), FanFicParser.getUpdatedDateFromStoryPage(page));
        assertEquals("Never updated", FanFicParser.getUpdatedDateFromStoryPage("<div id=content>No date</div>"));
        assertEquals("12345", FanFicParser.getStoryTextId(page));
        assertEquals("Title One", FanFicParser.getFandomFromStory(page));
        assertArrayEquals(new String[] {"1. Start", "2. Next"}, FanFicParser.getChapterTitlesFromStoryPage(page));
        assertArrayEquals(new String[] {"Chapter 1"}, FanFicParser.getChapterTitlesFromStoryPage("<p>One shot</p>"));
    }

    @Test
    public void filterOptionsSkipTheirPlaceholders() {
        // The rating select's "-" option (value -1) is skipped, leaving All and K. The status list
        // starts with "Any" in place of "Status:". A page with no sort select gives null, not an
        // empty list.
        String page = "<select name=r><option value='-1'>-</option><option value='10'>All</option><option value='1'>K</option></select>"
                + "<select name=statusid><option value='0'>Status:</option><option value='2'>Complete</option></select>";
        ArrayList<NameValuePair> ratings = FanFicParser.getRatingSpinnerItemsFromTitles(page);
        assertEquals(2, ratings.size());
        assertEquals("All", ratings.get(0).getName());
        assertEquals("10", ratings.get(0).getValue());
        assertEquals("Any", FanFicParser.getStatusSpinnerItemsFromSearch(page).get(0).getName());
        assertNull(FanFicParser.getSortSpinnerItemsFromTitles(page));
    }
}
