/*
 * Runs a site search from a text box and shows the results as either stories or authors, loading
 * more pages on demand and offering filter choices parsed from the results. The search button and
 * the two list footers each start a worker thread. That thread builds requestURL from the encoded
 * query, the page counter and, for stories, the chosen filter values, then calls DoSearch, which
 * fetches the page and appends the parsed rows on the UI thread. A new search also runs
 * setupFilters on a separate thread: it fetches the same URL, builds one spinner adapter per
 * filter and, unless interrupted, installs them and puts the filter action back in the menu. Each
 * starter refuses to run while isLoadingMore is set and sets it itself, and DoSearch clears it.
 * The Story/Author selector decides both which URL form is built and how DoSearch parses the
 * response.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenex.fanficme.AuthorFavouritedAuthorsListFragment.AuthorFavouritedAuthorsListFragmentListener;
import com.aldenex.fanficme.StoriesListAdapter.StoriesListAdapterListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The host activity must implement the author, story and general listener interfaces, because
 * onAttach casts it to each of them.
 */
public class SearchFragment extends Fragment {

	/**
	 * Host activity saved in onAttach. It supplies strings, preferences, adapter contexts and
	 * runOnUiThread for the worker threads.
	 */
	private Activity activity;
	/**
	 * Options menu captured so the search thread can remove the filter action and setupFilters can
	 * add it back once filters have loaded.
	 */
	private Menu menu;

	private AuthorFavouritedAuthorsListFragmentListener authorListener;
	private StoriesListAdapterListener storyListener;
	private GeneralListener generalListener;

	/**
	 * Worker for the current search or page load. Each starter replaces it, and nothing interrupts
	 * it.
	 */
	private Thread searchThread;
	/**
	 * Filter loader for the latest search. A new search and onDestroy interrupt it so that its
	 * results are not installed.
	 */
	private Thread setupFiltersThread;

	/**
	 * Backing lists for both result lists. onCreateView creates them only when they are null, so
	 * rows survive a re-created view for as long as the fragment instance lives.
	 */
	private ArrayList<StoriesListItemModel> storiesResults;
	private StoriesListAdapter storiesAdapter;
	private ArrayList<LabelCountListItemModel> authorsResults;
	private LabelCountListViewAdapter authorsAdapter;
	/**
	 * Busy flag shared by the UI thread and the worker threads. It is set by the search button and
	 * both footers, and cleared by DoSearch.
	 */
	private boolean isLoadingMore;
	private ExpandableListView storiesResultsList;
	/**
	 * Each footer is tapped to load the next page of its list. The Apply button also clicks them
	 * from code.
	 */
	private View storiesFooter;
	private View authorsFooter;
	private ListView authorsResultsList;
	private ProgressBar storiesFooterProgressBar;
	private TextView storiesFooterStatusText;
	private TextView storiesFooterPageLabel;
	private ProgressBar authorsFooterProgressBar;
	private TextView authorsFooterStatusText;
	private TextView authorsFooterPageLabel;

	/**
	 * Body of the filter dialog, inflated apart from the main layout. Every filter spinner lives
	 * inside it.
	 */
	private View searchFilters;
	private Spinner storyAuthorSpinner;
	/**
	 * Fixed two-entry adapter: position 0 is Story and position 1 is Author. Most branches in this
	 * class switch on that position.
	 */
	private NameValueSpinnerAdapter storyAuthorAdapter;
	private Spinner categorySpinner;
	/**
	 * Each filter adapter stays null until setupFilters finds options for it. While it is null,
	 * that filter's parameter is left out of story URLs.
	 */
	private NameValueSpinnerAdapter categoryAdapter;
	private Spinner contextSpinner;
	private NameValueSpinnerAdapter contextAdapter;
	private Spinner typeSpinner;
	private NameValueSpinnerAdapter typeAdapter;
	private Spinner languageSpinner;
	private NameValueSpinnerAdapter languageAdapter;
	private Spinner ratingSpinner;
	private NameValueSpinnerAdapter ratingAdapter;
	private Spinner sortSpinner;
	private NameValueSpinnerAdapter sortAdapter;
	private Spinner genreSpinner;
	private NameValueSpinnerAdapter genreAdapter;
	private Spinner statusSpinner;
	private NameValueSpinnerAdapter statusAdapter;

