/*
 * Runs a paged picker list and its selection. The constructor registers as the interactor's data
 * listener and schedules a delayed first load. Each load goes through reloadData, which cancels
 * the outstanding future before fetching, and results arrive in mLoadingListener, which fills the
 * parallel lists mData and mUIData. After each page the selection strategy resyncs checked rows,
 * item taps are routed to it, and completed asks it for the result and finishes the view.
 * Converter and selection manager must both be set before the first load finishes, since the
 * listener calls both without null checks.
 */
package com.bratero.crunch.crunchuploadclients;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.bratero.crunch.app.GalleryApp;
import com.bratero.crunch.crunch.mvp.Presenter;
import com.bratero.crunch.crunch.mvp.PresenterView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class PickerPresenter<T extends Serializable> extends Presenter implements AbstractInteractor.DataListener {
	/**
	 * Cap on automatic refetches after an error the converter does not map: counts 0 to 4 each
	 * retry, so at most five retries run before a toast.
	 */
	private static final int MAX_ATTEMP_IF_CAN_NOT_LOAD = 5;

	// search delay mills
	private static final long SEARCH_DELEY_MIL = 500;
	
	/**
	 * Last mapped error, kept so a view attached later still sees it; cleared after a successful
	 * page.
	 */
	private UILoadingError mError;

	public interface PickerPresenterView extends PresenterView {
		void finish();

		void show(List<UIBasicListItem> data, boolean hasNext);

		void presentResult(Serializable contact);

		void showToast(String message);

		void showError(UILoadingError error);
	}

	// current requested network result
	private AbstractInteractor.Future<T> mCurrentFuture;
	/**
	 * Index i of mData and mUIData is the same item; the strategies read both by tap position, and
	 * the multiple strategy casts that row to UIListItem.
	 */
	private final List<T> mData = new ArrayList<T>();
	private final List<UIBasicListItem> mUIData = new ArrayList<UIBasicListItem>();
	private final AbstractInteractor<T> mInteractor;
	private SelectionManagerModule<T> mSelectionManagerModule;
	
	private final Handler mHandler;

	private boolean mHasNext = false;
	/**
	 * Consecutive automatic retries; reset on every fresh reload and on each non-canceled load.
	 */
	private int mCurrentAttemp = 0;
	
	/**
	 * Single choice: the first tap stores the item and calls completed at once, which presents it
	 * and finishes the view.
	 */
	protected class SingleSelectedStrategy extends SelectionManagerModule<T> {
		private T mResult = null;
		@Override
		public void onItemSelected(int position) {
			mResult = mData.get(position);
			completed();
		}

		@Override
		public void presentResult() {
			if (mPresenterView != null) {
				mPresenterView.presentResult(mResult);
			}
		}
	}

	/**
	 * Multiple choice over a set seeded with preselected items; membership relies on T's equals
	 * and hashCode.
	 */
	protected class MultipleSelectedStrategy extends SelectionManagerModule<T> {
		private Set<T> mSelected = new HashSet<T>();

		public MultipleSelectedStrategy(Collection<T> data) {
			if (data != null) {
				mSelected.addAll(data);
			}
		}
		
		@Override
		public void onAttachView(PresenterView presenterView) {
			super.onAttachView(presenterView);
		}

		@Override
		public void onItemSelected(int position) {
			T item = mData.get(position);
			UIListItem uiItem = (UIListItem) mUIData.get(position);
			// remove returns false when the item was not selected, so one call both tests and
			// deselects: first tap adds and checks, second tap removes and unchecks.
			if (!mSelected.remove(item)) {
				mSelected.add(item);
				uiItem.setIsChacked(true);
			} else {
				uiItem.setIsChacked(false);
			}
			if (mPresenterView != null) {
				mPresenterView.show(mUIData, mHasNext);
			}
		}
		
		@Override
		public void onDataDirty() {			
			// An item not found in the data loaded so far is dropped from the selection; the rows
			// of those still present are checked again, because newly converted rows may lack the
			// flag.
			Iterator<T> iterator = mSelected.iterator();
			while (iterator.hasNext()) {
				T item = iterator.next();
				int position = mData.indexOf(item);
				if (position < 0) {					
					iterator.remove();
				} else {
				
					((UIListItem) mUIData.get(position)).setIsChacked(true);
				}
			}
		}

		@Override
		public void presentResult() {

			// Copied into an ArrayList, which is Serializable as presentResult needs; order
			// follows the set's iteration, not the list.
			ArrayList<T> result = new ArrayList<T>(mSelected);

			if (mPresenterView != null) {
				mPresenterView.presentResult(result);
			}
		}
	};

	/**
	 * Must run before any tap or finished load, since both dereference this module without a null
	 * check.
	 */
	protected void setSelectionManager(SelectionManagerModule<T> selectionManager) {
		mSelectionManagerModule = selectionManager;
		regsiterPresenterModule(selectionManager);
	}
	
	public void onItemSelected(int position) {
		mSelectionManagerModule.onItemSelected(position);
	}
	
	protected static abstract class BasicItemsConverter<T> implements Converter<T> {
		@Override
		public List<UIBasicListItem> convertItems(List<T> data) {
			// Null input yields an empty list.
			List<UIBasicListItem> result = new ArrayList<UIBasicListItem>(data != null ? data.size() : 0);
			if (data != null) {
				for (T item : data) {
					result.add(converSingleItem(item));
				}
			}
			return result;
		}		
		protected abstract UIBasicListItem converSingleItem(T item);
	}

	private PickerPresenterView mPresenterView;

	public PickerPresenter(GalleryApp chatbiteApp, AbstractInteractor<T> interactor) {
		super(chatbiteApp);
		mInteractor = interactor;
		mInteractor.setDataListener(this);
		mHandler = new Handler();
		// The Handler runs the posted load later on this thread's looper, so the subclass
		// constructor can set the converter and strategy first.
		reloadDataDelayed();
	}

	@Override
	protected void onAttachView(PresenterView view) {
		// Replays the current rows and any stored error to a newly attached view.
		mPresenterView = (PickerPresenterView) view;
		if (!mUIData.isEmpty()) {
			mPresenterView.show(mUIData, mHasNext);
		}
		if (mError != null) {
			mPresenterView.showError(mError);
		}
	}

	protected static interface Converter<T> {
		List<UIBasicListItem> convertItems(List<T> data);
		UILoadingError convertError(AbstractInteractor.LoadingException ex);
	}

	public void setConverter(Converter<T> converter) {
		mConverter = converter;		
	}

	private Converter<T> mConverter;

	@Override
	protected void onDetachView() {
		mPresenterView = null;
	}

	/**
	 * User has reached end of list. Let's load some more data if
	 * there is more available
	 */
	public void onDataEnded() {
		// load more, if there is something to load and we aren't already doing
		// it
		if (mInteractor.hasNext() && mCurrentFuture == null) {
			// The null future check keeps a second page request from starting while one is in
			// flight.
			mCurrentAttemp = 0;
			reloadData();
		}
	}

	@Override
	public void onDataDirty() {
		reloadDataDelayed();
	}

	/**
	 * Schedule a data reload after a short delay
	 */
	public void reloadDataDelayed() {

		// Remove pending callbacks and messages so that only the latest reload runs
		mHandler.removeCallbacksAndMessages(null);
		// Calls at 0 ms and 300 ms leave one load, run at 800 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCurrentAttemp = 0;
				reloadData();
			}
		}, SEARCH_DELEY_MIL);		
	}

	private void reloadData() {
		// cancel any old ones
		if (mCurrentFuture != null) {
			// A canceled request reports with isCanceled true, which the listener ignores.
			mCurrentFuture.cancel();
		}
		mCurrentFuture = mInteractor.fetchData(mLoadingListener);
	}
	
	private AbstractInteractor.LoadingListener<T> mLoadingListener = new AbstractInteractor.LoadingListener<T>() {

		@Override
		public void onLoaded(List<T> data, boolean isFirstPage, boolean hasNext, boolean isCanceled) {
			// Returning early keeps a stale page from replacing newer data or clearing the future
			// of its replacement.
			if (!isCanceled) {
				mCurrentFuture = null;
				mCurrentAttemp = 0;
			} else {
				return;
			}
			// A first page replaces the lists; later pages append.
			if (isFirstPage) {
				mData.clear();
				mUIData.clear();
			}
			mHasNext = hasNext;				
			mData.addAll(data);				
			mUIData.addAll(mConverter.convertItems(data));
			
			// Runs after both lists are updated, since the strategy looks items up by position.
			mSelectionManagerModule.onDataDirty();
			
			if (mPresenterView != null) {
				mPresenterView.show(mUIData, mHasNext);
			}
			mError = null;
		}

		@Override
		public void onError(AbstractInteractor.LoadingException ex, boolean isCanceled) {
			if (!isCanceled) {
				mCurrentFuture = null;
			}
			// A null result means retry silently; a non-null one is shown and stops retries, even
			// for a canceled request.
			mError = mConverter.convertError(ex);
			
			if (mError != null) {
				mCurrentAttemp = 0;
				if (mPresenterView != null) {
					mPresenterView.showError(mError);
				}
			} else if (!isCanceled) {
				// After five retries the counter is 5, so the sixth failure shows the exception
				// message as a toast.
				if (mCurrentAttemp < MAX_ATTEMP_IF_CAN_NOT_LOAD) {
					mCurrentAttemp ++;
					reloadData();
				} else {
					if (mPresenterView != null) {
						mPresenterView.showToast(ex.getMessage());
					}
				}					
			} 
		}
	};

	/**
	 * Get the management data
	 */
	protected List<T> getData() {
		return mData;
	}

	/**
	 * True when either Wi-Fi or mobile is connected; any exception, such as a null NetworkInfo for
	 * an absent radio, is printed and yields false.
	 */
	protected boolean hasInternetConnection() {
		boolean isConnected = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Check if wifi or mobile network is available or not. If any of them is
			// available or connected then it will return true, otherwise false;
			if (wifiInfo.isConnected()) {
				isConnected = true;
			} else if (mobileInfo.isConnected()) {
				isConnected = true;
			} else {
				isConnected = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isConnected;
	}

	public void completed() {
		mSelectionManagerModule.presentResult();
		// Requires an attached view: mPresenterView is dereferenced without a check.
		mPresenterView.finish();
	}
}
