/*
 * Helpers for the stats screen: sharing a screenshot of it, measuring device storage and
 * formatting byte counts. makeScreenshot saves the view's drawing cache as a JPEG through
 * storeTmpImg and opens a share popup for it. Picking the Facebook app in that popup goes instead
 * to an Open Graph story built by reclaimStory. A single static popup keeps a second share popup
 * from opening until the first is dismissed. getTotalMemory and getFreeMemory add up the root and
 * external storage file systems.
 */
package com.bratero.crunch.stats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.PopupWindow;

import com.android.gallery3d.common.Utils;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.bratero.crunch.R;
import com.bratero.crunch.crunch.CrunchSharePopup;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.iceoptimization.NoNetworkActivity;
import com.bratero.crunch.iceshare.ActivityChooserModel;
import com.bratero.crunch.iceshare.IceShareHelper;
import com.bratero.crunch.iceutil.FlurryHelper;
import com.bratero.crunch.iceutil.MixpanelHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class StatsUtils {
	
	static Logger logger = Logger.getLogger("StatsUtils");
	
	/**
	 * Non-null only while a share popup exists; its dismiss listener sets it back to null.
	 */
	private static CrunchSharePopup popup;

	public static Uri storeTmpImg(Context context, Bitmap bitmap) throws IOException
	{
		File path = context.getExternalCacheDir();
		
		if (!path.exists()) {
			path.mkdirs();
		}
		
		File imageFile = new File(path, "stats_" + System.currentTimeMillis() + ".jpg");
		
		FileOutputStream fileOutPutStream = new FileOutputStream(imageFile); 
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutPutStream);		
			fileOutPutStream.flush();
		} finally {
			fileOutPutStream.close();
		}
		
		return Uri.parse("file://" + imageFile.getAbsolutePath());
	}
	
	/**
	 * Does nothing while a popup is already showing. The context must be a HomeActivity, since it
	 * is cast to one. The view v is hidden before the drawing cache is read and made visible again
	 * on both the success and the IOException path.
	 */
	public static void makeScreenshot(final Activity context, View statsView, View v, MixpanelHelper.StatsType type, String savings, String title) {
		if (popup == null || !popup.isShowingPopup()) {
			v.setVisibility(View.INVISIBLE);

			Bitmap bm = statsView.getDrawingCache();
			HomeActivity activity = (HomeActivity) context;
			
			CrunchSharePopup.CustomActivityListener facebookCustomActivityListener = new CrunchSharePopup.CustomActivityListener() {
				
				@Override
				public boolean onStartActivity(Intent intent) {
					// Used when the Facebook app is picked: with no connection it opens the
					// no-network screen with a Facebook message, otherwise it shares the in-memory
					// bitmap as an Open Graph story instead of the saved file. Both branches
					// return true.
					if(!Utils.checkInternetConnection(context)){
						Intent noNetwork = new Intent(context, NoNetworkActivity.class);
						noNetwork.putExtra("KEY_DISAPEAR_ON_RESUME", true);
						noNetwork.putExtra("KEY_MESSAGE", context.getString(R.string.cs_facebook_no_netwok));
						context.startActivity(noNetwork);
					} else
					{
						SharePhoto photo = new SharePhoto.Builder()
						 	.setBitmap(bm)
						    .build();
						
						ShareDialog.show(context, reclaimStory(photo, title, savings));
					}
					return true;
				}
			};
			
			try {
				Uri uri = storeTmpImg(context, bm);
				v.setVisibility(View.VISIBLE);
				
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND).setType("image/jpeg");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				// These extras carry the title and savings along with the image for the targets
				// that read them.
				i.putExtra("stats_share", true);
				i.putExtra("title", title);
				i.putExtra("savings", savings);
				
				// The analytics session is opened here and closed right after the popup is shown.
				FlurryHelper.startFlurrySession(activity);
				
				ActivityChooserModel data = ActivityChooserModel.get(context, "share_history.xml");
				data.setIntent(i);
				
				popup = new CrunchSharePopup(context,v);
				popup.setCustomCallback("com.facebook.katana", facebookCustomActivityListener);
				popup.setAcitvitySelectedListener(new CrunchSharePopup.OnActivitySelectedListener() {
					
					@Override
					public void onActivitySelected(String activitySelected) 
					{
						// Selections are logged as "Crunch" for this app's own activities and as
						// "Other" with the chosen activity's name for the rest.
						if (IceShareHelper.isBrateroApplication(activitySelected))
						{
							MixpanelHelper.trackShareStats(context, type, "Crunch", null);
							FlurryHelper.trackShareStats(type, "Crunch", null);
						}
						else
						{
							MixpanelHelper.trackShareStats(context, type, "Other", activitySelected);
							FlurryHelper.trackShareStats(type, "Other", activitySelected);
						}
					}
				});
				
				popup.setOnDissmissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						popup = null;
					}
				});
				
				popup.setActivityChooserModel(data);
				popup.showPopup();
				FlurryHelper.endFlurrySession(activity);
			} catch (IOException e) {
				v.setVisibility(View.VISIBLE);
				logger.error(e);
			}
		}
	}
	
	/**
	 * The Open Graph story "reclaim" of the stats: its object "free_space" holds the title, the
	 * savings and the screenshot.
	 */
	public static ShareOpenGraphContent reclaimStory(SharePhoto photo, String title, String savings) {
		ShareOpenGraphObject freespace = new ShareOpenGraphObject.Builder()
		    .putString("og:type", "crunchgallery:free_space")
		    .putString("og:title", title)
		    .putString("crunchgallery:savings", savings)
		    .putPhoto("og:image",photo)
		    .build();
		
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
		    .setActionType("crunchgallery:reclaim")
		    .putObject("free_space", freespace)
		    .build();

		return new ShareOpenGraphContent.Builder()
		    .setPreviewPropertyName("free_space")
		    .setAction(action)
		    .build();
	}
	
	@SuppressLint("NewApi")
	public static long getTotalMemory(){
		long total = 0;
		
		// Both storage methods read block counts times block size; API 18 and later has long
		// getters, and older releases cast one int to long before multiplying, so the product
		// cannot overflow int.
		StatFs statInternalFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		
		if (Build.VERSION.SDK_INT >= 18) {
			total += statInternalFs.getBlockCountLong() * statInternalFs.getBlockSizeLong();
		} else {
			total += (long) statInternalFs.getBlockCount() * statInternalFs.getBlockSize();
		}
		
		// When this check passes, the external storage file system is added to the root one.
		if (Environment.getRootDirectory() != Environment.getExternalStorageDirectory()) {
			StatFs statExternalFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (Build.VERSION.SDK_INT >= 18) {
				total += statExternalFs.getBlockCountLong() * statExternalFs.getBlockSizeLong();
			} else {
				total += (long) statExternalFs.getBlockCount() * statExternalFs.getBlockSize();
			}			
			
		}
		
		return total;
	}
	
	@SuppressLint("NewApi")
	public static long getFreeMemory(){
		long free = 0;
		
		StatFs statInternalFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		if (Build.VERSION.SDK_INT >= 18) {
			// Counts only the blocks available to the app, not the total blocks.
			free += statInternalFs.getAvailableBlocksLong() * statInternalFs.getBlockSizeLong();
		} else {
			free += (long) statInternalFs.getAvailableBlocks() * statInternalFs.getBlockSize();
		}
		
		
		if (Environment.getRootDirectory() != Environment.getExternalStorageDirectory()) {
			StatFs statExternalFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			if (Build.VERSION.SDK_INT >= 18) {
				free += statExternalFs.getAvailableBlocksLong() * statExternalFs.getBlockSizeLong();
			} else {
				free += (long) statExternalFs.getAvailableBlocks() * statExternalFs.getBlockSize();
			}
		}
		
		return free;
	}
	
	public static String humanReadableByteCount(long bytes) {
	    return humanReadableByteCount(bytes, false);
	}
	
	/**
	 * Uses powers of 1024 by default or 1000 when si is set; below one unit it returns plain
	 * bytes. Example: 1536 gives exp 1, prefix K and "1.5 KB".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // The exponent is the floor of the logarithm base unit, so it picks the largest unit not
	    // above the value.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = String.valueOf((si ? "kMGTPE" : "KMGTPE").charAt(exp-1));
	    String size = String.format("%.1f", bytes / Math.pow(unit, exp)); 
	    // Trim to at most five characters, dropping a trailing decimal separator
	    if (size.length() > 5){
		    if (size.charAt(4) == ',' || size.charAt(4) == '.'){
		    	size = size.substring(0, 4);
		    }else{
		    	size = size.substring(0, 5);
		    }
	    }
	    return String.format("%s %sB", size, pre);
	}
	
}