	/**
	 * URL of the next request, written by the starter threads and read by DoSearch and
	 * setupFilters. An empty value makes DoSearch only release the busy flag.
	 */
	private String requestURL;
	/**
	 * Last page requested. A search sets 1, each footer adds one before building its URL, Apply
	 * sets 0 so the footer asks for 1, and a network failure subtracts one.
	 */
	private int page;
	/**
	 * URL-encoded search text. It is null until the first search, and while it is null the footers
	 * do nothing.
	 */
	private String query;

	private ImageButton searchButton;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept for the worker threads. In this class the filter action enters the menu only
		// through setupFilters.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the filter action is handled here; every other item goes to the superclass.
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.action_show_search_filters:
			// The dialog shows the single searchFilters view each time, so spinner choices stay as
			// they were between openings.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(searchFilters);
			// Cancel does not undo spinner changes. The stories footer still reads the current
			// positions on its next page load.
			builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton(R.string.label_apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Apply does nothing while a load is running. Story results start again from
					// an empty list, and the stories footer asks for page 1 with the chosen
					// filters. Author results, which have no filters, start again from an empty
					// list too, and the authors footer asks for their page 1.
					if (!isLoadingMore) {
						// The footer adds one to page before it builds its URL.
						page = 0;
						// Position 0 is Story. The footer click starts its own thread, so this
						// returns at once.
						if (storyAuthorSpinner.getSelectedItemPosition() == 0) {
							storiesResults.clear();
							storiesAdapter.updateData(storiesResults);
							storiesAdapter.notifyDataSetChanged();
							storiesFooter.performClick();
							return;
						}
						authorsResults.clear();
						authorsAdapter.updateData(authorsResults);
						authorsAdapter.notifyDataSetChanged();
						authorsFooter.performClick();
					}
				}
			});
			builder.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Starts idle, so the first tap of the search button is accepted.
		isLoadingMore = false;

		// Without this, onCreateOptionsMenu would not run and menu would stay null for the threads
		// that use it.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// generalListener is assigned in onAttach, which runs before onCreateView.
		generalListener.updateActionBarTitle(activity.getString(R.string.label_search));
		View returnView = inflater.inflate(R.layout.fragment_search, container, false);
		// Inflated without a parent because it becomes the dialog body rather than part of this
		// layout.
		searchFilters = inflater.inflate(R.layout.search_filters, null);

		TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_search_nointernet);
		storiesResultsList = (ExpandableListView) returnView.findViewById(R.id.listview_search_fragment_stories_results);
		authorsResultsList = (ListView) returnView.findViewById(R.id.listview_search_fragment_authors_results);
		searchButton = (ImageButton) returnView.findViewById(R.id.button_search_fragment_search);
		storyAuthorSpinner = (Spinner) returnView.findViewById(R.id.spinner_search_fragment_storyauthor);
		final EditText searchText = (EditText) returnView.findViewById(R.id.edittext_search_fragment_query);
		final LinearLayout mainLayout = (LinearLayout) returnView.findViewById(R.id.layout_search_main);
		ProgressBar bar = (ProgressBar) returnView.findViewById(R.id.progressbar_search_fragment);

		categorySpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_category);
		contextSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_search_context);
		typeSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_type);
		languageSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_language);
		ratingSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_rating);
		sortSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_sort);
		genreSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_genre);
		statusSpinner = (Spinner) searchFilters.findViewById(R.id.spinner_search_fragment_status);

		// With no network the main layout is hidden and nothing below is wired up. The footers,
		// result adapters and click listeners then stay unset.
		if (!FanFicAccountUtils.isNetworkReady(activity)) {
			noInternet.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		} else {
			noInternet.setVisibility(View.GONE);
			// Two separate footer views are inflated from one layout, one for each list, because a
			// view can have only one parent.
			storiesFooter = inflater.inflate(R.layout.listview_footer, null);
			storiesFooterProgressBar = (ProgressBar) storiesFooter.findViewById(R.id.progressbar_listview_footer_loading);
			storiesFooterStatusText = (TextView) storiesFooter.findViewById(R.id.textview_stories_footer_status);
			storiesFooterPageLabel = (TextView) storiesFooter.findViewById(R.id.textview_listview_footer_page);
			authorsFooter = inflater.inflate(R.layout.listview_footer, null);
			authorsFooterProgressBar = (ProgressBar) authorsFooter.findViewById(R.id.progressbar_listview_footer_loading);
			authorsFooterStatusText = (TextView) authorsFooter.findViewById(R.id.textview_stories_footer_status);
			authorsFooterPageLabel = (TextView) authorsFooter.findViewById(R.id.textview_listview_footer_page);

			// When the stored theme setting equals 1, the search icon switches to the holo_dark
			// drawable and both footer tops get the opaque 0xFF333333 background.
			if (activity.getPreferences(Activity.MODE_PRIVATE).getInt(getString(R.string.setting_theme), 0) == 1) {
				LinearLayout storiesFooterTop = (LinearLayout) storiesFooter.findViewById(R.id.layout_listview_footer_top);
				LinearLayout authorsFooterTop = (LinearLayout) authorsFooter.findViewById(R.id.layout_listview_footer_top);
				searchButton.setImageResource(R.drawable.ic_action_search_holo_dark);
				storiesFooterTop.setBackgroundColor(0xFF333333);
				authorsFooterTop.setBackgroundColor(0xFF333333);
			}			

			// Double-brace initialiser: an anonymous ArrayList whose instance block adds two
			// pairs. The second field of each pair is the value that goes into story URLs.
			storyAuthorAdapter = new NameValueSpinnerAdapter(activity, new ArrayList<NameValuePair>() {{
				add(new BasicNameValuePair("Story", "story"));
				add(new BasicNameValuePair("Author", "author"));
			}});

			storyAuthorSpinner.setAdapter(storyAuthorAdapter);
			// These adapters are null on the first view, before any search. After the view is
			// re-created they hold the last search's filters.
			categorySpinner.setAdapter(categoryAdapter);
			contextSpinner.setAdapter(contextAdapter);
			typeSpinner.setAdapter(typeAdapter);
			languageSpinner.setAdapter(languageAdapter);
			ratingSpinner.setAdapter(ratingAdapter);
			sortSpinner.setAdapter(sortAdapter);
			genreSpinner.setAdapter(genreAdapter);
			statusSpinner.setAdapter(statusAdapter);

			// Footers are attached before the adapters are set further down.
			storiesResultsList.addFooterView(storiesFooter);
			authorsResultsList.addFooterView(authorsFooter);

			// Only switches which list is visible; it starts no request.
			storyAuthorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						storiesResultsList.setVisibility(View.VISIBLE);
						authorsResultsList.setVisibility(View.GONE);
						break;
					case 1:
						storiesResultsList.setVisibility(View.GONE);
						authorsResultsList.setVisibility(View.VISIBLE);
						break;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			storiesFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null query means no search has run yet, so there is nothing to page
					// through.
					if (!isLoadingMore && query != null) {
						isLoadingMore = true;
						searchThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Incremented on the worker thread before the URL is built. After
								// page 1 has loaded, the first tap therefore asks for page 2.
								page++;
								// Layout: search_url, then "?", then key=value pairs joined by "&"
								// for the query, the Story/Author value, each filter whose adapter
								// exists, and the page, ending with the ready key. Each value is
								// the selected spinner pair's value.
								requestURL = activity.getString(R.string.search_url) + "?" +
										activity.getString(R.string.search_query) + "=" + query + "&" +
										(storyAuthorAdapter != null?activity.getString(R.string.search_storyauthor) + "=" + ((NameValuePair)storyAuthorAdapter.getItem(storyAuthorSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(categoryAdapter != null?activity.getString(R.string.search_category) + "=" + ((NameValuePair)categoryAdapter.getItem(categorySpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(contextAdapter != null?activity.getString(R.string.search_context) + "=" + ((NameValuePair)contextAdapter.getItem(contextSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(typeAdapter != null?activity.getString(R.string.search_exclude_storiescrossovers) + "=" + ((NameValuePair)typeAdapter.getItem(typeSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(languageAdapter != null?activity.getString(R.string.search_language) + "=" + ((NameValuePair)languageAdapter.getItem(languageSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(ratingAdapter != null?activity.getString(R.string.search_rating) + "=" + ((NameValuePair)ratingAdapter.getItem(ratingSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(sortAdapter != null?activity.getString(R.string.search_sort) + "=" + ((NameValuePair)sortAdapter.getItem(sortSpinner.getSelectedItemPosition())).getValue() + "&":"") + 
										(genreAdapter != null?activity.getString(R.string.search_genre) + "=" + ((NameValuePair)genreAdapter.getItem(genreSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										(statusAdapter != null?activity.getString(R.string.search_status) + "=" + ((NameValuePair)statusAdapter.getItem(statusSpinner.getSelectedItemPosition())).getValue() + "&":"") +
										activity.getString(R.string.search_page) + "=" + page + "&" +
										activity.getString(R.string.search_ready);
								// The selector is moved to Story because DoSearch reads its
								// position to choose the footer to animate and the parser to use.
								switch (storyAuthorSpinner.getSelectedItemPosition()) {
								case 0:
									break;
								case 1:
									storyAuthorSpinner.setSelection(0);
									break;
								}
								// Runs on this worker thread rather than in a new one.
								new DoSearch().run();
							}
						});
						searchThread.start();
					}
				}
			});

			authorsFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLoadingMore && query != null) {
						isLoadingMore = true;
						searchThread = new Thread(new Runnable() {
							@Override
							public void run() {
								page++;
								// Author URLs carry only the query, the page and the ready key; no
								// filter applies to them.
								requestURL = activity.getString(R.string.search_url) + "?" +
										activity.getString(R.string.search_query) + "=" + query + "&" +
										activity.getString(R.string.search_page) + "=" + page + "&" +
										activity.getString(R.string.search_ready);
								// Moved to Author so DoSearch parses the response as authors and
								// updates the authors footer.
								switch (storyAuthorSpinner.getSelectedItemPosition()) {
								case 0:
									storyAuthorSpinner.setSelection(1);
									break;
								case 1:
									break;
								}
								new DoSearch().run();
							}
						});
						searchThread.start();
					}
				}
			});

			searchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty text is ignored. The flag is set here, on the UI thread, before the
					// worker starts, so a second tap is refused at once.
					if (!isLoadingMore && searchText.length() > 0) {
						page = 1;
						isLoadingMore = true;
						searchThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// The button stays disabled and the filter action stays hidden
								// until DoSearch and setupFilters restore them.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										searchButton.setEnabled(false);
										menu.removeItem(R.id.action_show_search_filters);
									}
								});
								// The previous search's filter options are dropped so they are not
								// sent with the new query.
								categoryAdapter = null;
								contextAdapter = null;
								typeAdapter = null;
								languageAdapter = null;
								ratingAdapter = null;
								sortAdapter = null;
								genreAdapter = null;
								statusAdapter = null;
								try {
									// Encoding keeps the text from breaking the query string. For
									// example, "a b&c" becomes "a+b%26c".
									query = URLEncoder.encode(searchText.getText().toString(), "UTF-8");
									page = 1;
									// Cleared on the UI thread, where the lists read them.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											storiesResults.clear();
											storiesAdapter.updateData(storiesResults);
											authorsResults.clear();
											authorsAdapter.updateData(authorsResults);
											storiesAdapter.notifyDataSetChanged();
											authorsAdapter.notifyDataSetChanged();
										}
									});
									// Stays empty if the selector position matches neither case.
									// DoSearch then only releases the busy flag.
									requestURL = "";
									switch (storyAuthorSpinner.getSelectedItemPosition()) {
									case 0:
										// The filter adapters were cleared above, and this
										// search's own filter load starts only after this URL is
										// built, so page 1 goes out without filter terms.
										requestURL = activity.getString(R.string.search_url) + "?" +
												activity.getString(R.string.search_query) + "=" + query + "&" +
												activity.getString(R.string.search_storyauthor) + "=" + ((NameValuePair)storyAuthorAdapter.getItem(storyAuthorSpinner.getSelectedItemPosition())).getValue() + "&" + 
												(categoryAdapter != null?activity.getString(R.string.search_category) + "=" + ((NameValuePair)categoryAdapter.getItem(categorySpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(contextAdapter != null?activity.getString(R.string.search_context) + "=" + ((NameValuePair)contextAdapter.getItem(contextSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(typeAdapter != null?activity.getString(R.string.search_exclude_storiescrossovers) + "=" + ((NameValuePair)typeAdapter.getItem(typeSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(languageAdapter != null?activity.getString(R.string.search_language) + "=" + ((NameValuePair)languageAdapter.getItem(languageSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(ratingAdapter != null?activity.getString(R.string.search_rating) + "=" + ((NameValuePair)ratingAdapter.getItem(ratingSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(sortAdapter != null?activity.getString(R.string.search_sort) + "=" + ((NameValuePair)sortAdapter.getItem(sortSpinner.getSelectedItemPosition())).getValue() + "&":"") + 
												(genreAdapter != null?activity.getString(R.string.search_genre) + "=" + ((NameValuePair)genreAdapter.getItem(genreSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												(statusAdapter != null?activity.getString(R.string.search_status) + "=" + ((NameValuePair)statusAdapter.getItem(statusSpinner.getSelectedItemPosition())).getValue() + "&":"") +
												activity.getString(R.string.search_page) + "=" + page + "&" +
												activity.getString(R.string.search_ready);
										break;
									case 1:
										requestURL = activity.getString(R.string.search_url) + "?" +
												activity.getString(R.string.search_query) + "=" + query + "&" +
												activity.getString(R.string.search_page) + "=" + page + "&" +
												activity.getString(R.string.search_ready);
										break;
									}
									// setupFilters checks the interrupt only after its fetch and
									// parse. An older loader therefore still finishes its request
									// but skips updating the spinners and the menu.
									if (setupFiltersThread != null) {
										setupFiltersThread.interrupt();
									}
									setupFiltersThread = new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												setupFilters();
											} catch (URISyntaxException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
									setupFiltersThread.start();
									// Runs synchronously on the search thread while the filter
									// load runs alongside it. Both fetch the same requestURL.
									new DoSearch().run();
								} catch (UnsupportedEncodingException e) {
									// UTF-8 is a charset that every Java platform must support.
									e.printStackTrace();
								}
							}
						});
						searchThread.start();
					}
				}
			});

			// Lists and adapters are made once per fragment instance. A re-created view reattaches
			// the existing adapters and their rows.
			if (storiesResults == null) {
				storiesResults = new ArrayList<StoriesListItemModel>();
				storiesAdapter = new StoriesListAdapter(activity, storiesResults);
				authorsResults = new ArrayList<LabelCountListItemModel>();
				authorsAdapter = new LabelCountListViewAdapter(activity, authorsResults);
			}
			storiesResultsList.setAdapter(storiesAdapter);
			authorsResultsList.setAdapter(authorsAdapter);

			storiesResultsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position indexes storiesResults directly, and its title, story
					// ID and author ID are passed to the host.
					storyListener.showStory(storiesResults.get(position).getTitle(), storiesResults.get(position).getStoryID(), storiesResults.get(position).getAuthorID());
				}
			});

			authorsResultsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The author row's URI is passed to the host to open that author.
					authorListener.showAuthor(authorsResults.get(position).getUri());
				}
			});
		}
		return returnView;
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		// Each cast throws ClassCastException if the host does not implement that interface.
		authorListener = (AuthorFavouritedAuthorsListFragmentListener) activity;
		storyListener = (StoriesListAdapterListener) activity;
		generalListener = (GeneralListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		// Keeps a pending filter load from touching the spinners and the menu after the fragment
		// is gone.
		if (setupFiltersThread != null) {
			setupFiltersThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Fetches requestURL, joins the body into one string and asks the parser for each filter's
	 * options. A null list leaves that adapter field unchanged, which right after a search is
	 * null. Adapters are built on the calling thread. The spinners change only on the UI thread,
	 * and only if this thread was not interrupted. A bad URL or an I/O failure is thrown to the
	 * caller, which only prints it.
	 */
	public void setupFilters() throws URISyntaxException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(new URI(requestURL));
		HttpResponse httpResponse = httpclient.execute(httpGet);
		// readLine drops line endings, so the joined string that the parser receives contains
		// none.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		String results = "";
		String temp;
		while ((temp = bufferedReader.readLine()) != null) {
			results += temp;
		}
		// Shut down before parsing, since the whole body is already in memory.
		httpclient.getConnectionManager().shutdown();

		final ArrayList<NameValuePair> categoryItems = FanFicParser.getCategorySpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> contextItems = FanFicParser.getContextSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> typeItems = FanFicParser.getTypeSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> languageItems = FanFicParser.getLanguageSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> ratingItems = FanFicParser.getRatingSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> sortItems = FanFicParser.getSortSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> genreItems = FanFicParser.getGenreSpinnerItemsFromSearch(results);
		final ArrayList<NameValuePair> statusItems = FanFicParser.getStatusSpinnerItemsFromSearch(results);

		if (categoryItems != null) {
			categoryAdapter = new NameValueSpinnerAdapter(activity, categoryItems);
		}
		if (contextItems != null) {
			contextAdapter = new NameValueSpinnerAdapter(activity, contextItems);
		}
		if (typeItems != null) {
			typeAdapter = new NameValueSpinnerAdapter(activity, typeItems);
		}
		if (languageItems != null) {
			languageAdapter = new NameValueSpinnerAdapter(activity, languageItems);
		}
		if (ratingItems != null) {
			ratingAdapter = new NameValueSpinnerAdapter(activity, ratingItems);
		}
		if (sortItems != null) {
			sortAdapter = new NameValueSpinnerAdapter(activity, sortItems);
		}
		if (genreItems != null) {
			genreAdapter = new NameValueSpinnerAdapter(activity, genreItems);
		}
		if (statusItems != null) {
			statusAdapter = new NameValueSpinnerAdapter(activity, statusItems);
		}
		// Thread.interrupted clears the flag as it reads it. A loader that was interrupted by a
		// newer search or by onDestroy skips the UI step and clears the adapters it built.
		if (!Thread.interrupted()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null adapter means the parser found no options for that filter. The
					// spinner is disabled and its parameter is left out of later story URLs. A
					// later search that finds options enables it again.
					if (categoryAdapter != null) {
						categorySpinner.setAdapter(categoryAdapter);
						categorySpinner.setEnabled(true);
					} else {
						categorySpinner.setEnabled(false);
					}
					if (contextAdapter != null) {
						contextSpinner.setAdapter(contextAdapter);
						contextSpinner.setEnabled(true);
					} else {
						contextSpinner.setEnabled(false);
					}
					if (typeAdapter != null) {
						typeSpinner.setAdapter(typeAdapter);
						typeSpinner.setEnabled(true);
					} else {
						typeSpinner.setEnabled(false);
					}
					if (languageAdapter != null) {
						languageSpinner.setAdapter(languageAdapter);
						languageSpinner.setEnabled(true);
					} else {
						languageSpinner.setEnabled(false);
					}
					if (ratingAdapter != null) {
						ratingSpinner.setAdapter(ratingAdapter);
						ratingSpinner.setEnabled(true);
					} else {
						ratingSpinner.setEnabled(false);
					}
					if (sortAdapter != null) {
						sortSpinner.setAdapter(sortAdapter);
						sortSpinner.setEnabled(true);
					} else {
						sortSpinner.setEnabled(false);
					}
					if (genreAdapter != null) {
						genreSpinner.setAdapter(genreAdapter);
						genreSpinner.setEnabled(true);
					} else {
						genreSpinner.setEnabled(false);
					}
					if (statusAdapter != null) {
						statusSpinner.setAdapter(statusAdapter);
						statusSpinner.setEnabled(true);
					} else {
						statusSpinner.setEnabled(false);
					}
					// Re-adds the filter action that the search thread removed, so filters can be
					// opened only after options have loaded.
					menu.add(Menu.NONE, R.id.action_show_search_filters, 1, activity.getString(R.string.label_search_filters)).setIcon(R.drawable.ic_fa_filter);
				}
			});
		} else {
			// Cleared so that story URLs built later do not carry this loader's filter values.
			categoryAdapter = null;
			contextAdapter = null;
			typeAdapter = null;
			languageAdapter = null;
			ratingAdapter = null;
			sortAdapter = null;
			genreAdapter = null;
			statusAdapter = null;
		}
	}

	/**
	 * Performs one request for requestURL on the calling thread and appends the parsed rows to the
	 * list the selector shows. It is called through run() on the worker threads started by the
	 * search button and footers, never as a thread of its own.
	 */
	private class DoSearch implements Runnable {
		@Override
		public void run() {
			// Reached when the search button's switch built no URL. Only the busy flag is
			// released.
			if (requestURL.equals("")) {
				isLoadingMore = false;
			} else {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					// The loading state is shown on the footer of the list that will receive the
					// results.
					switch (storyAuthorSpinner.getSelectedItemPosition()) {
					case 0:
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								storiesFooterProgressBar.setVisibility(View.VISIBLE);
								searchButton.setEnabled(false);
								storiesFooterStatusText.setText(activity.getString(R.string.label_loading) + "...");
							}
						});
						break;
					case 1:
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								authorsFooterProgressBar.setVisibility(View.VISIBLE);
								searchButton.setEnabled(false);
								authorsFooterStatusText.setText(activity.getString(R.string.label_loading) + "...");
							}
						});
						break;
					}
					// The URI constructor rejects a malformed URL with URISyntaxException. That is
					// handled below without resetting the footers.
					HttpGet httpGet = new HttpGet(new URI(requestURL));
					HttpResponse httpResponse = httpClient.execute(httpGet);
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String results = "";
					String temp;
					while ((temp = bufferedReader.readLine()) != null) {
						results += temp;
					}
					// Results are appended, not replaced, so each page extends the list. The
					// search button clears both lists before page 1. They are parsed here and
					// appended on the UI thread, where the lists read them.
					switch (storyAuthorSpinner.getSelectedItemPosition()) {
					case 0:
						// Parsing runs on the worker thread; only the append and the footer reset
						// run on the UI thread.
						final ArrayList<StoriesListItemModel> newStories = FanFicParser.getStoriesFromSearch(results);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								storiesResults.addAll(newStories);
								storiesAdapter.updateData(storiesResults);
								storiesAdapter.notifyDataSetChanged();
								storiesFooterProgressBar.setVisibility(View.GONE);
								searchButton.setEnabled(true);
								storiesFooterStatusText.setText("");
								// The label reads page when the runnable runs on the UI thread.
								storiesFooterPageLabel.setText(activity.getString(R.string.label_page) + page);
							}
						});
						break;
					case 1:
						final ArrayList<LabelCountListItemModel> newAuthors = FanFicParser.getAuthorsFromSearch(results);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								authorsResults.addAll(newAuthors);
								authorsAdapter.updateData(authorsResults);
								authorsAdapter.notifyDataSetChanged();
								authorsFooterProgressBar.setVisibility(View.GONE);
								searchButton.setEnabled(true);
								authorsFooterStatusText.setText("");
								authorsFooterPageLabel.setText(activity.getString(R.string.label_page) + page);
							}
						});
						break;
					}
					// Released once the update has been posted to the UI thread.
					isLoadingMore = false;
				} catch (IOException e) {
					e.printStackTrace();
					// A failed load gives its page back, so the next tap asks for it again, and
					// releases the busy flag after the footers and the search button are reset.
					page--;
					// Example: a first search fails, page drops from 1 to 0, and the next footer
					// tap raises it back to 1 before building its URL.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Both footers are reset because this handler does not check which
							// list the failed load was for.
							storiesFooterProgressBar.setVisibility(View.GONE);
							authorsFooterProgressBar.setVisibility(View.GONE);
							storiesFooterStatusText.setText("");
							authorsFooterStatusText.setText("");
							searchButton.setEnabled(true);
							Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show();
						}
					});
					isLoadingMore = false;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} finally {
					// Runs on success and on both failures, so the client's connections are closed
					// in every case.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}
}
