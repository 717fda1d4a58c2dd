/*
 * Supplies the grid cells for a list of media items: each cell has a thumbnail, a status badge and
 * buttons for details, sharing, starting optimization and cancelling a queued one. Items and
 * thumbnails come from the LoaderCompatShim passed to setItemsProvider, which must be set before
 * the first getView because bindView reads from it, and the cell count comes from setCount.
 * bindView stores the MediaItem or Path as each button's tag, and the shared click listeners read
 * it back from the clicked view. Every bound cell is kept in mVisibleViews so onElementChanged can
 * rebind the cell showing a changed position and hideContolls can fade the controls of all of
 * them. The open share popup is held in crunchPopup so a second one cannot open while it shows.
 */
package com.bratero.crunch.crunch.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.gallery3d.data.LocalMediaItem;
import com.android.gallery3d.data.LocalVideo;
import com.android.gallery3d.data.MediaItem;
import com.android.gallery3d.data.Path;
import com.bratero.crunch.R;
import com.bratero.crunch.app.CrunchPhotoDetailsFragment;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunch.CrunchSharePopup;
import com.bratero.crunch.crunch.HomeActivityInerface;
import com.bratero.crunch.crunch.configurations.CrunchConfiguration;
import com.bratero.crunch.crunch.shim.DeliveryResult;
import com.bratero.crunch.crunch.shim.LoaderCompatShim;
import com.bratero.crunch.crunch.shim.MediaItemsLoader;
import com.bratero.crunch.crunch.storage.PostponedProcessor;
import com.bratero.crunch.crunch.storage.StorageManager;
import com.bratero.crunch.icemanagement.IceFile;
import com.bratero.crunch.icemanagement.IceManager;
import com.bratero.crunch.iceshare.ActivityChooserModel;
import com.bratero.crunch.iceshare.IceShareHelper;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;
import com.bratero.crunch.messaging.MessagingBroadcastReceiver;
import com.bratero.crunch.stats.StatsUtils;

import java.util.Arrays;
import java.util.HashSet;

public class CrunchMediaItemsAdapter extends BaseAdapter implements MediaItemsLoader.ItemChangeListener {

	Logger logger = Logger.getLogger(CrunchMediaItemsAdapter.class);
	
	private static final long FADE_IN_DURATION = 300;
	private static final long FADE_OUT_DURATION = 300;

	private LayoutInflater mInflater;
	
	private Interpolator mInterpolator;
	
	private ShowInfoClickListener mShowDetailsClickListner = new ShowInfoClickListener();
	private OnShareClickedListener mOnShareClickedListener = new OnShareClickedListener();
	private OnManualCrunchClickListener mOnManualClickListener = new OnManualCrunchClickListener();
	private OnCancelCrunchingClickListener mOnCancelCrunchingClickListener = new OnCancelCrunchingClickListener();
	
	private LoaderCompatShim mMediaItemsProvider;
	
	private HomeActivityInerface mActivity;
	
	/**
	 * Target state of the cell controls; hideContolls only animates when the requested state
	 * differs from this.
	 */
	private boolean mHide = false;
	
	/**
	 * Returned by getCount; stays zero until setCount is called with a delivery result.
	 */
	private int mCount = 0;
	
	private boolean mIsLoaded = false;
	
	private IceManager mIceManager;
	
	/**
	 * Every cell view that has been bound. A HashSet, so a recycled cell that is bound many times
	 * appears once.
	 */
	private HashSet<View> mVisibleViews = new HashSet<View>();

	private CrunchSharePopup crunchPopup;

	private CrunchConfiguration mConfiguration;

	private Context mContext;

