package com.bratero.crunch.crunch.shim;

import com.android.gallery3d.data.MediaItem;

import java.util.Collections;
import java.util.List;

/**
 * One load of a {@link MediaItemsLoader}: the items found, in display order.
 */
public class DeliveryResult {

    final List<MediaItem> mItems;
    private final boolean mIsLoaded;

    DeliveryResult(List<MediaItem> items, boolean isLoaded) {
        mItems = Collections.unmodifiableList(items);
        mIsLoaded = isLoaded;
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * Whether the ice records had all been loaded when the items were read. Until then a crunch
     * state may still change; the change reaches the grid through the loader's ice notifier.
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }
}
