/*
 * Loads the four Open Sans weights from the app's font assets and applies them to buttons and text
 * views. A single shared instance keeps the context of its first caller. Each getTypeFace call
 * builds a new Typeface from the asset file.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class OpenSans {
    public static final int OPEN_SANS_REGULAR = 0;
    public static final int OPEN_SANS_LIGHT = 1;
    public static final int OPEN_SANS_BOLD = 2;
    public static final int OPEN_SANS_SEMIBOLD = 3;

    private static OpenSans instance;
    private Context        context;

    public OpenSans(Context context) {
        this.context = context;
    }

    /**
     * The lock makes concurrent first calls create only one instance; later calls get that
     * instance whatever context they pass.
     */
    public static OpenSans getInstance(Context context) {
        synchronized (OpenSans.class) {
            if (instance == null) {
                instance = new OpenSans(context);
            }

            return instance;
        }
    }

    /**
     * An id outside the four constants matches no case and returns null.
     */
    public Typeface getTypeFace(int typeface) {
        Typeface res = null;

        switch (typeface) {
            case OPEN_SANS_REGULAR:
                res = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/OpenSans-Regular.ttf");
                break;
            case OPEN_SANS_LIGHT:
                res = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/OpenSans-Light.ttf");
                break;
            case OPEN_SANS_BOLD:
                res = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/OpenSans-Bold.ttf");
                break;
            case OPEN_SANS_SEMIBOLD:
                res = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/OpenSans-Semibold.ttf");
                break;
        }

        return res;
    }

    public static void setTypeFace(Context context, Button view, int typeface) {
        view.setTypeface(OpenSans.getInstance(context).getTypeFace(typeface));
    }

    public static void setTypeFace(Context context, TextView view, int typeface) {
        view.setTypeface(OpenSans.getInstance(context).getTypeFace(typeface));
    }
}
