/*
 * Supplies the four author page fragments to a ViewPager together with their tab titles. setData
 * builds every fragment up front from one author ID and keeps them in a list. getItem, getCount
 * and getPageTitle all index positions in the same order: bio, submitted stories, favourited
 * stories, favourited authors. setData must be called before the adapter is set on a pager, since
 * the list is null until then.
 */
package com.aldenex.fanficme;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class AuthorPagerAdapter extends FragmentPagerAdapter
{
	private ArrayList<Fragment> fragments;
	private Resources resources;
	
	public AuthorPagerAdapter(FragmentManager fm)
	{
		super(fm);
		
		Log.i("AuthorPagerAdapter:constructor","Creating new AuthorPagerAdapter");
	}
	
	@Override
	public Fragment getItem(int position)
	{
		Log.i("AuthorPagerAdapter:getItem", "position " + position);
		
		// Returns the prebuilt instance rather than creating one; FragmentPagerAdapter calls this
		// only when its fragment manager has no fragment for the position yet.
		return fragments.get(position);
	}
	
	@Override
	public int getCount()
	{
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		String tabTitle;
		
		switch (position)
		{
			case 0:
				tabTitle = resources.getString(R.string.title_bio);
				break;
			case 1:
				tabTitle = resources.getString(R.string.title_submitted);
				break;
			case 2:
				tabTitle = resources.getString(R.string.title_favourite_stories);
				break;
			case 3:
				tabTitle = resources.getString(R.string.title_favourite_authors);
				break;
			// Positions outside 0 to 3 cannot come from this adapter's count of four, so this
			// branch only logs and returns a fixed message.
			default:
				Log.wtf("AuthorPagerAdapter:getPageTitle", "Entered default case. position=" + position);
				tabTitle = "Title error. Please report to developer.";
				break;
		}
		
		return tabTitle;
	}
	
	public void setData(String authorID, Resources resources)
	{
		this.resources = resources;
		fragments = new ArrayList<Fragment>();
		
		String authorBioUrl = resources.getString(R.string.author_bio);
		// Each string resource holds the placeholder REPLACEME, which is swapped for the ID.
		// replaceAll treats $ and backslash in the replacement specially, and digits contain
		// neither; a null ID makes it throw.
		authorBioUrl = authorBioUrl.replaceAll("REPLACEME", authorID);
		String authorSubmittedUrl = resources.getString(R.string.author_submitted_stories);
		authorSubmittedUrl = authorSubmittedUrl.replaceAll("REPLACEME", authorID);
		String authorFavouriteStoriesUrl = resources.getString(R.string.author_favourited_stories);
		authorFavouriteStoriesUrl = authorFavouriteStoriesUrl.replaceAll("REPLACEME", authorID);
		String authorFavouriteAuthorsUrl = resources.getString(R.string.author_favourited_authors);
		authorFavouriteAuthorsUrl = authorFavouriteAuthorsUrl.replaceAll("REPLACEME", authorID);
		
		Log.i("AuthorPagerAdapter:setData", "Creating fragments");
		AuthorBioFragment authorBioFragment = new AuthorBioFragment();
		authorBioFragment.setData(authorBioUrl);
		AuthorSubmittedStoriesListFragment authorSubmittedStoriesListFragment = new AuthorSubmittedStoriesListFragment();
		authorSubmittedStoriesListFragment.setData(authorSubmittedUrl);
		AuthorFavouritedStoriesListFragment authorFavouritedStoriesListFragment = new AuthorFavouritedStoriesListFragment();
		authorFavouritedStoriesListFragment.setData(authorFavouriteStoriesUrl);
		AuthorFavouritedAuthorsListFragment authorFavouritedAuthorsListFragment = new AuthorFavouritedAuthorsListFragment();
		authorFavouritedAuthorsListFragment.setData(authorFavouriteAuthorsUrl);
		
		fragments.add(authorBioFragment);
		fragments.add(authorSubmittedStoriesListFragment);
		fragments.add(authorFavouritedStoriesListFragment);
		fragments.add(authorFavouritedAuthorsListFragment);
	}
}
