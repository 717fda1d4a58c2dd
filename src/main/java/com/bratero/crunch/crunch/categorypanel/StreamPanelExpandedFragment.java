/*
 * Shows the selected chanel's streams in a draggable grid. A tap toggles a stream's visible flag,
 * and a long press starts drag reordering. Edits go to a static working map of flags and to the
 * adapter's item order. Only Done writes them back, calling reorder and saveToFile on the chanel
 * and then the activity's onDone; Cancel just calls onCancel. The host activity must implement
 * both StreamExpandedPanelListener and HomeActivityInerface.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.crunch.R;
import com.bratero.crunch.crunch.HomeActivityInerface;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.askerov.dynamicgid.BaseDynamicGridAdapter;
import org.askerov.dynamicgid.DynamicGridView;

public class StreamPanelExpandedFragment extends Fragment implements StreamPanel {

    public static final String KEY_FRAGMENT_ID = "keyFragmentsIds";

    public static final int COLUMN_COUNT = 3;

    /**
     * Renders each stream as a TextView. Its background shows the stream's flag, and its tag holds
     * the stream tag, which the click handler reads back.
     */
    class CategoryAdapter extends BaseDynamicGridAdapter {

        public CategoryAdapter(Context context, List<CrunchStream> items, int columnCount) {
            super(context, items, columnCount);

        }

        /**{@inheritDoc}*/
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are reused as they are, with only their text, tag and background
            // reset.
            TextView category = (TextView) convertView;
            if (category == null) {
                category = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.crunch_expanded_category_item, parent, false);
            }

            CrunchStream stream = (CrunchStream) getItem(position);
            category.setText(stream.getName());
            String tag = stream.getTag();
            category.setTag(tag);

            // A tag missing from the working map is treated as visible and recorded, so Done can
            // read it.
            if (mVisibility.containsKey(tag)) {
                setVisible(category, mVisibility.get(tag));
            } else {
                mVisibility.put(tag, true);
                setVisible(category, true);
            }
            setViewVisibilityOnPosition(position, category);
            return category;
        }

        @Override
        public void reorderItems(int originalPosition, int newPosition) {
            super.reorderItems(originalPosition, newPosition);
        }
    }

    public static interface StreamExpandedPanelListener {

        public void onDone();

        public void onCancel();
    }

    private StreamExpandedPanelListener mListener;
    private HomeActivityInerface mHomeActivityInerface;


    private CrunchChanel mCurrentChanel;
    private CategoryAdapter mAdapter;

    /**
     * Working copy of the flags, rebuilt on every onCreateView and read by the adapter and both
     * click handlers. Being static, it is shared by all instances.
     */
    public static HashMap<String, Boolean> mVisibility;

    public StreamPanelExpandedFragment() {
    }


    /**{@inheritDoc}*/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setRetainInstance(true);
        // Both casts throw ClassCastException if the activity lacks an interface. The chanel is
        // whichever one ChanelManager has selected at attach time.
        mListener = (StreamExpandedPanelListener) activity;
        mCurrentChanel = ChanelManager.from(activity).getSelectedChanel();
        mHomeActivityInerface = ((HomeActivityInerface) activity);
    }

    /**{@inheritDoc}*/
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**{@inheritDoc}*/
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**{@inheritDoc}*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.crunch_category_panel_expanded, container, false);

        TypedArray styledAttributes = getActivity().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Falls back to 0 when the theme gives no action bar size.
        int mActionBarHeight = styledAttributes.getDimensionPixelSize(0, 0);
        styledAttributes.recycle();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        // The panel fills the screen height minus the bottom panel and action bar, e.g. 1920 - 200
        // - 168 = 1552 pixels. The cast requires the container to supply FrameLayout params.
        params.height = height - mHomeActivityInerface.getBottomPannelHeight() - mActionBarHeight;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(params);

        final DynamicGridView categoryGridView = (DynamicGridView) v.findViewById(R.id.crunch_category_container);

        List<CrunchStream> streams = mCurrentChanel.getOrderedStreams();

        // Seeded from the chanel's saved flags, so reopening the panel drops changes from a
        // cancelled session.
        mVisibility = new HashMap<>();
        for (CrunchStream stream : streams) {
            mVisibility.put(stream.getTag(), mCurrentChanel.isStreamVisible(stream.getTag()));
        }


        mAdapter = new CategoryAdapter(getActivity(), streams, COLUMN_COUNT);
        categoryGridView.setAdapter(mAdapter);

        categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean newVisibility;
                String tag = (String) view.getTag();
                // A tag not yet in the map is switched to hidden, because it counts as visible by
                // default.
                if (mVisibility.containsKey(tag)) {
                    newVisibility = !mVisibility.get(tag);
                    mVisibility.put(tag, newVisibility);
                } else {
                    newVisibility = false;
                    mVisibility.put(tag, newVisibility);
                }
                setVisible(view, newVisibility);
            }
        });

        categoryGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts drag mode. The drop listener ends it, so each long press allows one drag.
                categoryGridView.startEditMode();
                return true;
            }
        });

        categoryGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                categoryGridView.stopEditMode();
            }
        });

        Button cancel = (Button) v.findViewById(R.id.crunch_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        Button done = (Button) v.findViewById(R.id.crunch_button_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads items in the adapter's current order, so the LinkedHashMap carries that
                // order into reorder.
                HashMap<String, Boolean> mNewVisibility = new LinkedHashMap<String, Boolean>();
                boolean haveVisibleItems = false;
                int n = mAdapter.getCount();
                for (int i = 0; i < n; i++) {
                    String tag = ((CrunchStream) mAdapter.getItem(i)).getTag();
                    boolean state = mVisibility.get(tag).booleanValue();
                    // Becomes true once any stream is visible, and stays true.
                    haveVisibleItems = haveVisibleItems || state ? true : false;
                    mNewVisibility.put(tag, state);
                }
                // At least one stream must stay visible. Otherwise a toast is shown, nothing is
                // saved, and no listener is called.
                if (haveVisibleItems) {
                    if (!mNewVisibility.isEmpty()) {
                        // reorder runs before saveToFile so the file gets the merged order.
                        mCurrentChanel.reorder(mNewVisibility);
                        mCurrentChanel.saveToFile(getActivity());
                    }
                    if (mListener != null) {
                        mListener.onDone();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.crunch_one_category,
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        ViewCompat.setElevation(cancel, 0);
        ViewCompat.setElevation(done, 0);
        return v;
    }


    /**
     * Only the background changes: the selected drawable marks a visible stream and the default
     * drawable a hidden one. Views that are not TextViews are left alone.
     */
    private void setVisible(View view, boolean visible) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (visible) {
                tv.setBackgroundResource(R.drawable.crunch_category_button_selected);
            } else {
                tv.setBackgroundResource(R.drawable.crunch_category_button_default);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        //do nothing
    }
}
