/*
 * Shows the account's four lists in a swipeable pager, or a no-connection message instead when
 * FanFicAccountUtils reports the network is not ready. The host activity must implement
 * GeneralListener, which onAttach stores before onCreateView uses it to set the action bar title.
 * setData must supply the Resources before the view is created, because onCreateView reads them
 * first thing.
 */
package com.aldenex.fanficme;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MyAccountFragment extends Fragment {
	private GeneralListener generalListener;
	private MyAccountPagerAdapter adapter;
	private Resources resources;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		generalListener.updateActionBarTitle(resources.getString(R.string.label_my_account));
		View returnView=inflater.inflate(R.layout.fragment_my_account, container, false);
		final ViewPager viewPager=(ViewPager)returnView.findViewById(R.id.viewpager_fragment_my_account);
		PagerTitleStrip pagerTitleStrip=(PagerTitleStrip)returnView.findViewById(R.id.pagertitlestrip_fragment_my_account);
		TextView noInternet=(TextView)returnView.findViewById(R.id.textview_fragment_my_account_nointernet);
		
		if (!FanFicAccountUtils.isNetworkReady(getActivity())) {
			//noInternet text view is visible
			//View pager is invisible
			noInternet.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		} else {
			noInternet.setVisibility(View.GONE);
			// The adapter is kept across view re-creations of the same fragment instance, so its
			// page fragments are built only once.
			if (adapter==null){
				Log.i("MyAccountFragment:onCreateView","Setting up adapter");
				adapter=new MyAccountPagerAdapter(getChildFragmentManager());
				adapter.setData(resources);
			}
			Log.i("MyAccountFragment:onCreateView","Setting adapter for viewPager");
			// With four pages, a limit of 3 on each side keeps every page loaded from any
			// position; for example, from page 0, pages 1 to 3 all stay alive.
			viewPager.setOffscreenPageLimit(3);
			viewPager.setAdapter(adapter);
		}
		
		// This is the same stored theme index that the settings screen writes from its spinner
		// position. A value of 0 leaves the default strip colour.
		int selectedTheme=getActivity().getPreferences(Activity.MODE_PRIVATE).getInt(getString(R.string.setting_theme),0);
		switch (selectedTheme) {
		case 0://Light theme
			break;
		case 1://Dark theme
			pagerTitleStrip.setBackgroundColor(0xFF4E4E4E);//Dark grey color
			break;
		}

		return returnView;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i("MyAccountFragment:onAttach","Attaching fragment");
		generalListener=(GeneralListener)activity;
		super.onAttach(activity);
	}
	
	public void setData(Resources resources) {
		this.resources=resources;
	}

}
