/*
 * Builds a grid of media items from one `MediaItemsLoader` per base path and keeps the grid
 * filtered. Whenever a loader finishes or an item changes, `refilter` walks every loader's items
 * and keeps the ones `passes` accepts under `mFilter`. It then hands the adapter three parallel
 * lists: each item, its loader and its index in that loader. The adapter draws each thumbnail by
 * asking the owning loader for the drawable at that index. The filter starts from the static
 * `CrunchFilterDialog.result` and later changes only through `callRefilter`.
 */
package com.bratero.crunch.app;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.gallery3d.data.LocalVideo;
import com.android.gallery3d.data.MediaItem;
import com.bratero.crunch.R;
import com.bratero.crunch.crunch.shim.DeliveryResult;
import com.bratero.crunch.crunch.shim.MediaItemsLoader;
import com.bratero.crunch.widget.CrunchFilterDialog;

import java.util.ArrayList;

/**
 * The gallery: a grid of the photos and videos, or of the items of the "album-path" extra (the
 * items a share notification names), narrowed by the filter chosen in {@link CrunchFilterDialog}:
 * 0 all, 1 original, 2 crunched, 3 on cloud. A tapped video plays in {@link MovieActivity}.
 */
public class GalleryActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<DeliveryResult>, MediaItemsLoader.ItemChangeListener {

    /**
     * Intent extra keys read in onCreate; the album path selects a single loader, and the flag
     * resets the filter.
     */
    public static final String KEY_ALBUM_PATH = "album-path";
    public static final String KEY_SHARE_NOTIFICATION = "key_crunch_share_notification";
    /**
     * Key of each loader's argument bundle; `onCreateLoader` reads the base path back from it.
     */
    private static final String KEY_BASE_PATH = "basePath";
    private static final int MENU_FILTER = 1;

