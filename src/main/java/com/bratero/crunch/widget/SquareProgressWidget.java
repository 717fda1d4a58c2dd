/*
 * Draws a rows-by-columns grid of square cells in row-major order and fills cells in proportion to
 * a progress fraction. Sizes and colors come from styled attributes. onMeasure can rescale cells
 * and gaps to the space it is given, and onDraw lays out each cell from those values.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.crunch.R;

public class SquareProgressWidget extends View{
    private Rect rect = new Rect();
    /**
     * A fraction where 1.0 fills every cell and 0 fills none; setProgress does not clamp it.
     */
    private float mProgress = 0.33f;

    private final int mColor;
    private final int mEmptyColor;
    private final int mRows;
    private final int mColumns;

    private Paint mProgressPaint;
    private Paint mEmptyPaint;

    private float mCellWidth;
    private float mCellHeight;

    private float mSpacingWidth;
    private float mSpacingHeight;

    private int mWidth;
    private int mHeight;

    /**
     * Each cell is this many times as wide and tall as one gap between cells.
     */
    private static final float RATIO = 9;

    public SquareProgressWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray tArray = context.obtainStyledAttributes(attrs,
                R.styleable.SquareProgress, defStyle, R.style.WidgetSquareProgress);

        try {
            // Attributes are read by index within the SquareProgress styleable; defaults are a
            // 10x10 grid, white filled cells, black empty cells, 27px cells and 3px gaps.
            mRows = tArray.getInt(0, 10);
            mColumns = tArray.getInt(1, 10);

            mColor = tArray.getColor(2, Color.WHITE);
            mEmptyColor = tArray.getColor(3, Color.BLACK);

            mCellWidth = mCellHeight = tArray.getDimensionPixelSize(4, 27);
            mSpacingWidth = mSpacingHeight = tArray.getDimensionPixelSize(5, 3);
        } finally {
            tArray.recycle();
        }

        mEmptyPaint = new Paint();
        mEmptyPaint.setColor(mEmptyColor);
        mEmptyPaint.setStyle(Paint.Style.FILL);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mColor);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    public SquareProgressWidget(Context context, AttributeSet attrs) {
        // The theme attribute is passed as defStyle, and the primary constructor uses it both for
        // the View and as the attribute lookup, with WidgetSquareProgress as the fallback style.
        this(context, attrs, R.attr.squareProgressStyle);
    }

    public SquareProgressWidget(Context context) {
        this(context, null);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cell k (counted row by row) is tested at its midpoint (k+0.5)/cells. Example: with 100
        // cells and progress 0.33, cell 32 (0.325) fills and cell 33 (0.335) does not, so 33 cells
        // are filled.
        float increase = 1.0f / (mColumns * mRows);
        float progress = increase / 2;
        for (int j = 0; j < mRows; j++) {
            for (int i = 0; i < mColumns; i++) {
                // One Rect is reused for every cell, so drawing allocates nothing.
                drawSingleRect(canvas, transformRect(rect, i, j), progress < mProgress);
                progress += increase;
            }
        }
    }

    private Rect transformRect(Rect rect, int column, int row) {
        // Positions are truncated to whole pixels, so fractional cell sizes from onMeasure can
        // leave uneven gaps.
        rect.left = (int) (column * (mCellWidth + mSpacingWidth));
        rect.top = (int) (row * (mCellHeight + mSpacingHeight));
        rect.bottom = rect.top + (int)mCellHeight;
        rect.right = rect.left + (int)mCellWidth;
        return rect;
    }

    private void drawSingleRect(Canvas canvas, Rect rect, boolean progress) {
        canvas.drawRect(rect, progress ? mProgressPaint : mEmptyPaint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        mWidth = getDesiredWidth();
        // An exact size, or an at-most limit smaller than the desired width, sizes the gaps to
        // fit. Example: 10 columns in 990px give x = 90+9 = 99, gap 10 and cell 90, for 900+90 =
        // 990px. The new sizes stay in the fields for later passes.
        if (modeWidth == MeasureSpec.EXACTLY ||
                (modeWidth == MeasureSpec.AT_MOST && sizeWidth < mWidth)) {
            float x = mColumns * RATIO + (mColumns - 1);
            mSpacingWidth = sizeWidth/x;
            mCellWidth = RATIO * mSpacingWidth;
            mWidth = getDesiredWidth();
        }

        mHeight = getDesiredHeight();
        if (modeHeight == MeasureSpec.EXACTLY ||
                (modeHeight == MeasureSpec.AT_MOST && sizeHeight < mHeight)) {
            // Same scaling as for width, using rows; width and height are scaled separately, so
            // cells stop being square when the two limits differ.
            float x = mRows*RATIO + (mRows - 1);
            mSpacingHeight = sizeHeight/x;
            mCellHeight = RATIO * mSpacingHeight;
            mHeight = getDesiredHeight();
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    private int getDesiredHeight() {
        // Total height is all cells plus the gaps between rows, with no gap after the last row.
        return (int)(mRows * mCellHeight + (mRows - 1) * mSpacingHeight);
    }

    private int getDesiredWidth() {
        return (int)(mColumns * mCellWidth + (mColumns - 1) * mSpacingWidth);
    }
}
