/*
 * Builds the share screen: a row of tabs above a ViewPager with one page per share service. Which
 * services appear depends on the host, which must implement MediaItemsSource. Tabs and pages are
 * built from the same list in the same order, so a tab index equals its page index, and each
 * listener maps one to the other. The listeners are active only between onResume and onPause, and
 * the selected tab's tag is saved across recreation.
 */
package com.bratero.crunch.crunchshare;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchshare.facebook.CSFacebookFragment;
import com.bratero.crunch.crunchshare.flickr.CSFlickrFragment;
import com.bratero.crunch.crunchshare.twitter.CSTwitterFragment;

import java.util.ArrayList;
import java.util.List;

public class CSPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {


	private static final String TAB_SAVE_BUNDLE = "TabSaveBundle";
	private TabHost mTabHost;
	private View mRoot;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private List<TextView> mTabs = new ArrayList<TextView>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.cs_pager, container, false);

		final List<CSBaseFragment> fragments = new ArrayList<CSBaseFragment>();

		boolean hasVideo = ((MediaItemsSource)getActivity()).hasVideos();
		int count = ((MediaItemsSource)getActivity()).getMediaItems().size();

		setupFragments(fragments, hasVideo, count);

		initialiseTabHost(fragments, mRoot);

		// The saved tag is one built in initialiseTabHost, so the tabs must be added before this
		// lookup.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_SAVE_BUNDLE));
		}

		intialiseViewPager(fragments, mRoot);

		return mRoot;
	}

	private void setupFragments(List<CSBaseFragment> fragments, boolean hasVideo, int count) {



		// Facebook is always first and Flickr always last; for example, two photos give two tabs,
		// while one photo with no video gives three.
		fragments.add(new CSFacebookFragment());

		// Twitter is offered only for a single photo (or none) without videos
		if (!hasVideo && count <= 1){
			fragments.add(new CSTwitterFragment());
		}
		fragments.add(new CSFlickrFragment());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mTabHost != null) {
			outState.putString(TAB_SAVE_BUNDLE, mTabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set here and cleared in onPause, so tabs and pages are kept in step only while the
		// fragment is resumed.
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mTabHost.setOnTabChangedListener(null);
		mViewPager.setOnPageChangeListener(null);
	}

	@Override
	public void onTabChanged(String tag) {
		int pos = mTabHost.getCurrentTab();

		// The tab index is used directly as the page index because both come from the same
		// fragment list.
		mViewPager.setCurrentItem(pos);
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);

	}
	
	/**
	 * Any scroll state change, including the start of a swipe, hides the soft keyboard using the
	 * root view's window token.
	 */
	public void onPageScrollStateChanged(int state) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
	}


	private void intialiseViewPager(List<CSBaseFragment> fragments, View root) {

		mPagerAdapter = new CSPagerAdapter(getFragmentManager(), fragments);
		mPagerAdapter.notifyDataSetChanged();
		mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// A limit equal to the page count keeps every share page's view alive, so no page is
		// destroyed while the user swipes between them.
		mViewPager.setOffscreenPageLimit(fragments.size());
	}



	private void initialiseTabHost(List<CSBaseFragment> fragments, View root) {

		mTabHost = (TabHost) root.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);

		for (CSBaseFragment csBaseFragment : fragments) {
			String fragmentName = csBaseFragment.getServiseName();
			View tabview = createTabView(mTabHost.getContext(),
					fragmentName);

			// The tag is the service name with its spaces removed, for example "My Service"
			// becomes "MyService"; this tag is what onSaveInstanceState stores.
			TabHost.TabSpec setContent = mTabHost
					.newTabSpec(fragmentName.replace(" ", ""))
					.setIndicator(tabview)
					.setContent(new TabFactory(getActivity()));
			mTabHost.addTab(setContent);
		}

	}


	private View createTabView(Context context, String text){
		// Each tab's label view is also kept in mTabs, in tab order.
		View view = LayoutInflater.from(context).inflate(R.layout.crunch_tabs_item, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		mTabs.add(tv);
		return view;
	}

	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/**
		 * Returns an empty, zero-size view because the pager, not the tab host, shows the page
		 * content.
		 */
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}




}