    /** One loader per base path; the loader id is the index. */
    private String[] mBasePaths;
    /**
     * Kept in the order of `mBasePaths`, so `refilter` lists the first path's items before the
     * second's.
     */
    private final ArrayList<MediaItemsLoader> mLoaders = new ArrayList<MediaItemsLoader>();
    /**
     * Compared in `passes` against the `FilterActivity` constants; any other value shows every
     * item.
     */
    private int mFilter;
    private final GalleryAdapter mAdapter = new GalleryAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crunch_gallery_activity);

        String albumPath = getIntent().getStringExtra(KEY_ALBUM_PATH);
        // Without an album path there are two loaders: images get id 0 and videos get id 1.
        mBasePaths = albumPath != null ? new String[]{albumPath}
                : new String[]{MediaItemsLoader.IMAGES_PATH, MediaItemsLoader.VIDEOS_PATH};
        // Opened from a share notification, all the shared items show, whatever the filter was.
        if (savedInstanceState == null && getIntent().getBooleanExtra(KEY_SHARE_NOTIFICATION, false)) {
            // This runs only on a fresh start: after a recreation `savedInstanceState` is
            // non-null, so a filter picked since opening survives rotation.
            CrunchFilterDialog.result = 0;
            CrunchFilterDialog.resultChecked = 0;
        }
        // A copy taken once at creation; later changes arrive through `callRefilter`.
        mFilter = CrunchFilterDialog.result;

        GridView grid = (GridView) findViewById(R.id.crunch_gallery_grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem item = mAdapter.getItem(position);
                // Only videos react to a tap; tapping a photo does nothing.
                if (item instanceof LocalVideo) {
                    Intent play = new Intent(GalleryActivity.this, MovieActivity.class);
                    play.setDataAndType(item.getPlayUri(), item.getMimeType());
                    startActivity(play);
                }
            }
        });

        // Each loader id equals its index in `mBasePaths`. On recreation `initLoader` returns the
        // loader already registered under that id instead of building a new one.
        for (int i = 0; i < mBasePaths.length; i++) {
            Bundle args = new Bundle();
            args.putString(KEY_BASE_PATH, mBasePaths[i]);
            // The cast holds because `onCreateLoader` always builds a `MediaItemsLoader`.
            MediaItemsLoader loader = (MediaItemsLoader) getLoaderManager()
                    .<DeliveryResult>initLoader(i, args, this);
            // Set every time `onCreate` runs, so a reused loader reports to the current activity
            // instance.
            loader.setItemChangeListener(this);
            mLoaders.add(loader);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem filter = menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.crunch_gallery_filter);
        MenuItemCompat.setShowAsAction(filter, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FILTER) {
            // The choice is not read here; the grid changes only when `callRefilter` is called.
            CrunchFilterDialog.showFilter(this, null, getString(R.string.crunch_gallery_filter),
                    getString(R.string.cancel));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows only the items that pass the filter: 0 all, 1 original, 2 crunched, 3 on cloud.
     */
    public void callRefilter(int filter) {
        mFilter = filter;
        // The whole list is rebuilt, so grid positions from before the call no longer describe the
        // same items.
        refilter();
    }

    private boolean passes(MediaItem item) {
        // For example, an optimized item passes `FILTER_OPTIMIZED` and fails `FILTER_ORIGINAL`,
        // while `FILTER_ON_CLOUD` looks only at cloud sharing.
        switch (mFilter) {
            case FilterActivity.FILTER_ORIGINAL:
                return !item.isOptimized();
            case FilterActivity.FILTER_OPTIMIZED:
                return item.isOptimized();
            case FilterActivity.FILTER_ON_CLOUD:
                return item.isCloudShared();
            default:
                return true;
        }
    }

    /**
     * Entry k of the three lists describes the same grid position. For example, if the images
     * loader has three items and only index 1 is optimized, the optimized filter yields `items`
     * [that item], `loaders` [images loader] and `indexes` [1].
     */
    private void refilter() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        ArrayList<MediaItemsLoader> loaders = new ArrayList<MediaItemsLoader>();
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (MediaItemsLoader loader : mLoaders) {
            // No count is asked for; the first null from `mediaItemFromIdex` ends that loader's
            // items.
            for (int i = 0; ; i++) {
                MediaItem item = loader.mediaItemFromIdex(i);
                if (item == null) {
                    break;
                }
                if (passes(item)) {
                    items.add(item);
                    loaders.add(loader);
                    indexes.add(i);
                }
            }
        }
        // Replaces rather than appends, so each call shows the complete current set.
        mAdapter.setItems(items, loaders, indexes);
    }

    @Override
    public Loader<DeliveryResult> onCreateLoader(int id, Bundle args) {
        return new MediaItemsLoader(this, args.getString(KEY_BASE_PATH));
    }

    @Override
    public void onLoadFinished(Loader<DeliveryResult> loader, DeliveryResult data) {
        // The data is ignored and every loader is reread, so one loader finishing redraws the grid
        // with whatever the others hold at that moment.
        refilter();
    }

    @Override
    public void onLoaderReset(Loader<DeliveryResult> loader) {
    }

    /**
     * An item's state or thumbnail changed; its state may move it in or out of the filter.
     */
    @Override
    public void onElementChanged(int position) {
        // The position is unused; a state change can add or remove grid positions, so the whole
        // list is rebuilt.
        refilter();
    }

    private class GalleryAdapter extends BaseAdapter {
        private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
        private ArrayList<MediaItemsLoader> mItemLoaders = new ArrayList<MediaItemsLoader>();
        private ArrayList<Integer> mIndexes = new ArrayList<Integer>();

        /**
         * The three lists must have equal lengths; `getCount` looks only at `mItems`.
         */
        void setItems(ArrayList<MediaItem> items, ArrayList<MediaItemsLoader> loaders,
                      ArrayList<Integer> indexes) {
            mItems = items;
            mItemLoaders = loaders;
            mIndexes = indexes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public MediaItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are grid positions, so they are not stable across a refilter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GalleryActivity.this)
                        .inflate(R.layout.crunch_gallery_item, parent, false);
            }
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.crunch_gallery_thumbnail);
            // The thumbnail comes from the owning loader by that loader's own index, not by grid
            // position, along with the drawable the recycled view shows now.
            thumbnail.setImageDrawable(mItemLoaders.get(position)
                    .drawableForItem(mIndexes.get(position), thumbnail.getDrawable()));
            // Set in both directions because a recycled view keeps the previous item's badge.
            convertView.findViewById(R.id.crunch_gallery_video)
                    .setVisibility(getItem(position) instanceof LocalVideo ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
