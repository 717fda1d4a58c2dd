/*
 * A view that measures its height as a fraction of the height it is offered. The fraction is set
 * through setHeightPersentage and applied in onMeasure; values above 1 leave the parent's height
 * spec unchanged. Setting the fraction does not request a new layout.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom progress bar. Can set percentage of its height
 */
public class CustomBar extends View {

  private float mPercentage = 1;

  public CustomBar(Context context) {
    super(context);
  }

  public CustomBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setHeightPersentage(float percentage) {
    // Negative values become 0, which collapses the bar to zero height.
    mPercentage = percentage > 0 ? percentage : 0;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measureSize = MeasureSpec.getSize(heightMeasureSpec);
    // For example, an offered height of 400 with a fraction of 0.25 gives an exact height of 100.
    super.onMeasure(widthMeasureSpec, mPercentage <= 1 ? MeasureSpec.makeMeasureSpec(
        (int) (measureSize * mPercentage), MeasureSpec.EXACTLY) : heightMeasureSpec);
  }
}
