/*
 * Stand-in for askerov's DynamicGrid library (org.askerov.dynamicgid.DynamicGridView), which no
 * package registry serves. Written from its callers in this tree: a GridView with an edit mode in
 * which a cell is dragged under the finger and the adapter's items are reordered as it passes
 * other cells; lifting the finger ends the drag and tells the drop listener.
 */
package org.askerov.dynamicgid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Map;

/**
 * Grid whose cells can be reordered by drag. {@link #startEditMode()} during a touch (as from a
 * long press) picks up the cell under the finger; in edit mode a new touch on a cell picks it up.
 * The adapter must implement {@link DynamicGridAdapterInterface}; its column count sets the grid's.
 */
public class DynamicGridView extends GridView {

    /**
     * Told when a dragged cell is dropped.
     */
    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDropListener mDropListener;
    private boolean mIsEditMode = false;
    private boolean mTouching = false;
    private int mLastX;
    private int mLastY;
    /** Adapter position of the dragged item, or INVALID_POSITION when nothing is dragged. */
    private int mDragPosition = INVALID_POSITION;
    /** Picture of the dragged cell, drawn under the finger. */
    private Bitmap mHover;
    private int mHoverOffsetX;
    private int mHoverOffsetY;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setNumColumns(getAdapterInterface().getColumnCount());
    }

    public void startEditMode() {
        mIsEditMode = true;
        if (mTouching) {
            startDrag(mLastX, mLastY);
        }
    }

    public void stopEditMode() {
        mIsEditMode = false;
        endDrag();
    }

    public void setOnDropListener(OnDropListener dropListener) {
        mDropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                mLastX = x;
                mLastY = y;
                if (mIsEditMode && startDrag(x, y)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = x;
                mLastY = y;
                if (mDragPosition != INVALID_POSITION) {
                    dragTo(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                if (mDragPosition != INVALID_POSITION) {
                    endDrag();
                    if (mDropListener != null) {
                        mDropListener.onActionDrop();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHover != null) {
            canvas.drawBitmap(mHover, mLastX - mHoverOffsetX, mLastY - mHoverOffsetY, null);
        }
    }

    private DynamicGridAdapterInterface getAdapterInterface() {
        return (DynamicGridAdapterInterface) getAdapter();
    }

    /**
     * Picks up the cell at x, y; false when there is none.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // The touch now drags: the list drops the press, click and long press it had under way.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();

        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell.getWidth() > 0 && cell.getHeight() > 0) {
            mHover = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(mHover));
        }
        mHoverOffsetX = x - cell.getLeft();
        mHoverOffsetY = y - cell.getTop();
        mDragPosition = position;
        Map<Integer, Boolean> hidden = getAdapterInterface().getViewVisibilityMap();
        hidden.clear();
        hidden.put(position, false);
        cell.setVisibility(View.INVISIBLE);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    /**
     * Moves the dragged item to the cell under the finger, if that is another one.
     */
    private void dragTo(int x, int y) {
        int target = pointToPosition(x, y);
        if (target != INVALID_POSITION && target != mDragPosition) {
            DynamicGridAdapterInterface adapter = getAdapterInterface();
            Map<Integer, Boolean> hidden = adapter.getViewVisibilityMap();
            hidden.clear();
            hidden.put(target, false);
            adapter.reorderItems(mDragPosition, target);
            mDragPosition = target;
        }
        invalidate();
    }

    private void endDrag() {
        if (mDragPosition == INVALID_POSITION) {
            return;
        }
        mDragPosition = INVALID_POSITION;
        getAdapterInterface().getViewVisibilityMap().clear();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        if (mHover != null) {
            mHover.recycle();
            mHover = null;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }
}
