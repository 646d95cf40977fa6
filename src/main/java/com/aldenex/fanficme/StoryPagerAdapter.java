/*
 * Supplies one chapter fragment per chapter title to a view pager, titling each page with its
 * chapter title. Fragments are built lazily on first request and kept in an array, so later
 * requests for the same position return the same instance.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class StoryPagerAdapter extends FragmentStatePagerAdapter {

    private String storyID;
    private String[] chapterTitles;
    /**
     * Same length as chapterTitles; a null slot means that chapter's fragment has not been built
     * yet.
     */
    private StoryChapterFragment[] chapterFragments;
    private Activity activity;
    private FanFicSQLHelper fanFicSQLHelper;

    public StoryPagerAdapter(FragmentManager fm, String storyID, String[] chapterTitles,
                             Activity activity, FanFicSQLHelper fanFicSQLHelper) {
        super(fm);
        this.storyID = storyID;
        this.chapterTitles = chapterTitles;
        chapterFragments = new StoryChapterFragment[chapterTitles.length];
        this.activity = activity;
        this.fanFicSQLHelper = fanFicSQLHelper;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return chapterTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (chapterFragments[position] == null) {
            StoryChapterFragment storyChapterFragment = new StoryChapterFragment();
            // Positions are 0-based and chapters 1-based, so position 0 loads chapter 1.
            storyChapterFragment.setData(storyID, position + 1, activity, chapterTitles[position],
                    fanFicSQLHelper);
            chapterFragments[position] = storyChapterFragment;
            return storyChapterFragment;
        } else {
            return chapterFragments[position];
        }
    }

    @Override
    public int getCount() {
        return chapterTitles.length;
    }

}
