package com.bratero.crunch.crunch.shim;

import android.graphics.drawable.Drawable;

import com.android.gallery3d.data.MediaItem;

/**
 * What the media grid adapter asks of its items provider: the item at an index and the drawable
 * that shows it.
 */
public interface LoaderCompatShim {

    /**
     * The drawable for the item at index. Returns current itself when it already shows that item,
     * so the caller can skip setting it again.
     */
    Drawable drawableForItem(int index, Drawable current);

    /**
     * The item at index, or null when there is none.
     */
    MediaItem mediaItemFromIdex(int index);
}
