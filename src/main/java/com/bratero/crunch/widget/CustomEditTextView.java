/*
 * An EditText that picks its typeface from an integer XML attribute in the CustomTextView
 * styleable and passes it to OpenSans.getInstance(context).getTypeFace. The one-argument
 * constructor has no attributes, so it keeps the default typeface.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bratero.crunch.R;

public class CustomEditTextView extends EditText {

  public CustomEditTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    parseAttributes(context, attrs);
  }

  public CustomEditTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    parseAttributes(context, attrs);
  }

  public CustomEditTextView(Context context) {
    super(context);
  }

  private void parseAttributes(final Context context, final AttributeSet attrs) {
    TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
    // The typeface is skipped in the layout preview. The attribute at index 0 defaults to 0.
    if (!isInEditMode()) {
      int typeface = values.getInt(0, 0);
      setTypeface(OpenSans.getInstance(context).getTypeFace(typeface));
    }
    values.recycle();
  }
}
