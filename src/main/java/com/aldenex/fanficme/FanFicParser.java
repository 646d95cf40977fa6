package com.aldenex.fanficme;

import android.content.res.Resources;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 *
 * Note: Some fanfic html pages use double quotes, some use single quotes
 *
 */

public class FanFicParser {
	
	/**
	 * Returns one label/count/URI entry per title snippet in a category page. Snippets whose outer
	 * HTML does not match the title pattern are skipped.
	 */
	public static ArrayList<LabelCountListItemModel> getTitlesInCategory(String html) {
		
		ArrayList<LabelCountListItemModel> returnMe = new ArrayList<LabelCountListItemModel>();
		
		
		
		
		// Renaming these snippet classes to "title" lets the single ".title" selection below pick
		// them up. replaceAll treats its first argument as a regex, and these strings contain no
		// metacharacters.
		html = html.replaceAll("bs  brb", "title");
		html = html.replaceAll("bs alto brb", "title");
		
		/************************************************************
		Jsoup.parse(
			htmlString
		)
		Given a string containing an HTML document, use the Jsoup HTML parser to 
		clean the document into an assumed-to-be correct document structure. 
		Returns: sane HTML document
		*****************************************************************/
		Document doc = Jsoup.parse(html);
		
		/*******************************************************
		doc.select(
			cssQuery
		)
		Find elements that match the Selector CSS query, with this element as the starting 
		context. Matched elements may include this element, or any of its children. 
		This method is generally more powerful to use than the DOM-type getElementBy* 
		methods, because multiple filters can be combined, e.g.: 
			el.select("a[href]") - finds links (a tags with href attributes) 
			el.select("a[href*=example.com]") - finds links pointing to example.com 
		(loosely) See the query syntax documentation in Selector. 
		Also known as: 
			QuerySelector 
			querySelectorAll 
		Note: You can use other Elements as the root for your CSS query. This allows 
		you run nested loops over Elements, which can be faster than 
		getElementByClass("one").getElementByTag("a") — e.g.: 
		Element masthead = doc.select("div.masthead").first(); 
		Elements logo = masthead.select("h1[class=logo]"); 
		Parameters: 
			query - the CSS query to match against 
		Returns: elements that match the query (empty if none match) 
		See Also: 
			Selector 
			Element.is(String) 
		*******************************************************/
		Elements storySnippets = doc.select(".title");
		
		for(Element current : storySnippets) {
			
			String label = "";
			String count = "";
	
			//extract title			
			Pattern titlePattern = Pattern.compile("(<a href=.*>\\s*)(.+)(\\s*<span)", Pattern.DOTALL);
			Matcher titleMatcher = titlePattern.matcher(current.outerHtml());
			// Both wildcards are greedy and DOTALL lets them run across lines. So the label is the
			// text just before the last "<span" in the snippet, after the last '>' that leaves at
			// least one character. Any whitespace before that span stays in the label.
			if(titleMatcher.find()) {
				label = titleMatcher.group(2);
				
				//extract count
				count = current.select("span").first().text();
				
				/*****************************
				Attributes.get(
					key
				)
				Get an attribute value by key. 
				Parameters: 
					key - the attribute key 
				Returns: the attribute value if set; or empty string if not set (or an 
				internal key). 
				**********************/
				URI uri = null;
				try {
					// The href is URL-decoded first because this four-argument URI constructor
					// quotes illegal characters, and it always quotes '%'. For example,
					// "/anime/A%20B/" is decoded to "/anime/A B/" and then comes out as
					// "/anime/A%20B/" again. Without the decode it would become "%2520". A path
					// that does not start with '/' makes the constructor throw.
					uri = new URI("https", "m.fanfiction.net",
							URLDecoder.decode(current.select("a").first().attr("href"), "UTF-8"), null);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// The item is added even when the URI could not be built. In that case uri is
				// still null.
				returnMe.add(new LabelCountListItemModel(label, count, uri));
							
			}
					
		}
				
		return returnMe;
		
	}
	
	/**
	 * Each snippet's gray div is read as comma-separated fields: [0] rating, [1] language, then
	 * either a genre or the first "key: value" count. For example, "K, English, Humor, chapters:
	 * 3, words: 4k" gives genre " Humor" and counts starting at index 3. Fields are not trimmed,
	 * so every field after the first keeps its leading space.
	 */
	public static ArrayList<StoriesListItemModel> getStoriesInTitle(String html) {
		
		ArrayList<StoriesListItemModel> returnMe = new ArrayList<StoriesListItemModel>();
		
		/**********************
		String.replaceAll(regex, replacement)
		Replaces each substring of this string that matches the given 
		regular expression with the given replacement.
		*********************/
		html = html.replaceAll("bs brb", "title");
		// "bs alto brb" does not contain "bs brb", so the order of these two replacements does not
		// matter.
		html = html.replaceAll("bs alto brb", "title");
		
		Document doc = Jsoup.parse(html);		
		
		String fandom = "";//not available in title view, just search results
		
		Elements storySnippets = doc.select(".title");
		
		for(Element current : storySnippets) {
			
			String title = "";
			String description = "No description.";
			String rating = "";
			String genre = "";
			String language = "";
			String chapterCount = "1 chapter";
			String wordCount = "-1 words";
			String favsCount = "Never favourited";
			String followsCount = "Never followed";
			String updated = "Never updated";
			String author = "";
			String authorID = "";
			String storyID = "";
			
			Element tempEle;
			
			
			//extract title	
			/********************************************************
			Element.select(
				query
			)
			Find elements that match the Selector CSS query, with this element as the starting 
			context. Matched elements may include this element, or any of its children. 
			This method is generally more powerful to use than the DOM-type getElementBy* 
			methods, because multiple filters can be combined, e.g.: 
				el.select("a[href]") - finds links (a tags with href attributes) 
				el.select("a[href*=example.com]") - finds links pointing to example.com 
			(loosely) See the query syntax documentation in Selector. 
			Also known as: 
				QuerySelector 
				querySelectorAll 
			Note: You can use other Elements as the root for your CSS query. This allows 
			you run nested loops over Elements, which can be faster than 
			getElementByClass("one").getElementByTag("a") — e.g.: 
			Element masthead = doc.select("div.masthead").first(); 
			Elements logo = masthead.select("h1[class=logo]"); 
			Parameters: 
				query - the CSS query to match against 
			Returns: elements that match the query (empty if none match) 
			See Also: 
				Selector 
				Element.is(String) 
			**********************************************************/
			tempEle = current.select("[href~=/s/\\d+/1/.*]").first();
			/*
			 * "[href~=/s/\\d+/1/.*]" means href = "/s/1234567/1/..." or similar
			 */
			if(tempEle == null) {
				continue;
			}
			/***********************************************************************
			Element.text()
			Gets the combined text of this element and all its children. 
			Whitespace is normalised and trimmed. For example, given HTML <p>Hello
			<b>there</b> now! </p>, p.text() returns "Hello there now!" 
			Returns: unencoded text 
			************************************************************************/
			title = tempEle.text();
			//extract storyID
			
			/**********************************************************
			Pattern.compile(
				pattern
			)
			Compiles the given regular expression into a pattern.
			Pattern:
				Ax	An A followed by an x				(A|B)  A or B
				A+	An A occurring one or more times	(?:X)  X
				A*	An A occurring zero or more times	(?=X)  X via zero-width positive lookahead
				A?	An A occurring zero or once			(?!X)  X via zero-width negative lookahead
			Returns:
				A pattern
			********************************************************/
			Pattern storyIDPattern = Pattern.compile("(/s/)(\\d+)(/.*)");
			/***********************************************************
			Pattern.matcher(
				input
			)
			Creates a matcher that will match the given input against this pattern.
			Parameters:
				input
			Return:
				a new matcher for this pattern
			************************************************************/
			/*****************************************************************
			Element.attr(
				attributeKey
			)
			Gets the value of an attribute
			*****************************************************************/
			Matcher storyIDMatcher = storyIDPattern.matcher(tempEle.attr("href"));
			//storyID is in the ahref, not in the inner text
			if(storyIDMatcher.find()) {
				storyID = storyIDMatcher.group(2);
			}else {
				// A snippet without a story ID or author ID is dropped entirely instead of being
				// added with blanks.
				continue;
			}
			
			//story's fandom not available in stories view
			tempEle = current.select("[href~=/u/\\d+/.*]").first();
			if(tempEle == null) {
				continue;
			}
			author = tempEle.text();
			//extract authorID, as above
			Pattern authorPattern = Pattern.compile("(/u/)(\\d+)(/.*)");
			Matcher authorMatcher = authorPattern.matcher(tempEle.attr("href"));
			if(authorMatcher.find()) {
				authorID = authorMatcher.group(2);
			}else {
				continue;
			}

			// The ".*</a>" part is greedy, so group 2 is whatever lies between the last closing
			// link tag and the gray div. It keeps its raw HTML and is not plain text.
			Pattern descriptionPattern = Pattern.compile("(<a href=[\"|']*.*[\"|']*>.*</a>)(.*)(<div class=[\"|']?gray[\"|']?>)", Pattern.DOTALL);
			Matcher descriptionMatcher = descriptionPattern.matcher(current.outerHtml());
			if(descriptionMatcher.find()) {
				description = descriptionMatcher.group(2);
			}
			
			//					<div class='gray'>Fantasy, Romance - Words: 3.6k, Follows: 7, Published: 1h ago</div>
			
			// the gray div holds the comma separated story details
			tempEle = current.select(".gray").first();
			
			/***********************************************
			Element.text()
			Gets the combined text of this element and all its children. 
			Whitespace is normalised and trimmed. For example, given HTML <p>Hello
			<b>there</b> now! </p>, p.text() returns "Hello there now!" 
			Returns: unencoded text 
			***********************************************/
			String[] fields = tempEle.text().split(",");
			
			// Precondition: the snippet has a .gray element whose text has at least three comma
			// fields. A missing div throws NullPointerException, and fewer fields throw
			// ArrayIndexOutOfBoundsException.
			rating = fields[0];
			language = fields[1];
			
			//fields[2] may be chapters:... rather than genre
			//(if not, it is still genre)
			
			int countsStart = 2;//index where the counts and dates start
			
			// The key test is case-sensitive and allows at most one leading space. A third field
			// of "chapters: ..." or "words: ..." means there is no genre, so counts start at index
			// 2.
			if(fields[2].matches("\\s?chapters:.+") ||
					fields[2].matches("\\s?words:.+")) {
				//do nothing (pre-emptive if)
			}else {
				genre = fields[2];
				countsStart = 3;
			}
			
			// Every remaining field is tested against every key, so the order of the fields does
			// not matter. Unknown fields are ignored, and a repeated key overwrites the earlier
			// value.
			for(int i = countsStart; i < fields.length; i++) {
				
			
				if(fields[i].matches("\\s?chapters:.+")) {
					
					Pattern chapterCountPattern = Pattern.compile("(chapters:\\s?)(.+)");
					Matcher chapterCountMatcher = chapterCountPattern.matcher(fields[i]);
					
					if(chapterCountMatcher.find()) {
						// Group 2 runs to the end of the field. Whatever follows the key, such as
						// "3.6k", is kept verbatim and then the unit is appended.
						chapterCount = chapterCountMatcher.group(2) + " chapters";
					}
				}
				
				if(fields[i].matches("\\s?words:.+")) {
					
					Pattern wordCountPattern = Pattern.compile("(words:\\s?)(.+)");
					Matcher wordCountMatcher = wordCountPattern.matcher(fields[i]);
					
					if(wordCountMatcher.find()) {
						wordCount = wordCountMatcher.group(2) + " words";
					}
				}
				
				if(fields[i].matches("\\s?favs:.+")) {
					
					Pattern favsCountPattern = Pattern.compile("(favs:\\s?)(.+)");
					Matcher favsCountMatcher = favsCountPattern.matcher(fields[i]);
					
					if(favsCountMatcher.find()) {
						favsCount = favsCountMatcher.group(2) + " favs";
					}
				}
				
				if(fields[i].matches("\\s?follows:.+")) {
					
					Pattern followsCountPattern = Pattern.compile("(follows:\\s?)(.+)");
					Matcher followsCountMatcher = followsCountPattern.matcher(fields[i]);
					
					if(followsCountMatcher.find()) {
						followsCount = followsCountMatcher.group(2) + " followers";
					}
				}
				
				if(fields[i].matches("\\s?updated:.+")) {
					
					// Absolute dates keep only digits and slashes before conversion. For example,
					// "updated: 5/3" becomes "Updated: May 3" and "updated: 5/3/2012" becomes
					// "Updated: May 3, 2012".
					if(!fields[i].contains("ago")) {
						Pattern updatedPattern = Pattern.compile("(updated:\\s?)([\\d/]+)");
						Matcher updatedMatcher = updatedPattern.matcher(fields[i]);

						if(updatedMatcher.find()) {
							updated = "Updated: " + convertNumDate(updatedMatcher.group(2));
						}
					}else {
						// Only minute or hour ages such as "7h ago" are accepted here. Any other
						// relative form leaves "Never updated".
						Pattern updatedPattern = Pattern.compile("(updated:\\s?)(\\d+[mh] ago)(.*)");
						Matcher updatedMatcher = updatedPattern.matcher(fields[i]);

						if(updatedMatcher.find()) {
							updated = "Updated: " + updatedMatcher.group(2);
						}
					}
				}
				
				
				
			}
	
			// fandom is always empty in this list because the title view does not show it.
			returnMe.add(new StoriesListItemModel(title, description, author, authorID, storyID,
					rating, language, genre,
					chapterCount, wordCount, favsCount, followsCount, updated, fandom));
			
		}//end titles list loop
		
		return returnMe;
		
	}
	
	/**
	 * The first entry is always "Top 200" with an empty value. After it come options whose value
	 * is non-empty, in page order. This throws if the page has no #l_sel element.
	 */
	public static ArrayList<TitlesSpinnerModel> getTitlesSpinnerList(String html) {
		
		Elements spinnerElements = Jsoup.parse(html).select("#l_sel").first().select("option[value~=.+]");
		
		ArrayList<TitlesSpinnerModel> returnMe = new ArrayList<TitlesSpinnerModel>();
		
		returnMe.add(new TitlesSpinnerModel("Top 200", ""));
		
		for(Element current : spinnerElements) {	
			
			String label = current.text();
			String value = current.attr("value");
			
			returnMe.add(new TitlesSpinnerModel(label, value));

		}
		
		return returnMe;
		
	}
	
	/**
	 * The image URL stays null when the page has no #xcaptcha element. The model is built either
	 * way.
	 */
	public static CaptchaModel getCaptcha(String html, Resources res) {
		
		String imageURL = null;
		Element captchaImg = Jsoup.parse(html).select("#xcaptcha").first();
		if(captchaImg != null){
			imageURL = captchaImg.attr("src");
		}
		
		
		return new CaptchaModel(imageURL, res);
		
	}
	
	public static URI getShowAllHref(String html) {
		
		String absoluteURL = "";
		URI returnMe = null;
		
		Element showAllA = Jsoup.parse(html).select("#content").first().select("center").first().select("a").first();
		absoluteURL = "https://m.fanfiction.net" + showAllA.attr("href");
		/* results in something like:
		<center>
		 <a href=\"/topstories.php?cid=100055&amp;srt=1&amp;t=61&amp;g=0&amp;r=10\">Show All</a>
		</center>
		*/
		
		Pattern urlPattern = Pattern.compile("(.+)(://)(.+?)(/.*)");
		Matcher urlMatcher = urlPattern.matcher(absoluteURL);
	
		if(urlMatcher.find()){
			try {
				returnMe = new URI(urlMatcher.group(1), urlMatcher.group(3), urlMatcher.group(4), null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		return returnMe;
		
	}
	
	/**
	 * The returned HTML includes the #storycontent div itself. This throws if that div is absent.
	 */
	public static String getChapter(String html) {
		//get the div HTML for the chapter
		//#storycontent is a div with id attribute storycontent
		Element storyChapter = Jsoup.parse(html).select("#storycontent").first();
		//<div id = "storycontent"></div>
		//outer HTML includes the selected element and its innerhtml
		return storyChapter.outerHtml();
	
	}
	
	/**
	 * Reads rows of the first tbody in #gui_table1i, which must exist. Rows lacking a story link
	 * or an author link, such as header rows, are skipped.
	 */
	public static ArrayList<FavouriteFollowedStoryModel> getFavouriteFollowedStories(String html) {
		
		ArrayList<FavouriteFollowedStoryModel> returnMe = new ArrayList<FavouriteFollowedStoryModel>();
		
		Elements storiesTBody = Jsoup.parse(html).select("#gui_table1i").first().select("tbody").first().select("tr");
		
		for(Element current : storiesTBody) {
			
			String author = "";
			String authorID = "";
			String title = "";
			String storyID = "";
			
			Element storyHrefElement = current.select("[href~=/s/\\d+/.*]").first();
			Element authorHrefElement = current.select("[href~=/u/\\d+/.*]").first();
			
			
			if(storyHrefElement == null || authorHrefElement == null) {
				continue;
			}
			
			//extract storyID
			Pattern storyIDPattern = Pattern.compile("(/s/)(\\d+)(/.*)");
			Matcher storyIDMatcher = storyIDPattern.matcher(storyHrefElement.attr("href"));
			//extract authorID
			Pattern authorPattern = Pattern.compile("(/u/)(\\d+)(/.*)");
			Matcher authorMatcher = authorPattern.matcher(authorHrefElement.attr("href"));
			
			
			// find() must succeed on both matchers before group() is used. Short-circuiting skips
			// the author match once the story match fails.
			if(!storyIDMatcher.find() || !authorMatcher.find()) {
				continue;
			}

			title = storyHrefElement.text();
			storyID = storyIDMatcher.group(2);
			
			author = authorHrefElement.text();
			authorID = authorMatcher.group(2);
			
			returnMe.add(new FavouriteFollowedStoryModel(title, author, storyID, authorID));
			
		}
		
		return returnMe;
		
	}
	
	
	/**
	 * Each kept row needs an author link and a gray element with a parenthesised count. For
	 * example, "x (12)" gives story count "12". A row without a .gray element throws at
	 * storyCountElement.text().
	 */
	public static ArrayList<FavouriteFollowedAuthorModel> getFavouriteFollowedAuthors(String html) {
		
		ArrayList<FavouriteFollowedAuthorModel> returnMe = new ArrayList<FavouriteFollowedAuthorModel>();
		
		Elements authorTBody = Jsoup.parse(html).select("#gui_table1i").first().select("tbody").first().select("tr");
		
		for(Element current : authorTBody) {
			
			String authorLabel = "";
			String authorID = "";
			String storyCount = "";
			
			Element authorHrefElement = current.select("[href~=/u/\\d+/.*]").first();
			Element storyCountElement = current.select(".gray").first();
			
			if(authorHrefElement == null) {
				continue;
			}

			authorLabel = authorHrefElement.text();

			//extract authorID
			Pattern authorPattern = Pattern.compile("(/u/)(\\d+)(/.*)");
			Matcher authorMatcher = authorPattern.matcher(authorHrefElement.attr("href"));
			
			
			/**************
			Pattern parentheses pattern:
			\\(				 			- open bracket is escaped
			([^\\(\\)]+)	 			- one or more characters that are
			 				 			not brackets, then...
			\\)						 	- the closing bracket is escaped 
			 */
			Pattern storyCountPattern = Pattern.compile("(\\()([^\\(\\)]+)(\\))");
			Matcher storyCountMatcher = storyCountPattern.matcher(storyCountElement.text() != null ? storyCountElement.text() : "N/A");
			
			
			// A row is skipped unless both the author ID and the parenthesised count are found.
			if(!authorMatcher.find() || !storyCountMatcher.find()) {
				continue;
			}
			
			authorID = authorMatcher.group(2);
			storyCount = storyCountMatcher.group(2);
			
			returnMe.add(new FavouriteFollowedAuthorModel(authorLabel, authorID, storyCount));
			
		}
		
		return returnMe;
		
	}
	
	/**
	 * Search results carry the fandom first: [0] fandom, [1] rating, [2] language, then a genre or
	 * the first count. Counts start at index 3 or 4. For example, "Naruto, T, English, Romance,
	 * words: 9k" gives genre " Romance" and counts from index 4.
	 */
	public static ArrayList<StoriesListItemModel> getStoriesFromSearch(String html) {
		
		ArrayList<StoriesListItemModel> returnMe = new ArrayList<StoriesListItemModel>();
		
		html = html.replaceAll("bs brb", "title");
		html = html.replaceAll("bs alto brb", "title");
		
		Document doc = Jsoup.parse(html);		
		
		Elements storySnippets = doc.select(".title");
		
		for(Element current : storySnippets) {
			
			String title = "";
			String description = "No description.";
			String rating = "";
			String genre = "";
			String language = "";
			String chapterCount = "1 chapter";
			String wordCount = "-1 words";
			String favsCount = "Never favourited";
			String followsCount = "Never followed";
			String updated = "Never updated";
			String fandom = "";
			String author = "";
			String authorID = "";
			String storyID = "";
			
			Element tempEle;
			
			
			//extract title	
			tempEle = current.select("[href~=/s/\\d+/1/.*]").first();
			/*
			 * "[href~=/s/\\d+/1/.*]" means href = "/s/1234567/1/..." or similar
			 */
			if(tempEle == null) {
				continue;
			}
			title = tempEle.text();
			if(tempEle.attr("href") == null) {
				continue;
			}
			
			//extract storyID
			Pattern storyIDPattern = Pattern.compile("(/s/)(\\d+)(/.*)");
			Matcher storyIDMatcher = storyIDPattern.matcher(tempEle.attr("href"));
			if(storyIDMatcher.find()) {
				storyID = storyIDMatcher.group(2);
			}else {
				continue;
			}
			
			tempEle = current.select("[href~=/u/\\d+/.*]").first();
			if(tempEle == null) {
				continue;
			}
			author = tempEle.text();

			
			//extract authorID
			Pattern authorPattern = Pattern.compile("(/u/)(\\d+)(/.*)");
			Matcher authorMatcher = authorPattern.matcher(tempEle.attr("href"));
			if(authorMatcher.find()) {
				authorID = authorMatcher.group(2);
			}else {
				continue;
			}

			Pattern descriptionPattern = Pattern.compile("(<a href=[\"|']*.*[\"|']*>.*</a>)(.*)(<div class=[\"|']?gray[\"|']?>)", Pattern.DOTALL);
			Matcher descriptionMatcher = descriptionPattern.matcher(current.outerHtml());
			if(descriptionMatcher.find()) {
				description = descriptionMatcher.group(2);
			}
			
			tempEle = current.select(".gray").first();
			
			String[] fields = tempEle.text().split(",");
			
			// Precondition: the .gray element exists and has at least four comma fields. Otherwise
			// this throws.
			fandom = fields[0];
			rating = fields[1];
			language = fields[2];
			
			//fields[3] may be chapters:... rather than genre
			//(if not, it is still genre)
			
			int countsStart = 3;//index where the counts and dates start
			
			if(fields[3].matches("\\s?chapters:.+") ||
					fields[3].matches("\\s?words:.+")) {
				//do nothing (pre-emptive if)
			}else {
				genre = fields[3];
				countsStart = 4;
			}
			
			for(int i = countsStart; i < fields.length; i++) {
				
			
				if(fields[i].matches("\\s?chapters:.+")) {
					
					Pattern chapterCountPattern = Pattern.compile("(chapters:\\s?)(.+)");
					Matcher chapterCountMatcher = chapterCountPattern.matcher(fields[i]);
					
					if(chapterCountMatcher.find()) {
						chapterCount = chapterCountMatcher.group(2) + " chapters";
					}
				}
				
				if(fields[i].matches("\\s?words:.+")) {
					
					Pattern wordCountPattern = Pattern.compile("(words:\\s?)(.+)");
					Matcher wordCountMatcher = wordCountPattern.matcher(fields[i]);
					
					if(wordCountMatcher.find()) {
						wordCount = wordCountMatcher.group(2) + " words";
					}
				}
				
				if(fields[i].matches("\\s?favs:.+")) {
					
					Pattern favsCountPattern = Pattern.compile("(favs:\\s?)(.+)");
					Matcher favsCountMatcher = favsCountPattern.matcher(fields[i]);
					
					if(favsCountMatcher.find()) {
						favsCount = favsCountMatcher.group(2) + " favs";
					}
				}
				
				if(fields[i].matches("\\s?follows:.+")) {
					
					Pattern followsCountPattern = Pattern.compile("(follows:\\s?)(.+)");
					Matcher followsCountMatcher = followsCountPattern.matcher(fields[i]);
					
					if(followsCountMatcher.find()) {
						followsCount = followsCountMatcher.group(2) + " followers";
					}
				}
				
				if(fields[i].matches("\\s?updated:.+")) {
					
					if(!fields[i].contains("ago")) {
						Pattern updatedPattern = Pattern.compile("(updated:\\s?)([\\d/]+)");
						Matcher updatedMatcher = updatedPattern.matcher(fields[i]);

						if(updatedMatcher.find()) {
							updated = "Updated: " + convertNumDate(updatedMatcher.group(2));
						}
					}else {
						Pattern updatedPattern = Pattern.compile("(updated:\\s?)(\\d+[mh] ago)(.*)");
						Matcher updatedMatcher = updatedPattern.matcher(fields[i]);

						if(updatedMatcher.find()) {
							updated = "Updated: " + updatedMatcher.group(2);
						}
					}
				}

				
				
			}
	
			if(storyID != null) {
				returnMe.add(new StoriesListItemModel(title, description, author, authorID, storyID,
						rating, language, genre,
						chapterCount, wordCount, favsCount, followsCount, updated, fandom));
			}
			
		}//end titles list loop
		
		return returnMe;
		
	}
	
	/**
	 * Pages without "Joined" return "<html>Incomplete</html>". Otherwise the result is the first
	 * div in #content with no class, align or id attribute, wrapped in html tags.
	 */
	public static String getBio(String html) {
		
		String bio;
		
		if(!html.contains("Joined")) {
			return "<html>Incomplete</html>";
		}
		
		//Author info is contained within a div without class, align or id attributes within its content ("#content")
		Element bioPre = Jsoup.parse(html).select("#content").first().select("div").not("[class]").not("[align]").not("[id]").first();
		
		if(bioPre != null) {
			bio = bioPre.outerHtml();
		}else {
			return "<html>Incomplete</html>";
		}
		
		
		return "<html>" + bio + "</html>";
		
	}
	
	
	/**
	 * A page containing "1 found", with no digit before the 1, is treated as a single result. The
	 * first author link in the whole page is returned with count "1", and the list stays empty if
	 * its URI cannot be built. Otherwise each author snippet is listed.
	 */
	public static ArrayList<LabelCountListItemModel> getAuthorsFromSearch(String html){

		ArrayList<LabelCountListItemModel> returnMe = new ArrayList<LabelCountListItemModel>();
		
		if(Pattern.compile("(?<!\\d)1 found").matcher(html).find()) {
			
			URI authorURI;
			
			Element viewBio = Jsoup.parse(html).select("a[href~=/u/\\d+/.*]").first();
			String label = viewBio.text();
			if(viewBio.attr("href") == null) {
				return returnMe;
			}
			try {
				authorURI = new URI("https", "m.fanfiction.net", viewBio.attr("href"), null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return returnMe;
			}
			returnMe.add(new LabelCountListItemModel(label, "1", authorURI));
			
			return returnMe;
			
		}
		
		// Author snippets are renamed to class "author" so they can be selected below. The first
		// pattern has two spaces between "bs" and "brb".
		html = html.replaceAll("bs  brb", "author");
		html = html.replaceAll("bs alto brb", "author");
		
		Document doc = Jsoup.parse(html);
		
		Elements storySnippets = doc.select(".author");
		
		for(Element current : storySnippets) {
			
			String label = "";
			String count = "";
	
			//extract author link and count
			Element aElement = current.select("a[href~=/u/\\d+/.+]").first();
			// The class attribute must equal "gray pull-right" exactly, in that order. Any other
			// class string leaves the count empty.
			Element numElement = current.select("span[class=gray pull-right]").first();
			//the count span may be missing
			
			label = aElement.text();
			
			count = numElement != null ? numElement.text() : "";
			
			URI uri;
			
			if(aElement.attr("href") == null) {
				continue;
			}
			
			try {
				uri = new URI("https", "m.fanfiction.net", aElement.attr("href"), null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				// In this branch a URI failure still adds the item, with a null URI.
				uri = null;
			}
			
			returnMe.add(new LabelCountListItemModel(label, count, uri));
					
		}
		
		return returnMe;
		
	}
	
	/**
	 * This returns the text between the first '>' after "Updated:" in #content and the next '<'.
	 * For example, "Updated: <span ...>5/3</span>" gives "5/3". It returns "Never updated" when
	 * #content or the label is absent.
	 */
	public static String getUpdatedDateFromStoryPage(String html) {
		
		String returnMe = "";
		
		Element updated = Jsoup.parse(html).select("#content").first();
		
		if(updated == null) {
			return "Never updated";
		}
		
		String dateText = updated.outerHtml();
		
		if(dateText.contains("Updated:")) {
			//find updated and the first html tag directly after it
			dateText = dateText.substring(dateText.indexOf(">", dateText.indexOf("Updated:")) + 1, dateText.indexOf("<", 
					dateText.indexOf(">", dateText.indexOf("Updated:")) + 1));
		}else {
			return "Never updated";
		}
		
		// Any '}' characters are removed from the cut text.
		returnMe = dateText.replaceAll("\\}", "");
		
		//updated should include year, so add it if date is of this form
		if(returnMe.matches("\\d+/\\d+")) {
			// A "month/day" date gets the device's current calendar year appended, so "5/3"
			// becomes "5/3/" followed by this year. Dates that already have a year pass unchanged.
			returnMe = returnMe + "/" + Calendar.getInstance().get(Calendar.YEAR);
		}
		
		return returnMe;
		
	}
	
	
	/**
	 * Each .review_item becomes one model. Fields are cut from the item's HTML by string positions
	 * instead of DOM queries.
	 */
	public static ArrayList<StoryReviewModel> getReviews(String html) {
		
		//<div class="review_item">
		
		ArrayList<StoryReviewModel> returnMe = new ArrayList<StoryReviewModel>();
		
		Document doc = Jsoup.parse(html);
		
		Elements reviewElements = doc.select(".review_item");
		for(Element current : reviewElements) {
			
			// Double quotes are turned into single quotes so that the patterns below only need to
			// handle one quoting style.
			String reviewHTML = current.outerHtml().replaceAll("\"", "'");

			String username = "";
			String reviewText = "";
			String time = "";
			
			//reviews by registered users link to the user page; others fall back to
			//the span text or "Guest"
			Pattern userPattern = Pattern.compile("<a href='/u/\\d+/\\S+'");
			Matcher userMatcher = userPattern.matcher(reviewHTML);
			if(userMatcher.find()) {
				// The username is the text between the first '>' after the user link and the next
				// '<', which is the link text.
				username = reviewHTML.substring(reviewHTML.indexOf(">", userMatcher.start()) + 1, reviewHTML.indexOf(
						"<", reviewHTML.indexOf(">", userMatcher.start()) + 1));
			}else {
				// This fallback is for reviews with no user link. It takes the text after the
				// first '>' that follows a "c" plus digits marker and ends before a closing span.
				userPattern = Pattern.compile("c\\d+.*</span>");
				userMatcher = userPattern.matcher(reviewHTML);
				if(userMatcher.find()) {
					username = reviewHTML.substring(reviewHTML.indexOf(">", userMatcher.start()) + 1, reviewHTML.indexOf(
							"<", reviewHTML.indexOf(">", userMatcher.start()) + 1));
				}else {
					username = "Guest";
				}
			}
			
			//text of the <span data-xutime=...> element
			time = reviewHTML.substring(reviewHTML.indexOf(">", reviewHTML.indexOf("<span data-xutime=")) + 1, reviewHTML.indexOf(
					"<", reviewHTML.indexOf(">", reviewHTML.indexOf("<span data-xutime=")) + 1));
			
			// 6 is the length of "<br />". The review text starts after the first break and ends
			// at the first "</div>". Any later breaks become newlines.
			reviewText = reviewHTML.substring(reviewHTML.indexOf("<br />") + 6, reviewHTML.indexOf("</div>"));
			reviewText = reviewText.replaceAll("<br />", "\n");
			
			returnMe.add(new StoryReviewModel(reviewText, username, time));
			
		}
				
		return returnMe;
		
	}
	
	/**
	 * The fandom is taken as the text of the last link in #content that does not point to a /r/
	 * path. It is empty when there is no #content or no such link.
	 */
	public static String getFandomFromStory(String html) {
		
		String fandom = "";

		//story's fandom not available in stories view
		Element idCont = Jsoup.parse(html).select("#content").first();
		
		if(idCont == null) {
			return fandom;
		}
		
		Element fandomEle = idCont.select("a:not([href~=/r/.+])").last();
		
		if(fandomEle == null) {
			return fandom;
		}
		
		fandom = fandomEle.text();

		return fandom;
		
	}
	
	public static String getAuthorFromAuthorPage(String html) {
		
		String author = "";
		
		Element idCont = Jsoup.parse(html).select("#content").first();
		
		if(idCont == null) {
			return author;
		}
		
		Element mainEle = idCont.select("div[align=center]").first();
		
		if(mainEle == null) {
			return author;
		}
		String mainHTML = mainEle.outerHtml();
		
		// 3 is the length of "<b>". The author name is the text between the first bold tags in the
		// centered div.
		author = mainHTML.substring(mainHTML.indexOf("<b>") + 3, mainHTML.indexOf("</b>"));
		
		return author;
		
	}
	
	/**
	 * Searches the raw HTML for the digits after "storytextid=". Returns an empty string when
	 * there are none.
	 */
	public static String getStoryTextId(String html) {
		
		String returnMe = "";
		
		Pattern storyIDPattern = Pattern.compile("(storytextid=)(\\d+)");
		Matcher storyMatcher = storyIDPattern.matcher(html);
		
		if(storyMatcher.find()) {
			returnMe = storyMatcher.group(2);
		}
		
		return returnMe;
		
	}
	
		
	/**
	 * Every chapter option except value 0 becomes a title, in page order. A page without
	 * #chap_select is treated as having one chapter, "Chapter 1".
	 */
	public static String[] getChapterTitlesFromStoryPage(String html) {
		
		String[] chapterTitles;
		
		Element dropdownList = Jsoup.parse(html).select("#chap_select").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option:not([value=0])");
			chapterTitles = new String[options.size()];
			
			for(int i = 0; i < options.size(); i++) {
				
				chapterTitles[i] = options.get(i).text();
				
			}
			
		}else {
			
			chapterTitles = new String[]{"Chapter 1"};
			
		}
		
		return chapterTitles;
		
	}
	
	/**
	 * Returns option text/value pairs from the "srt" select in page order. The other spinner
	 * methods below follow the same rule with their own select names. When the select is absent
	 * the result is null, not an empty list.
	 */
	public static ArrayList<NameValuePair> getSortSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> sortItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=srt]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				sortItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			sortItems = null;
			
		}
		
		return sortItems;
		
	}
	
	public static ArrayList<NameValuePair> getRatingSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> ratingItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=r]").first();
		
		if(dropdownList != null) {
			
			// Value -1 is left out of the rating options.
			Elements options = dropdownList.select("option:not([value=-1])");
			
			
			for(Element current : options) {
				
				
				ratingItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			ratingItems = null;
			
		}
		
		return ratingItems;
		
	}
	
	public static ArrayList<NameValuePair> getGenreASpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> genreItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=g1]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				genreItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			genreItems = null;
			
		}
		
		return genreItems;
		
	}
	
	public static ArrayList<NameValuePair> getGenreBSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> genreItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=g2]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				genreItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			genreItems = null;
			
		}
		
		return genreItems;
		
	}
	
	public static ArrayList<NameValuePair> getCompletionSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> completionItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=s]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				completionItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			completionItems = null;
			
		}
		
		return completionItems;
		
	}
	
	public static ArrayList<NameValuePair> getLanguageSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> languageItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=lan]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				languageItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			languageItems = null;
			
		}
		
		return languageItems;
		
	}
	
	public static ArrayList<NameValuePair> getCharacterASpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> characterItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=c1]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				characterItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			characterItems = null;
			
		}
		
		return characterItems;
		
	}
	
	public static ArrayList<NameValuePair> getCharacterBSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> characterItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=c2]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				characterItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			characterItems = null;
			
		}
		
		return characterItems;
		
	}
	
	public static ArrayList<NameValuePair> getCharacterCSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> characterItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=c3]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				characterItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			characterItems = null;
			
		}
		
		return characterItems;
		
	}
	
	public static ArrayList<NameValuePair> getCharacterDSpinnerItemsFromTitles(String html){
		
		ArrayList<NameValuePair> characterItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=c4]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				characterItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			characterItems = null;
			
		}
		
		return characterItems;
		
	}
	
	public static ArrayList<NameValuePair> getCategorySpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> categoryItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=pcategoryid]").first();
		
		if(dropdownList != null) {
			
			// Value 0 is left out here. The language, rating and genre search spinners below leave
			// it out too.
			Elements options = dropdownList.select("option:not([value=0])");
			
			
			for(Element current : options) {
				
				
				categoryItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			categoryItems = null;
			
		}
		
		return categoryItems;
		
	}
	
	public static ArrayList<NameValuePair> getContextSpinnerItemsFromSearch(String html){
		
		// This starts as null, so it stays null when the "match" select is absent.
		ArrayList<NameValuePair> contextItems = null;
		
		Element dropdownList = Jsoup.parse(html).select("select[name=match]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			if(options != null) {
				
				contextItems = new ArrayList<NameValuePair>();
				
				
				for(Element current : options) {
					
					
					contextItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
					
					
				}
				
			}

			
		}
		
		return contextItems;
		
	}
	
	public static ArrayList<NameValuePair> getTypeSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> typeItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=formatid]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				typeItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			typeItems = null;
			
		}
		
		return typeItems;
		
	}
	
	public static ArrayList<NameValuePair> getLanguageSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> languageItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=languageid]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option:not([value=0])");
			
			
			for(Element current : options) {
				
				
				languageItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			languageItems = null;
			
		}
		
		return languageItems;
		
	}
	
	public static ArrayList<NameValuePair> getSortSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> sortItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=sort]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				sortItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			sortItems = null;
			
		}
		
		return sortItems;
		
	}
	
	public static ArrayList<NameValuePair> getRatingSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> ratingItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=censorid]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option:not([value=0])");
			
			
			for(Element current : options) {
				
				
				ratingItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			ratingItems = null;
			
		}
		
		return ratingItems;
		
	}
	
	public static ArrayList<NameValuePair> getGenreSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> genreItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=genreid]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option:not([value=0])");
			
			
			for(Element current : options) {
				
				
				genreItems.add(new BasicNameValuePair(current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			genreItems = null;
			
		}
		
		return genreItems;
		
	}
	
	public static ArrayList<NameValuePair> getStatusSpinnerItemsFromSearch(String html){
		
		ArrayList<NameValuePair> statusItems = new ArrayList<NameValuePair>();
		
		Element dropdownList = Jsoup.parse(html).select("select[name=statusid]").first();
		
		if(dropdownList != null) {
			
			Elements options = dropdownList.select("option");
			
			
			for(Element current : options) {
				
				
				// The "Status:" option is relabelled "Any" and keeps its own value.
				statusItems.add(new BasicNameValuePair(current.text().equals("Status:") ? "Any" : current.text(), current.attr("value")));
				
				
			}
			
		}else {
			
			statusItems = null;
			
		}
		
		return statusItems;
		
	}
	
	/**
	 * Dates are read month first. For example, "12/25/2011" becomes "December 25, 2011" and "3/7"
	 * becomes "March 7". The day keeps its digits as given, so "03/07" becomes "March 07". Month
	 * numbers outside 1 to 12 come out as "January". Text containing "ago" passes through
	 * unchanged, and any other shape returns "Invalid".
	 */
	private static String convertNumDate(String numDateIn) {
		
		String returnMe = numDateIn;
		
		if(numDateIn.toLowerCase().contains("ago")) {
			
			returnMe = numDateIn;
			
		}else if(numDateIn.matches("\\d{1,2}/\\d{1,2}/\\d{4}")){
			
			Pattern dp = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
			Matcher dm = dp.matcher(numDateIn);

			// find() always succeeds here because matches() has already checked the whole string
			// against the same shape.
			if(dm.find()) {
				int monthInt = Integer.parseInt(dm.group(1));
				String month = "";
				String day = dm.group(2);
				String year = dm.group(3);

				switch(monthInt) {
				case 1: month = "January";
				break;
				case 2: month = "February";
				break;
				case 3: month = "March";
				break;
				case 4: month = "April";
				break;
				case 5: month = "May";
				break;
				case 6: month = "June";
				break;
				case 7: month = "July";
				break;
				case 8: month = "August";
				break;
				case 9: month = "September";
				break;
				case 10: month = "October";
				break;
				case 11: month = "November";
				break;
				case 12: month = "December";
				break;
				default: month = "January";
				break;
				}

				returnMe = month + " " + day + ", " + year;
			}
			
		}else if(numDateIn.matches("\\d{1,2}/\\d{1,2}")){
			
			Pattern dp = Pattern.compile("(\\d{1,2})/(\\d{1,2})");
			Matcher dm = dp.matcher(numDateIn);

			if(dm.find()) {
				int monthInt = Integer.parseInt(dm.group(1));
				String month = "";
				String day = dm.group(2);

				switch(monthInt) {
				case 1: month = "January";
				break;
				case 2: month = "February";
				break;
				case 3: month = "March";
				break;
				case 4: month = "April";
				break;
				case 5: month = "May";
				break;
				case 6: month = "June";
				break;
				case 7: month = "July";
				break;
				case 8: month = "August";
				break;
				case 9: month = "September";
				break;
				case 10: month = "October";
				break;
				case 11: month = "November";
				break;
				case 12: month = "December";
				break;
				default: month = "January";
				break;
				}

				returnMe = month + " " + day;  
			}

		}else {
			
			returnMe = "Invalid";

		}
		
		return returnMe;
		
	}
	
}
