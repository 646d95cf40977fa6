/*
 * Supplies the account pager with four fixed pages and their titles, all built once by setData.
 * setData must run before the pager asks for items or titles, since both read state that it sets.
 * Positions 0 to 3 are favourite stories, favourite authors, followed stories and followed
 * authors, and each is a list fragment handed a different resource string.
 */
package com.aldenex.fanficme;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class MyAccountPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;
	private Resources resources;
	
	MyAccountPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter only calls this when its fragment manager holds no fragment yet for
		// the position, so the prebuilt instances are handed out as they are.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// This must match the size of the list built in setData.
		return 4;//Favourite stories, favourite authors, followed stories, followed authors
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch(position) {
		case 0:
			return resources.getString(R.string.title_favourite_stories);
		case 1:
			return resources.getString(R.string.title_favourite_authors);
		case 2:
			return resources.getString(R.string.title_followed_stories);
		case 3:
			return resources.getString(R.string.title_followed_authors);
		default:
			Log.wtf("MyAccountPagerAdapter:getPageTitle","Entered default case. position="+position);
			return "Title error. Please report to developer.";
		}
	}
	
	public void setData(Resources resources) {
		this.resources=resources;
		
		fragments=new ArrayList<Fragment>();
		FavouriteFollowedStoriesFragment favStoriesFragment=new FavouriteFollowedStoriesFragment();
		favStoriesFragment.setData(resources.getString(R.string.user_favourite_stories));
		FavouriteFollowedAuthorsFragment favAuthorsFragment=new FavouriteFollowedAuthorsFragment();
		favAuthorsFragment.setData(resources.getString(R.string.user_favourite_authors));
		FavouriteFollowedStoriesFragment followedStoriesFragment=new FavouriteFollowedStoriesFragment();
		followedStoriesFragment.setData(resources.getString(R.string.user_followed_stories));
		FavouriteFollowedAuthorsFragment followedAuthorsFragment=new FavouriteFollowedAuthorsFragment();
		followedAuthorsFragment.setData(resources.getString(R.string.user_followed_authors));
		
		// The order of these adds sets each page's position, which must match the cases in
		// getPageTitle.
		fragments.add(favStoriesFragment);
		fragments.add(favAuthorsFragment);
		fragments.add(followedStoriesFragment);
		fragments.add(followedAuthorsFragment);
	}

}
