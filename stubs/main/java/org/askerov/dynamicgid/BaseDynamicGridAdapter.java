/*
 * Stand-in for askerov's DynamicGrid library (org.askerov.dynamicgid.BaseDynamicGridAdapter, the
 * app's fork of it), which no package registry serves. Written from its callers in this tree: a
 * list adapter whose items DynamicGridView reorders by drag, with the fork's map of cells to hide.
 */
package org.askerov.dynamicgid;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a {@link DynamicGridView}: holds its items in their current order and moves one
 * when the grid reorders. Subclasses write getView and pass each view to
 * {@link #setViewVisibilityOnPosition(int, View)}, so the cell being dragged stays hidden.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private final Context mContext;
    private final ArrayList<Object> mItems;
    private final int mColumnCount;
    /** Positions whose cells are hidden (false) while a drag is going on. */
    private final HashMap<Integer, Boolean> mVisibility = new HashMap<Integer, Boolean>();

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mItems = new ArrayList<Object>(items);
        mColumnCount = columnCount;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the item at originalPosition to newPosition, shifting those between.
     */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        if (newPosition < getCount()) {
            mItems.add(newPosition, mItems.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public Map<Integer, Boolean> getViewVisibilityMap() {
        return mVisibility;
    }

    /**
     * Hides the view when its position is marked hidden, else shows it; a recycled view is
     * shown again.
     */
    protected void setViewVisibilityOnPosition(int position, View view) {
        Boolean visible = mVisibility.get(position);
        view.setVisibility(visible == null || visible ? View.VISIBLE : View.INVISIBLE);
    }
}
