/*
 * Draws a ring chart with a line of text above, in and below the middle of the ring. setProgress
 * turns percentages into arc sweeps in degrees, and setColors supplies one color per segment,
 * matched by index. onDraw draws those arcs clockwise from twelve o'clock, then fills any
 * remaining degrees with the empty color. Paint setup and text positions are recomputed in
 * applyDimens on every draw from width and the current field values, so most setters take effect
 * on the next draw. None of the setters call invalidate.
 */
package com.bratero.crunch.stats.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bratero.crunch.R;

public class CircleChartView extends View {

  /**
   * Spacing in dp between the center text and the lines above and below it, converted to pixels in
   * init.
   */
  private static final int MARGIN = 14;

  /**
   * Default ring thickness in dp; an XML attribute can override it.
   */
  private static final int STROKE_WIDTH = 5;

  private Paint piePaint;

  private Paint textCenterPaint;

  private Paint textBottomAndTopPaint;

  private int bottomAndTopSize;

  private float bottomtextYpos;

  private float bottomtextXpos;

  /**
   * Side of the square the ring fits in: the smaller of the view's two dimensions, updated in
   * onMeasure and onSizeChanged.
   */
  private int width;

  private int margin;

  private int centerTextColor;

  private int bottomAntTopTextColor;

  private int emtyProgressColor;

  private int stokeWidth;

  private Typeface centerTypeface;

  private Typeface botomAntTopTypeface;

  private RectF progressOval;

  private String centerText = "6";

  private String bottomText = "GB";

  private int centerTextSize;

  private String topText = "Photos";

  private float topTextXpos;

  private float topTextYpos;

  /**
   * Sweep angle in degrees for each segment, already converted from percent by setProgress.
   */
  private float[] progress;

  private float centerTextXpos;

  private float centerTextYpos;

  /**
   * Segment colors read by the same index as progress, so this needs at least as many entries as
   * progress before a draw.
   */
  private int[] progressColors;

  public CircleChartView(Context context) {
    super(context);
    init();
  }

