/*
 * Shows a paged, expandable list of stories fetched from the address given to setData, with a
 * dialog of filter spinners whose choices go into each request. setData has to run before the view
 * is created. onCreateView then checks the network and starts two threads: one downloads the base
 * page and builds the filter spinners, the other (DownloadStories) loads page 1. Each download
 * builds its query from the spinners and the page number, parses the reply off the UI thread and
 * appends the stories on the UI thread. The footer's load more control moves to the next page, and
 * isLoadingMore makes taps be ignored while a load runs; applying filters restarts at page 1.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity it attaches to has to implement GeneralListener, and setData has to be called
 * before onCreateView.
 */
public class StoriesListFragment extends Fragment {

	/**
	 * Base address from setData. Each download replaces it with the same scheme, host and path
	 * plus a freshly built query, so earlier filter choices never pile up.
	 */
	private URI uri;
	/**
	 * Kept from onAttach and used by the worker threads to post work to the UI thread and to read
	 * string resources.
	 */
	private Activity activity;
	/**
	 * These three footer views are shown and reset by DownloadStories around each request.
	 */
	private ProgressBar footerProgressBar;
	private TextView statusText;
	private TextView fanfictionFailure;
	private TextView pageLabel;
	private ExpandableListView storiesList;
	/**
	 * Kept so the filter thread can add the filters item once the spinners are ready.
	 */
	private Menu menu;
	/**
	 * Replaced by each new download. Load more interrupts and joins the old thread; Apply only
	 * interrupts it.
	 */
	private Thread downloadStoriesThread;
	private Thread setupFiltersThread;
	private GeneralListener generalListener;
	private StoriesListAdapter storiesListAdapter;
	/**
	 * The list the adapter shows. It is only grown or replaced on the UI thread.
	 */
	private ArrayList<StoriesListItemModel> stories;

	/**
	 * True while a page is loading. It is tested and set together through startLoadingMore, and
	 * DownloadStories clears it when it ends normally.
	 */
	private boolean isLoadingMore;

	/**
	 * Each filter has three parts: the items the parser found, an adapter that stays null when it
	 * found none, and a spinner inside filtersLayout. A null adapter keeps that filter out of the
	 * query.
	 */
	private NameValueSpinnerAdapter sortAdapter;
	private ArrayList<NameValuePair> sortSpinnerItems;
	private Spinner sortSpinner;
	private NameValueSpinnerAdapter languageAdapter;
	private ArrayList<NameValuePair> languageSpinnerItems;
	private Spinner languageSpinner;
	private NameValueSpinnerAdapter ratingAdapter;
	private ArrayList<NameValuePair> ratingSpinnerItems;
	private Spinner ratingSpinner;
	private NameValueSpinnerAdapter genreAAdapter;
	private ArrayList<NameValuePair> genreASpinnerItems;
	private Spinner genreASpinner;
	private NameValueSpinnerAdapter genreBAdapter;
	private ArrayList<NameValuePair> genreBSpinnerItems;
	private Spinner genreBSpinner;
	private NameValueSpinnerAdapter completionAdapter;
	private ArrayList<NameValuePair> completionSpinnerItems;
	private Spinner completionSpinner;
	private NameValueSpinnerAdapter characterAAdapter;
	private ArrayList<NameValuePair> characterASpinnerItems;
	private Spinner characterASpinner;
	private NameValueSpinnerAdapter characterBAdapter;
	private ArrayList<NameValuePair> characterBSpinnerItems;
	private Spinner characterBSpinner;
	private NameValueSpinnerAdapter characterCAdapter;
	private ArrayList<NameValuePair> characterCSpinnerItems;
	private Spinner characterCSpinner;
	private NameValueSpinnerAdapter characterDAdapter;
	private ArrayList<NameValuePair> characterDSpinnerItems;
	private Spinner characterDSpinner;
	/**
	 * Inflated with no parent so it can become the filters dialog's content. Because the dialog
	 * reuses it, spinner choices last between openings.
	 */
	private TableLayout filtersLayout;