	/**
	 * Attached to the in-queue layout; its tag is the MediaItem set in bindView.
	 */
	private static class OnCancelCrunchingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MediaItem item = (MediaItem) v.getTag();
			item.cancelOptimization();
		}
		
	}
	
	/**
	 * Handles the manual optimize button with three outcomes: if the device is already low on
	 * memory, a low-memory message with the overall memory needed is sent; if the item is a video
	 * that does not fit in free memory, it is queued for later and a message with the video's own
	 * need is sent; otherwise the item is optimized at once.
	 */
	private class OnManualCrunchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			StorageManager storageManager = StorageManager.from(mContext);
			if (storageManager.isLowMemory()) {
				
				MessagingBroadcastReceiver.sendLowMemoryIntent(mContext,
						storageManager.getMemoryNeeded(), true);
			} else {
				MediaItem item = (MediaItem) v.getTag();

				if (item instanceof LocalVideo
						&& !storageManager.hasEnaughtMemoryToCrunch(
								item.getSize())) {
					
					IceFile iceFile = mIceManager.getIceFile(item.getFilePath());
					PostponedProcessor postponedProcessor = PostponedProcessor
							.from(mContext);
					// Only a known file that is not yet optimized is given level 6 and added to
					// the postponed queue; the low-memory message is sent either way.
					if (iceFile != null && iceFile.isNotOptimized()) {
						mIceManager.setOptimizationLevel(
								iceFile.getOriginalFilepath(),
								6);
						postponedProcessor.add(iceFile);
					}
					MessagingBroadcastReceiver.sendLowMemoryIntent(mContext,
							storageManager.getMemoryNeededForVideo(item.getSize()),
							true);
				} else {
					
					item.optimize();
				}
			}
		}

	}
	
	/**
	 * Opens the share popup for the item in the clicked button's tag.
	 */
	private class OnShareClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Blocks the popup while the host activity shows a fragment or another share popup is
			// still showing.
			if (!getActivity().isShowingFragment() && (crunchPopup == null || !crunchPopup.isShowingPopup())) {

				MediaItem item = (MediaItem) v.getTag();
				// The analytics session is opened before the popup is built and closed right after
				// showPopup returns.
				FlurryHelper.startFlurrySession(mContext);
				
				ActivityChooserModel dataModel = ActivityChooserModel
						.get(mContext, "share_history.xml");
				Intent shareIntent = setupShareIntent(item);
				dataModel.setIntent(shareIntent);
				
				crunchPopup = new CrunchSharePopup(mContext, v);
				// Records each share under one of two labels: one for the app's own packages, one
				// for any other package, whose name is also recorded.
				crunchPopup.setAcitvitySelectedListener(new CrunchSharePopup.OnActivitySelectedListener() {

					@Override
					public void onActivitySelected(String applicationPackageName) {
						if (IceShareHelper
								.isBrateroApplication(applicationPackageName)) {
							MixpanelHelper.trackShare(mContext, 1, mActivity.getChanelName(), "Crunch", null);
							FlurryHelper.trackShare(1, mActivity.getChanelName(), "Crunch", null);
						} else {
							MixpanelHelper.trackShare(mContext, 1,
									mActivity.getChanelName(), "Other", applicationPackageName);
							FlurryHelper.trackShare(1, mActivity.getChanelName(), "Other", applicationPackageName);
						}
					}
				});
				Uri shareUri = item.getContentUri();
	
				crunchPopup.setCustomCallback("com.facebook.katana", new CrunchSharePopup.CusomFacebookActivityListener(
						(Activity)mActivity, Arrays.asList(shareUri)));
				crunchPopup.setActivityChooserModel(dataModel);
				
				// Clearing the field on dismiss lets the next share click open a new popup.
				crunchPopup.setOnDissmissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						crunchPopup = null;
					}
				});
				
				crunchPopup.showPopup();
				FlurryHelper.endFlurrySession(mContext);
			}
		}
	}

	/**
	 * Returns the smaller light file instead of the item only when crunching is on, the item is
	 * local, the light size is nonzero and below the item size, and the light file exists; in
	 * every other case the item's own content URI is used.
	 */
	private Uri getUriFromMediaItem(MediaItem mediaItem) {
		CrunchConfiguration configuration = CrunchConfiguration.from((Activity)mActivity);
		if (configuration.getCrunchState() && (mediaItem instanceof LocalMediaItem)) {
			IceFile iceFile  = mIceManager.getIceFile(mediaItem.getFilePath());
			if (!(iceFile.getLightFilesize() == 0) && iceFile.getLightFilesize() < mediaItem.getSize()) {
				if (iceFile.haveLightFile()) {
					return iceFile.getLightFileuri();
				}
			}
		}
		return mediaItem.getContentUri();
	}

	/**
	 * Builds the send intent, choosing the light file under the same conditions as
	 * getUriFromMediaItem and working out the bytes saved for the message.
	 */
	private Intent setupShareIntent(MediaItem item) {
		String mimeType = item.getMimeType();
		long vacatedFileSize = 0;
		Uri contentUri = null;
		
		if (CrunchConfiguration.from(mContext).getCrunchState() && (item instanceof LocalMediaItem)) {
			IceFile iceFile  = mIceManager.getIceFile(item.getFilePath());
			if (iceFile != null) {
				if (!(iceFile.getLightFilesize() == 0) && iceFile.getLightFilesize() < item.getSize()) {
					if (iceFile.haveLightFile()) {
						contentUri = iceFile.getLightFileuri();
						// Saved bytes are the original size minus the current item size; for
						// example 5,000,000 and 2,000,000 give 3,000,000.
						vacatedFileSize = iceFile.getOriginalFileSize() - item.getSize();
					}
				}
				// Runs even when no light file was chosen, so a zero or negative difference falls
				// back to the size stored on the file record.
				if (vacatedFileSize <= 0) {
					vacatedFileSize = iceFile.getVacatedFileSize();
				}
			} 
		}

		// Local items without a usable light file, and all items when crunching is off, share
		// their own content URI.
		if (contentUri == null) {
			contentUri = item.getContentUri();
		}

		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND).setType(mimeType);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

		String msg = "Shared via Crunch. Get the app at sharedapp.example";
		// Only a positive saving adds the formatted byte count to the message.
		if (vacatedFileSize > 0) {
			String filesizeMessage = StatsUtils.humanReadableByteCount(vacatedFileSize);
			msg = "Saved " + filesizeMessage + " with Crunch. Get the app at sharedapp.example";
		}
		
		sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		return sharingIntent;
	}

	private class ShowInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Path path = (Path) v.getTag();
			if (path != null) {
				showDetails(path);
			}
		}

	}

	/**
	 * The context must implement HomeActivityInerface or the cast throws ClassCastException; the
	 * share path also casts it to Activity.
	 */
	public CrunchMediaItemsAdapter(Context context) {
		super();

		mInflater = LayoutInflater.from(context);
		mInterpolator = new LinearInterpolator();
		mActivity = (HomeActivityInerface) context;
		mContext = context;
		mIceManager = IceManager.from(context);
		mConfiguration = CrunchConfiguration.from(context);
	}

	public void setItemsProvider(LoaderCompatShim factory) {
		mMediaItemsProvider = factory;
	}

	protected LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * Recycles convertView when given one, so newView runs only for new cells; every cell is then
	 * bound with thumbnail refresh on.
	 */
	@Override
	public View getView(int position, View convertView,
			android.view.ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(mInflater, parent);
		}

		bindView(convertView, position, true);

		return convertView;
	}

	/**
	 * Inflates a cell, wires the shared listeners once, and stores a ViewHolder as the root's tag,
	 * which bindView, hideContolls and onElementChanged all cast back. The crunching button gets
	 * no listener.
	 */
	private View newView(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.crunch_album_set_photo_item,
				parent, false);
		ImageButton manualCrunch = (ImageButton) view
				.findViewById(R.id.crunch_button_manual);
		ImageButton infoButton = (ImageButton) view
				.findViewById(R.id.crunch_button_info);
		ImageButton crunchShare = (ImageButton) view
				.findViewById(R.id.crunch_button_share);
		ImageButton crunchCrunching = (ImageButton) view.findViewById(R.id.button_crunching);
		RelativeLayout crunchInqueue = (RelativeLayout) view.findViewById(R.id.button_inqueue);
		
		manualCrunch.setOnClickListener(mOnManualClickListener);
		infoButton.setOnClickListener(mShowDetailsClickListner);
		crunchShare.setOnClickListener(mOnShareClickedListener);
		crunchInqueue.setOnClickListener(mOnCancelCrunchingClickListener);
		
		ViewHolder holder = new ViewHolder();
		holder.infoButton = infoButton;
		holder.shareButton = crunchShare;
		holder.manualButton = manualCrunch;
		holder.crunchingButton = crunchCrunching;
		holder.inqueueButton = crunchInqueue;
		holder.boxButton = (ImageView) view.findViewById(R.id.crunch_button_box);
		holder.iv = (ImageView) view.findViewById(R.id.thumbnail);
		holder.controllContainer = view.findViewById(R.id.crunch_controll_container);
		holder.cloudShared = view.findViewById(R.id.crunch_cloud_shared);
		holder.controllPannel = view.findViewById(R.id.crunch_controls_panel);
		
		view.setTag(holder);
		return view;
	}

	/**
	 * Fills a cell for the given index. With animate true the provider is handed the current
	 * drawable and may return it unchanged; the image is only replaced when a different one comes
	 * back. With animate false the thumbnail is left as is.
	 */
	public void bindView(View view, int index, boolean animate) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Drawable d = holder.iv.getDrawable();
		if (animate) {
			Drawable d2 = mMediaItemsProvider.drawableForItem(index, d);
			if (d != d2) {
				holder.iv.setImageDrawable(d2);
			}
		}

		// Recording the position lets onElementChanged find the cell now showing a changed item.
		holder.position = index;
		mVisibleViews.add(view);

		MediaItem item = mMediaItemsProvider.mediaItemFromIdex(index);

		// When the provider has no item yet, tags, buttons and badge keep whatever a recycled cell
		// last showed.
		if (item != null) {
			holder.infoButton.setTag(item.getPath());
			holder.shareButton.setTag(item);
			holder.manualButton.setTag(item);
			holder.inqueueButton.setTag(item);
			
			boolean isCrunched = item.isOptimized();
			boolean isNotValid = item.getOptimizationLevel() == IceFile.OptimizationLevel.NOT_VALID ||
					item.getOptimizationLevel() == IceFile.OptimizationLevel.LOW_MEMORY; 
			
			boolean isOnSdCard = item.isOnSDcard() || item.getOptimizationLevel() == IceFile.OptimizationLevel.CANT_MODIFY;
			boolean isProcessed = item.getOptimizationLevel() == IceFile.OptimizationLevel.PROCESSED;
			boolean isManualMode = !mConfiguration.isAutomaticMode();
			
			// Action buttons are all hidden unless crunching is on, manual mode is set, and the
			// item is not optimized, invalid or on the SD card.
			if (!mConfiguration.getCrunchState() || !isManualMode || isCrunched || isNotValid || isOnSdCard) {
				holder.crunchingButton.setVisibility(View.GONE);
				holder.inqueueButton.setVisibility(View.GONE);
				holder.manualButton.setVisibility(View.GONE);
			
			} else {
				boolean isCrunching = item.isCrunching();
				boolean isInqrueue = item.isInQueue();
				
				// Otherwise at most one button shows, by priority: crunching, then in queue, then
				// nothing for processed items, then the manual button.
				if (isCrunching) {
					holder.crunchingButton.setVisibility(View.VISIBLE);
					holder.inqueueButton.setVisibility(View.GONE);
					holder.manualButton.setVisibility(View.GONE);
				
				} else if (isInqrueue) {
					holder.crunchingButton.setVisibility(View.GONE);
					holder.inqueueButton.setVisibility(View.VISIBLE);
					holder.manualButton.setVisibility(View.GONE);
					
				} else if (isProcessed) {
					holder.crunchingButton.setVisibility(View.GONE);
					holder.inqueueButton.setVisibility(View.GONE);
					holder.manualButton.setVisibility(View.GONE);
					
				} else {
					holder.crunchingButton.setVisibility(View.GONE);
					holder.inqueueButton.setVisibility(View.GONE);
					holder.manualButton.setVisibility(View.VISIBLE);
					
				}
			}
			
			// Badge icon priority is SD card, then invalid, then crunched; processed items share
			// the crunched icon.
			if (isOnSdCard) {
				holder.boxButton.setImageResource(R.drawable.ic_sd_card);
			} else if (isNotValid) {
				holder.boxButton.setImageResource(R.drawable.ic_crunch_not_valid);
			} else if (isCrunched) {
				holder.boxButton.setImageResource(R.drawable.ic_crunched);
			} else if (isProcessed) {
				holder.boxButton.setImageResource(R.drawable.ic_crunched);
			}
			
			if (isOnSdCard) {
				holder.infoButton.setImageResource(R.drawable.crunch_moreinfo_fail);
			} else {
				holder.infoButton.setImageResource(R.drawable.crunch_moreinfo);
			}
			
			// The badge is hidden when none of the four states applies, so a recycled cell does
			// not keep an old icon.
			if (isCrunched || isNotValid || isOnSdCard || isProcessed) {
				holder.boxButton.setVisibility(View.VISIBLE);
			} else {
				holder.boxButton.setVisibility(View.GONE);
			}
			
			if (item.isCloudShared()) {
				holder.cloudShared.setVisibility(View.VISIBLE);
			} else {
				holder.cloudShared.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cached child views of one cell. position starts at -1 so an unbound cell matches no item
	 * index.
	 */
	private static class ViewHolder {
		ImageView iv;
		ImageButton infoButton;
		ImageButton shareButton;
		ImageButton manualButton;
		ImageButton crunchingButton;
		RelativeLayout inqueueButton;
		ImageView boxButton;
		int position = -1;
		View controllContainer;
		View controllPannel;
		View cloudShared;
	}

	public HomeActivityInerface getActivity() {
		return mActivity;
	}

	/**
	 * Fades both control views of every tracked cell toward the new state.
	 */
	public void hideContolls(boolean aHideControlls) {
		if (aHideControlls != mHide) {

			mHide = aHideControlls;

			for (View view: mVisibleViews) {
				ViewHolder holder = (ViewHolder) view.getTag();

				animateControlls(holder.controllContainer);
				animateControlls(holder.controllPannel);
			}
		} 
	}

	/**
	 * Passes the item path as a string under "pathSaveBundle" to a new details fragment, which the
	 * host activity shows.
	 */
	protected void showDetails(Path path) {
		Bundle data = new Bundle();
		data.putString("pathSaveBundle", path.toString());
		Fragment fragment = new CrunchPhotoDetailsFragment();
		fragment.setArguments(data);
		getActivity().onShowFragment(fragment);
	}

	/**
	 * Clearing the running animation first and starting from the current alpha lets a reversed
	 * fade continue from where it stopped. Duration scales with the distance left: hiding from
	 * alpha 0.5 takes 0.5 × 300 = 150 ms, showing from 0.2 takes 0.8 × 300 = 240 ms.
	 */
	private void animateControlls(final View view) {
		float alpha = view.getAlpha();
		view.clearAnimation();
		if (mHide) {
			
			FadeAnimation animation = new FadeAnimation(0f, view);
			
			animation.setInterpolator(mInterpolator);
			animation.setDuration((long)(alpha * FADE_OUT_DURATION));
			view.startAnimation(animation);
			
		} else {
			FadeAnimation animation = new FadeAnimation(1f, view);
			animation.setInterpolator(mInterpolator);
			animation.setDuration((long)((1- alpha) * FADE_IN_DURATION));
			view.startAnimation(animation);
		}
	}

	/**
	 * Sets the view's alpha property directly instead of through the Transformation, so the final
	 * alpha stays after the animation ends.
	 */
	private class FadeAnimation extends Animation {
		private final float mStartAlpha;
		private final float mDeltaAlpha;
		private final View mContent;  

		public FadeAnimation(float finishAlpha, View content) {
			mStartAlpha = content.getAlpha();
			mDeltaAlpha = finishAlpha - mStartAlpha;
			mContent = content;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// Linear blend from start to target; start 0.4, target 1 and interpolated time 0.5
			// give 0.4 + 0.5 × 0.6 = 0.7.
			float alpha = mStartAlpha + (interpolatedTime * mDeltaAlpha);
			mContent.setAlpha(alpha);

		}
	}

	/**
	 * Called when the provider delivers results; the adapter still needs notifyDataSetChanged for
	 * the list to pick up the new count.
	 */
	public void setCount(DeliveryResult result) {
		mCount = result.getCount();
		mIsLoaded = result.isLoaded();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * No item objects or ids are exposed; cells fetch their item from the provider by index in
	 * bindView.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rebinds only cells that currently show the changed position; any other cell gets fresh data
	 * when getView next binds it.
	 */
	@Override
	public void onElementChanged(int position) {
		for (View view: mVisibleViews) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.position == position) {
				bindView(view, position, true);
				view.invalidate();
			}
		}
	}
	
	/**
	 * Lets the host close an open share popup and drop the reference so later share clicks work
	 * again.
	 */
	public void hideCrunchPopupIfNeeded() {
		if (crunchPopup != null && crunchPopup.isShowingPopup()) {
			crunchPopup.dismissPopup();
			crunchPopup = null;
		}
	}
}
