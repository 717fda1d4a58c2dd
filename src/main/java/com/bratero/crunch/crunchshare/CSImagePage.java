/*
 * A pager page that shows one media item's thumbnail. The index comes from the KEY_INDEX argument,
 * and the item and thread pool come from the host activity. A load is submitted when the view is
 * built or the page starts, and it is cancelled when the page stops. The finished bitmap is
 * rotated by the item's rotation, cached in mBitmap and set on the ImageView on the UI thread.
 * LOCK guards mFuture between UI-thread lifecycle calls and the pool's completion callback.
 */
package com.bratero.crunch.crunchshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.gallery3d.data.MediaItem;
import com.android.gallery3d.util.Future;
import com.android.gallery3d.util.FutureListener;
import com.android.gallery3d.util.ThreadPool;
import com.bratero.crunch.R;

public class CSImagePage extends Fragment implements FutureListener<Bitmap> {

    public static final String KEY_INDEX = "key_index";
    /**
     * Stays -1 until onAttach reads the argument; if the argument is missing, -1 is the index
     * passed to getMediaItem.
     */
    private int mIndex = -1;
    private CSImageHolder mHolder;
    private ImageView mImageView;
    private Bitmap mBitmap;
    private Future<Bitmap> mFuture;
    private final Object LOCK = new Object();

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // CSImageHolder.
        mHolder = (CSImageHolder) activity;
        Bundle args= getArguments();
        if (args != null) {
            mIndex = args.getInt(KEY_INDEX,-1);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){
        mImageView = (ImageView) inflater.inflate(R.layout.cs_image_page, container, false);
        // A bitmap cached from an earlier view is reused, so recreating the view does not load the
        // thumbnail again.
        if (mBitmap == null) {
            final ThreadPool.Job<Bitmap> request = mHolder.getMediaItem(mIndex).requestImage(MediaItem.TYPE_THUMBNAIL);
            mFuture = mHolder.getThreadPool().submit(request, this);
        } else {
            mImageView.setImageBitmap(mBitmap);
        }
        return mImageView;    
    }

    @Override
    public void onStart() {
        super.onStart();
        synchronized (LOCK) {
            // Submits only when there is neither a bitmap nor a pending load, so a load started in
            // onCreateView is not duplicated, while a load cancelled by onStop is restarted.
            if (mBitmap == null && mFuture == null) {
                final ThreadPool.Job<Bitmap> request = mHolder.getMediaItem(mIndex).requestImage(MediaItem.TYPE_THUMBNAIL);
                mFuture = mHolder.getThreadPool().submit(request, this);
            }
        } 
    }

    @Override
    public void onStop() {
        super.onStop();
        synchronized (LOCK) {
            if (mFuture != null) {
                // Clearing the field lets onStart submit a fresh load when the page becomes
                // visible again.
                mFuture.cancel();
                mFuture = null;
            }
        }
    }

    @Override
    public void onFutureDone(Future<Bitmap> future) {
        synchronized (LOCK) {
            // Clears the field only if it still refers to this load, so a newer load submitted
            // after a cancel stays tracked.
            if (mFuture == future) {
                mFuture = null;
            }
            if (future == null || future.isCancelled()) {
                return;
            }
        }

        final Bitmap bitmap = future.get();
        if (bitmap != null) {
            final MediaItem item = mHolder.getMediaItem(mIndex);
            final float rotation = item.getRotation();
            // The rotation is in degrees; for example, 90 turns a 200x100 thumbnail into a 100x200
            // bitmap.
            mBitmap = rotateBitmap(bitmap,rotation);

            final Activity activity = getActivity();
            if (activity !=null){
                activity.runOnUiThread( new Runnable(){
                    @Override
                    public void run() {
 
                        // Skips the view update once the host activity is finishing.
                        if (!activity.isFinishing()) {
                            mImageView.setImageBitmap(mBitmap);
                        }
                    }
                });
            }
        }
    }

    private static Bitmap rotateBitmap(final Bitmap original, final float rotation){
        final Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The filter flag is true so the rotated pixels are smoothed.
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true); 
    }
}