  /**
   * init must run before applyAttrs, because the stroke-width default that applyAttrs falls back
   * on is computed in init.
   */
  public CircleChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
    applyAttrs(context, attrs);
  }

  public CircleChartView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
    applyAttrs(context, attrs);
  }

  /**
   * Reads styleable indexes 0 to 5. Any attribute left out keeps the value set in init or the
   * given default.
   */
  private void applyAttrs(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.CircleChart, 0, 0);
    try {
      centerTextColor = typedArray.getColor(0, Color.WHITE);
      bottomAntTopTextColor = typedArray.getColor(1, Color.WHITE);
      emtyProgressColor = typedArray.getInteger(4, Color.BLACK);
      String _centerTypeface = typedArray.getString(2);
      String _btTypeface = typedArray.getString(3);
      // The typeface attributes are asset paths. They are loaded only at runtime; the layout
      // preview keeps the default bold and regular typefaces.
      if (!isInEditMode()) {
        centerTypeface = Typeface.createFromAsset(getResources().getAssets(), _centerTypeface);
        botomAntTopTypeface = Typeface.createFromAsset(getResources().getAssets(), _btTypeface);
      }
      stokeWidth = typedArray.getDimensionPixelSize(5, stokeWidth);
    } finally {
      typedArray.recycle();
    }
  }

  /**
   * Converts dp constants to pixels and creates the paints once, so drawing allocates no paints.
   */
  private void init() {
    margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        MARGIN,
        getResources().getDisplayMetrics());
    stokeWidth = (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            STROKE_WIDTH,
            getResources().getDisplayMetrics());
    centerTypeface = Typeface.DEFAULT_BOLD;
    botomAntTopTypeface = Typeface.DEFAULT;
    textCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textBottomAndTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // width is still 0 here. applyDimens replaces these bounds before each draw.
    progressOval = new RectF(stokeWidth, stokeWidth, width - stokeWidth, width
        - stokeWidth);
    centerTextSize = getResources().getDimensionPixelSize(
        R.dimen.stats_view_text1_size);
    textCenterPaint.setTextSize(centerTextSize);
    bottomAndTopSize = getResources().getDimensionPixelSize(
        R.dimen.stats_view_text2_size);
  }

  /**
   * Runs at the start of every onDraw, so changes to colors, typefaces, stroke width or texts need
   * no other call to apply.
   */
  private void applyDimens() {
    textCenterPaint.setColor(centerTextColor);
    textBottomAndTopPaint.setColor(bottomAntTopTextColor);
    piePaint.setStyle(Paint.Style.STROKE);
    piePaint.setStrokeWidth(stokeWidth);
    piePaint.setAntiAlias(true);
    piePaint.setStrokeCap(Paint.Cap.BUTT);
    // Insets the oval by half the stroke so the stroke stays inside the square. For example, width
    // 200 and stroke 10 give an oval from 5 to 195.
    progressOval.set(stokeWidth / 2f, stokeWidth / 2f, width - stokeWidth / 2f,
        width - stokeWidth / 2f);
    textBottomAndTopPaint.setTypeface(botomAntTopTypeface);
    textBottomAndTopPaint.setTextSize(bottomAndTopSize);
    textBottomAndTopPaint.setTextAlign(Paint.Align.CENTER);
    textCenterPaint.setTypeface(centerTypeface);
    textCenterPaint.setTextAlign(Paint.Align.CENTER);
    Rect fontBounds = new Rect();
    textCenterPaint.getTextBounds(centerText, 0, centerText.length(), fontBounds);
    int centerTextboundsH = fontBounds.height();
    this.centerTextXpos = width / 2f;
    // The baseline sits half the glyph height below the center, which centers the text vertically.
    // For example, height 200 and bounds 40 put the baseline at 120.
    this.centerTextYpos = (getHeight() / 2f) + (centerTextboundsH / 2f);
    textBottomAndTopPaint.getTextBounds(topText, 0, topText.length(), fontBounds);
    this.topTextXpos = width / 2f;
    // The top line's baseline sits one margin above the top of the center text.
    this.topTextYpos = getHeight() / 2f - centerTextboundsH / 2 - margin;
    textBottomAndTopPaint.getTextBounds(bottomText, 0, bottomText.length(), fontBounds);
    this.bottomtextXpos = width / 2f;
    // The bottom line's baseline goes below the center text by its own bounds height plus the
    // margin, so its glyphs clear the center text.
    this.bottomtextYpos = (getHeight() / 2f) + (centerTextboundsH / 2f) + fontBounds.height()
        + margin;
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    width = Math.min(w, h);
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = Math.min(getMeasuredWidth(), getMeasuredHeight());
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    applyDimens();
    // -90 degrees is twelve o'clock; each segment starts where the previous one ended.
    float startAngle = -90;
    float sweepAngleLeft = 360;
    if (progress != null) {
      for (int i = 0; i < progress.length; i++) {
        final float progres = progress[i];
        piePaint.setColor(progressColors[i]);
        final float sweepAngle = progres;
        canvas.drawArc(progressOval, startAngle, sweepAngle, false, piePaint);
        startAngle += sweepAngle;
        // Tracks the uncovered degrees. For example, 25% and 50% give 90 and 180 degrees, which
        // leaves 90 degrees drawn in the empty color starting at 180.
        sweepAngleLeft -= sweepAngle;
      }
    }
    // When the segments cover 360 degrees or more, no empty arc is drawn.
    if (sweepAngleLeft > 0) {
      piePaint.setColor(emtyProgressColor);
      canvas.drawArc(progressOval, startAngle, sweepAngleLeft, false,
          piePaint);
    }
    // The texts are drawn after the arcs, so they paint over the ring where the two overlap.
    canvas.drawText(centerText, centerTextXpos, centerTextYpos, textCenterPaint);
    canvas.drawText(bottomText, bottomtextXpos, bottomtextYpos,
        textBottomAndTopPaint);
    canvas.drawText(topText, topTextXpos, topTextYpos, textBottomAndTopPaint);
  }

  /**
   * Replaces any earlier segments. Each value is clamped to 0 to 100 and multiplied by 3.6 to get
   * degrees, so 50 becomes 180 and 150 becomes 360.
   */
  public void setProgress(float ... progress) {
    int sum = 0;
    this.progress = new float[progress.length];
    for (int j = 0; j < progress.length; j++) {
      float value = progress[j];
      if (value < 0) {
        value = 0;
      }
      if (value > 100) {
        value = 100;
      }
      sum += value;
      this.progress[j] = (float) (value * 3.6);
    }
    if (sum < 0) {
      sum = 0;
    }
  }

  /**
   * Keeps a reference to the caller's array rather than a copy.
   */
  public void setColors(int ... progressColors) {
    this.progressColors = progressColors;
  }

  public int getCenterTextColor() {
    return centerTextColor;
  }

  public void setCenterTextColor(int centerTextColor) {
    this.centerTextColor = centerTextColor;
  }

  public int getBottomAntTopTextColor() {
    return bottomAntTopTextColor;
  }

  public void setBottomAntTopTextColor(int bottomAntTopTextColor) {
    this.bottomAntTopTextColor = bottomAntTopTextColor;
  }

  public int getEmtyProgressColor() {
    return emtyProgressColor;
  }

  public void setEmtyProgressColor(int emtyProgressColor) {
    this.emtyProgressColor = emtyProgressColor;
  }

  public int getStokeWidth() {
    return stokeWidth;
  }

  /**
   * The value is in pixels. It is applied to the paint and the oval bounds on the next draw.
   */
  public void setStokeWidth(int stokeWidth) {
    this.stokeWidth = stokeWidth;
  }

  public Typeface getCenterTypeface() {
    return centerTypeface;
  }

  public void setCenterTypeface(Typeface centerTypeface) {
    this.centerTypeface = centerTypeface;
  }

  public Typeface getBotomAntTopTypeface() {
    return botomAntTopTypeface;
  }

  public void setBotomAntTopTypeface(Typeface botomAntTopTypeface) {
    this.botomAntTopTypeface = botomAntTopTypeface;
  }

  public String getCenterText() {
    return centerText;
  }

  public void setCenterText(String centerText) {
    this.centerText = centerText;
  }

  public String getBottomText() {
    return bottomText;
  }

  public void setBottomText(String bottomText) {
    this.bottomText = bottomText;
  }

  public int getBottomAndTopSize() {
    return bottomAndTopSize;
  }

  public void setBottomAndTopSize(int bottomAndTopSize) {
    this.bottomAndTopSize = bottomAndTopSize;
  }

  public String getTopText() {
    return topText;
  }

  public void setTopText(String topText) {
    this.topText = topText;
  }

  public int getCenterTextSize() {
    return centerTextSize;
  }

  /**
   * Unlike the other setters, this also updates the paint right away.
   */
  public void setCenterTextSize(int centerTextSize) {
    this.centerTextSize = centerTextSize;
    textCenterPaint.setTextSize(centerTextSize);
  }

}
