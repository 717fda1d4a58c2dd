/*
 * Pager adapter over a fixed list of share fragments. The page count is the list size, and each
 * position returns the fragment instance stored at that index, so list order is page order.
 */
package com.bratero.crunch.crunchshare;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class CSPagerAdapter extends FragmentPagerAdapter {

	List<CSBaseFragment> mShareFragments;
	
	public CSPagerAdapter (FragmentManager fm, List<CSBaseFragment> fragments) {
		super(fm);
		this.mShareFragments = fragments;
	}

	@Override
	public int getCount() {
		return mShareFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mShareFragments.get(position);
	}
}