	/**
	 * Number of the last page asked for, starting at 1. Load more adds one, and a page that fails
	 * with an IOException gives its number back.
	 */
	private int page;
	/**
	 * Built lazily on the first tap of the filters item, then reused.
	 */
	private AlertDialog filtersDialog;
	private String actionBarTitle;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// setHasOptionsMenu is needed for onCreateOptionsMenu to be called for this fragment.
    	isLoadingMore = false;
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		this.menu = menu;
		// Takes the filters item out so it only appears after the filter thread adds it, once the
		// spinner data has loaded.
		this.menu.removeItem(R.id.action_show_stories_filters);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_show_stories_filters:
				if(filtersDialog == null) {
		            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            builder.setView(filtersLayout);
		            // Cancel only closes the dialog, so the spinners keep whatever was picked. The
		            // next download still sends those picks, because it reads the spinners and not
		            // a saved copy.
		            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// do nothing
		                }
		            });
		            builder.setPositiveButton(R.string.label_apply, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// Apply restarts the list from page 1 with an empty list and a new
		                	// adapter. The old download thread is interrupted, but not joined,
		                	// before the new one starts; it adds nothing to the new list.
		                	storiesListAdapter = new StoriesListAdapter(activity, new ArrayList<StoriesListItemModel>());
		                	activity.runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	storiesList.setAdapter(storiesListAdapter);
		                        }
		                    });
				        	if(downloadStoriesThread != null) {
				        		downloadStoriesThread.interrupt();
				        	}
				        	page = 1;
				        	activity.runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
				        			stories = new ArrayList<StoriesListItemModel>();
				                	storiesListAdapter.updateData(stories);
				        		}
				        	});
				        	downloadStoriesThread = new Thread(new DownloadStories());
				            downloadStoriesThread.start();
		                }
		            });
		            filtersDialog = builder.create();
				}
	            filtersDialog.show();
	            return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
	
	private class DownloadStories implements Runnable {
		
		@Override
		public void run() {
			// Apply puts in a new adapter before it starts its download, so a download it has
			// replaced no longer holds the current adapter.
			final StoriesListAdapter adapter = storiesListAdapter;
			HttpClient storiesListDownloaderHttpClient = new DefaultHttpClient();
			try {
				activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	statusText.setText(activity.getResources().getString(R.string.label_loading) + "...");
	                	footerProgressBar.setVisibility(View.VISIBLE);
	                }
	            });
				// Each filter adds "key=value", with a leading "&" for all but sort, only when
				// both its adapter and the spinner's adapter are set. The value is taken from the
				// selected position's pair, and the page pair is always added. With only sort
				// loaded on page 2 the query becomes "<sort key>=<value>&<page key>=2". The
				// five-argument URI constructor quotes any characters a query may not hold.
				uri =  new URI(uri.getScheme(), uri.getHost(), uri.getPath(), (sortAdapter != null && sortSpinner.getAdapter() != null ? activity.getString(R.string.stories_get_sort) + "=" + sortSpinnerItems.get(sortSpinner.getSelectedItemPosition()).getValue() : "") + (languageAdapter != null && languageSpinner.getAdapter() != null ? "&" +activity.getString(R.string.stories_get_language) + "=" + languageSpinnerItems.get(languageSpinner.getSelectedItemPosition()).getValue() : "") + (ratingAdapter != null && ratingSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_rating) + "=" + ratingSpinnerItems.get(ratingSpinner.getSelectedItemPosition()).getValue() : "") + (genreAAdapter != null && genreASpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_genrea) + "=" + genreASpinnerItems.get(genreASpinner.getSelectedItemPosition()).getValue() : "" ) + (genreBAdapter != null && genreBSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_genreb) + "=" + genreBSpinnerItems.get(genreBSpinner.getSelectedItemPosition()).getValue() : "") + (completionAdapter != null && completionSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_completion) + "=" + completionSpinnerItems.get(completionSpinner.getSelectedItemPosition()).getValue() : "") + (characterAAdapter != null && characterASpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_char_a) + "=" + characterASpinnerItems.get(characterASpinner.getSelectedItemPosition()).getValue() : "") + (characterBAdapter != null && characterBSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_char_b) + "=" + characterBSpinnerItems.get(characterBSpinner.getSelectedItemPosition()).getValue() : "") + (characterCAdapter != null && characterCSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_char_c) + "=" + characterCSpinnerItems.get(characterCSpinner.getSelectedItemPosition()).getValue() : "") + (characterDAdapter != null && characterDSpinner.getAdapter() != null ? "&" + activity.getString(R.string.stories_get_char_d) + "=" + characterDSpinnerItems.get(characterDSpinner.getSelectedItemPosition()).getValue() : "") + "&" + activity.getString(R.string.stories_get_page) + "=" + page, null);
				
		    	// Blocking call on this worker thread; a network failure lands in the IOException
		    	// branch below.
		    	HttpResponse response = storiesListDownloaderHttpClient.execute(new HttpGet(uri));
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				// Lines are joined with no separators, so the parser and the marker check below
				// see the page as one string.
				String storiesPage = "";
				while(true) {
					final String temp = reader.readLine();
					if(temp == null) {
						break;
					}
					storiesPage += temp;
				}

				// The reply holding this resource string means the page number is past the last
				// page.
				if(storiesPage.contains(activity.getResources().getString(R.string.stories_page_out_of_range))) {
					activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        TextView status = (TextView) activity.findViewById(R.id.textview_stories_footer_status);
	                        status.setText(activity.getResources().getString(R.string.label_end));
	                        footerProgressBar.setVisibility(View.GONE);
	                    }
	                });
					// Returning here skips the reset after the try, though the finally still runs.
					// isLoadingMore stays set, so later load more taps are ignored and the end
					// label stays.
					return;
				}
				
				// Parsed on this thread and appended on the UI thread, where the list reads it, and
				// only while this download's adapter is still the current one.
				final ArrayList<StoriesListItemModel> newStories = FanFicParser.getStoriesInTitle(storiesPage);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(adapter == storiesListAdapter) {
							stories.addAll(newStories);
							storiesListAdapter.updateData(stories);
						}
					}
				});
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page that failed is asked for again by the next "load more".
						if(adapter == storiesListAdapter) {
							page--;
						}
						Toast.makeText(activity, R.string.toast_fanfiction_connection_error_general_1, Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				// Frees this request's client connections whether the request worked, failed or
				// returned early.
				storiesListDownloaderHttpClient.getConnectionManager().shutdown();
			}

			// Runs after a caught exception as well, so the footer spinner and status are always
			// reset once the attempt ends. A failed page has taken its number back first.
			activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	statusText.setText("");
		        	pageLabel.setText(activity.getString(R.string.label_page) + page);
		        	footerProgressBar.setVisibility(View.GONE);
		        	// Redraws the list after the footer changes, even when no stories were added.
		        	storiesListAdapter.notifyDataSetChanged();
                }
            });
			// Cleared only after the reset has been posted, so a new tap can't start before this
			// run is over.
			isLoadingMore = false;
		}
		
	}
    
	/**
	 * Checks and sets isLoadingMore in one step, so two quick "load more" taps can't both pass.
	 */
	private synchronized boolean startLoadingMore() {
		// Returns true only to the caller that flips the flag from false. Every other caller gets
		// false until DownloadStories clears it.
		boolean start = !isLoadingMore;
		isLoadingMore = true;
		return start;
	}
    
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		// Throws ClassCastException if the activity does not implement GeneralListener.
		generalListener = (GeneralListener) activity;
		super.onAttach(activity);
	}
	
	@Override
    public void onDetach() {
		// onCreateView calls this listener, so it only works while the fragment is attached.
		generalListener = null;
		super.onDetach();
	}
	
	@Override
    public void onDestroy() {
        // Interrupting asks both workers to stop. The filter thread checks the flag once after
        // parsing, but neither thread is waited for.
        if (downloadStoriesThread != null) {
        	downloadStoriesThread.interrupt();
        }
        if (setupFiltersThread != null) {
        	setupFiltersThread.interrupt();
        }
        super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// actionBarTitle comes from setData, which must have run by now.
		generalListener.updateActionBarTitle(actionBarTitle);
		View returnView = inflater.inflate(R.layout.fragment_stories_list, container, false);

		filtersLayout = (TableLayout) inflater.inflate(R.layout.stories_filters, null);

		TextView noInternet = (TextView) returnView.findViewById(R.id.textview_fragment_stories_list_nointernet);
		fanfictionFailure = (TextView) returnView.findViewById(R.id.textview_fragment_stories_list_fanfiction_network_error);
		storiesList = (ExpandableListView) returnView.findViewById(R.id.listview_stories);

		sortSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_sort);
		ratingSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_rating);
		genreASpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_genrea);
		genreBSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_genreb);
		completionSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_completion);
		languageSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_language);
		characterASpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_character_a);
		characterBSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_character_b);
		characterCSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_character_c);
		characterDSpinner = (Spinner) filtersLayout.findViewById(R.id.spinner_stories_list_character_d);
		
		// With no network nothing is downloaded, no footer is added and the filters item never
		// appears.
		if(!FanFicAccountUtils.isNetworkReady(activity)) {
			noInternet.setVisibility(View.VISIBLE);
			storiesList.setVisibility(View.GONE);
			fanfictionFailure.setVisibility(View.GONE);
		} else {
			noInternet.setVisibility(View.GONE);
			fanfictionFailure.setVisibility(View.GONE);
			// Set up front so a tap on load more is ignored while the first page loads.
			isLoadingMore = true;

			// Fetches the base address once and builds the filter spinners from it, off the UI
			// thread.
			setupFiltersThread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpResponse response = httpClient.execute(new HttpGet(uri));
						// A non-200 reply shows the site error text in place of the list. An
						// IOException is only logged.
						if(response.getStatusLine().getStatusCode() == 200) {
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							String html = "";
							while(true) {
								String temp = bufferedReader.readLine();
								if(temp == null) {
									break;
								}
								html += temp;
							}

							// Clearing first means a filter whose items don't parse stays null,
							// and DownloadStories leaves it out.
							sortAdapter = null;
							ratingAdapter = null;
							genreAAdapter = null;
							genreBAdapter = null;
							completionAdapter = null;
							languageAdapter = null;
							characterAAdapter = null;
							characterBAdapter = null;
							characterCAdapter = null;
							characterDAdapter = null;

							sortSpinnerItems = FanFicParser.getSortSpinnerItemsFromTitles(html);
							ratingSpinnerItems =  FanFicParser.getRatingSpinnerItemsFromTitles(html);
							genreASpinnerItems = FanFicParser.getGenreASpinnerItemsFromTitles(html);
							genreBSpinnerItems = FanFicParser.getGenreBSpinnerItemsFromTitles(html);
							completionSpinnerItems = FanFicParser.getCompletionSpinnerItemsFromTitles(html);
							languageSpinnerItems = FanFicParser.getLanguageSpinnerItemsFromTitles(html);
							characterASpinnerItems = FanFicParser.getCharacterASpinnerItemsFromTitles(html);
							characterBSpinnerItems = FanFicParser.getCharacterBSpinnerItemsFromTitles(html);
							characterCSpinnerItems = FanFicParser.getCharacterCSpinnerItemsFromTitles(html);
							characterDSpinnerItems = FanFicParser.getCharacterDSpinnerItemsFromTitles(html);
							
							// A parser returning null marks that filter as missing from the page.
							if(sortSpinnerItems != null) {
								sortAdapter = new NameValueSpinnerAdapter(activity, sortSpinnerItems);
							}
							if(ratingSpinnerItems != null) {
								ratingAdapter = new NameValueSpinnerAdapter(activity, ratingSpinnerItems);
							}
							if(genreASpinnerItems != null) {
								genreAAdapter = new NameValueSpinnerAdapter(activity, genreASpinnerItems);
							}
							if(genreBSpinnerItems != null) {
								genreBAdapter = new NameValueSpinnerAdapter(activity, genreBSpinnerItems);
							}
							if(completionSpinnerItems != null) {
								completionAdapter = new NameValueSpinnerAdapter(activity, completionSpinnerItems);
							}
							if(languageSpinnerItems != null) {
								languageAdapter = new NameValueSpinnerAdapter(activity, languageSpinnerItems);
							}
							if(characterASpinnerItems != null) {
								characterAAdapter = new NameValueSpinnerAdapter(activity, characterASpinnerItems);
							}
							if(characterBSpinnerItems != null) {
								characterBAdapter = new NameValueSpinnerAdapter(activity, characterBSpinnerItems);
							}
							if(characterCSpinnerItems != null) {
								characterCAdapter = new NameValueSpinnerAdapter(activity, characterCSpinnerItems);
							}
							if(characterDSpinnerItems != null) {
								characterDAdapter = new NameValueSpinnerAdapter(activity, characterDSpinnerItems);
							}
							// Adapters can only be set on the UI thread. A spinner with nothing to
							// show is disabled rather than left empty.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(sortAdapter != null) {
										sortSpinner.setAdapter(sortAdapter);
									} else {
										sortSpinner.setEnabled(false);
									}
									if(ratingAdapter != null) {
										ratingSpinner.setAdapter(ratingAdapter);
									} else {
										ratingSpinner.setEnabled(false);
									}
									if(genreAAdapter != null) {
										genreASpinner.setAdapter(genreAAdapter);
									} else {
										genreASpinner.setEnabled(false);
									}
									if(genreBAdapter != null) {
										genreBSpinner.setAdapter(genreBAdapter);
									} else {
										genreBSpinner.setEnabled(false);
									}
									if(completionAdapter != null) {
										completionSpinner.setAdapter(completionAdapter);
									} else {
										completionSpinner.setEnabled(false);
									}
									if(languageAdapter != null) {
										languageSpinner.setAdapter(languageAdapter);
									} else {
										languageSpinner.setEnabled(false);
									}
									if(characterAAdapter != null) {
										characterASpinner.setAdapter(characterAAdapter);
									} else {
										characterASpinner.setEnabled(false);
									}
									if(characterBAdapter != null) {
										characterBSpinner.setAdapter(characterBAdapter);
									} else {
										characterBSpinner.setEnabled(false);
									}
									if(characterCAdapter != null) {
										characterCSpinner.setAdapter(characterCAdapter);
									} else {
										characterCSpinner.setEnabled(false);
									}
									if(characterDAdapter != null) {
										characterDSpinner.setAdapter(characterDAdapter);
									} else {
										characterDSpinner.setEnabled(false);
									}
								}
							});

							// Thread.interrupted also clears the flag. Only a thread that wasn't
							// interrupted adds the filters item.
							if(!Thread.interrupted()) {
								activity.runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                                // Menu order 1, shown in the action bar if there is room.
		                                // Its id is the one onOptionsItemSelected handles.
		                                MenuItem filtersItem = menu.add(Menu.NONE, R.id.action_show_stories_filters, 1, R.string.label_search_filters);
		                            	filtersItem.setIcon(R.drawable.ic_fa_filter_light);
		                            	filtersItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		                            }
		                        });
							} else {
								// Clearing the adapters makes later downloads send no filters,
								// even though the spinners may already have been given them above.
								sortAdapter = null;
								ratingAdapter = null;
								genreAAdapter = null;
								genreBAdapter = null;
								completionAdapter = null;
								languageAdapter = null;
								characterAAdapter = null;
								characterBAdapter = null;
								characterCAdapter = null;
								characterDAdapter = null;
							}
						} else {
							activity.runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                            	fanfictionFailure.setVisibility(View.VISIBLE);
	                            	storiesList.setVisibility(View.GONE);
	                            }
	                        });
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			});
			setupFiltersThread.start();

			View footer = inflater.inflate(R.layout.listview_footer, null);

			TextView loadMore = (TextView) footer.findViewById(R.id.textview_listview_footer_loadmore);
			LinearLayout footerTop = (LinearLayout)footer.findViewById(R.id.layout_listview_footer_top);
			SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
			// Theme setting 1 tints the footer's top row. Any other value, including the default
			// 0, leaves it unchanged.
			switch(preferences.getInt(getString(R.string.setting_theme), 0)) {
				case 0:
					break;
				case 1:
					footerTop.setBackgroundColor(0x33333333);
					break;
			}

			loadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Runs on its own thread because waiting for the previous download with join
					// would block the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(startLoadingMore()) {
								// The page moves forward before the download starts, and
								// DownloadStories puts it back if its request throws an
								// IOException.
								page++;
								if(downloadStoriesThread != null) {
									downloadStoriesThread.interrupt();
									// Waits for the old download to end, so two downloads never
									// append to the same list at once.
									if(downloadStoriesThread.isAlive()) {
										try {
											downloadStoriesThread.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
					        	downloadStoriesThread = new Thread(new DownloadStories());
					        	downloadStoriesThread.start();
							}
						}
					}).start();
				}
			});

			// Fetched here so DownloadStories can update them. They stay null when there is no
			// network, and no download starts in that case.
			statusText = (TextView) footer.findViewById(R.id.textview_stories_footer_status);
			pageLabel = (TextView) footer.findViewById(R.id.textview_listview_footer_page);
			footerProgressBar = (ProgressBar) footer.findViewById(R.id.progressbar_listview_footer_loading);
	    	storiesList.addFooterView(footer);
	    	storiesList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	    		@Override
	    		public void onGroupExpand(int groupPosition) {
	    			// Collapses every other group, so at most one story is open at a time.
	    			for(int i = 0; i < storiesListAdapter.getGroupCount(); i++) {
	    				if(i != groupPosition) {
	    					storiesList.collapseGroup(i);
	    				}
	    			}
	    		}
	    	});
	
	        // A null list means this is the first view for this fragment: start fresh at page 1.
	        // Otherwise the kept list and adapter are put back with no new download.
	        if(stories == null) {
	        	stories = new ArrayList<StoriesListItemModel>();
	        	storiesListAdapter = new StoriesListAdapter(getActivity(), stories);
	        	storiesList.setAdapter(storiesListAdapter);
	        	page = 1;
	        	downloadStoriesThread = new Thread(new DownloadStories());
	            downloadStoriesThread.start();
	        } else {
	        	storiesList.setAdapter(storiesListAdapter);
	        }
		}

		return returnView;
	}
	
	/**
	 * Must be called before the fragment is shown. Passing a null uri throws here, because
	 * toString is called on it.
	 */
	public void setData(URI uri, String actionBarTitle) {
		this.actionBarTitle = actionBarTitle;
		this.uri = uri;
		Log.d("StoriesListFragment", "URI:" + uri.toString());
	}
	
}
