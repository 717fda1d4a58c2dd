package com.bratero.crunch.crunch.listviews;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.HomeActivityInerface;
import com.bratero.crunch.crunch.adapters.CrunchMediaItemsAdapter;
import com.bratero.crunch.crunch.shim.DeliveryResult;
import com.bratero.crunch.crunch.shim.MediaItemsLoader;

/**
 * Content of a photo or video stream: the grid of the items under the "basePath" argument, with
 * the "emptyText" argument shown when there are none. Built by reflection from the stream, so it
 * keeps a public no-argument constructor.
 */
public class PhotoSetListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<DeliveryResult> {

    private static final int LOADER_ID = 0;

    private HomeActivityInerface mHome;
    private CrunchMediaItemsAdapter mAdapter;
    private TextView mEmptyView;

    public PhotoSetListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHome = (HomeActivityInerface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crunch_photo_set_list, container, false);
        GridView grid = (GridView) root.findViewById(R.id.crunch_photo_grid);
        mEmptyView = (TextView) root.findViewById(R.id.crunch_empty_text);
        mEmptyView.setText(getArguments().getString("emptyText"));

        // The stream bar lies over the top and the tab bar over the bottom; the padding lets the
        // first and last rows scroll clear of them.
        grid.setPadding(grid.getPaddingLeft(), mHome.getControllPanelHeight(),
                grid.getPaddingRight(), mHome.getBottomPannelHeight());
        grid.setClipToPadding(false);

        mAdapter = new CrunchMediaItemsAdapter(getActivity());
        MediaItemsLoader loader = (MediaItemsLoader) getLoaderManager()
                .<DeliveryResult>initLoader(LOADER_ID, getArguments(), this);
        loader.setItemChangeListener(mAdapter);
        mAdapter.setItemsProvider(loader);
        grid.setAdapter(mAdapter);

        // The tiles' controls fade out while the grid scrolls and back in when it rests.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mAdapter.hideContolls(scrollState != SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.hideCrunchPopupIfNeeded();
    }

    @Override
    public Loader<DeliveryResult> onCreateLoader(int id, Bundle args) {
        return new MediaItemsLoader(getActivity(), args.getString("basePath"));
    }

    @Override
    public void onLoadFinished(Loader<DeliveryResult> loader, DeliveryResult data) {
        mAdapter.setItemsProvider((MediaItemsLoader) loader);
        mAdapter.setCount(data);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<DeliveryResult> loader) {
    }
}
