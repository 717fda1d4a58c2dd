/*
 * A ListView that adds only the three standard constructors, so it behaves as a plain ListView.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ShrinkListView extends ListView {
    public ShrinkListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShrinkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShrinkListView(Context context) {
        super(context);
    }

}
