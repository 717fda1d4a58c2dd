/*
 * Row shown for a data item: image URI, main and secondary text and an id are fixed at
 * construction, while the checked flag is mutable so selection strategies can toggle it in place.
 * The four-argument constructor starts the row unchecked.
 */
package com.bratero.crunch.crunchuploadclients;

public class UIListItem implements UIBasicListItem {
    private final String mImageUri;
    private final String mItemText;
    private final String mSecondaryText;
    private final long mId;

    /**
     * Only mutable field; strategies set it when the selection changes.
     */
    private boolean mIsChacked;

    public UIListItem(String imageUri, String itemText, String secondaryText, long id, boolean isChecked) {
        mImageUri = imageUri;
        mItemText = itemText;
        mSecondaryText = secondaryText;
        mIsChacked = isChecked;
        mId = id;
    }

    public UIListItem(String imageUri, String itemText, String secondaryText, long id) {
        this(imageUri, itemText, secondaryText, id, false);
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getItemText() {
        return mItemText;
    }

    public String getSecondaryText() {
        return mSecondaryText;
    }

    public boolean isIsChacked() {
        return mIsChacked;
    }

    public void setIsChacked(boolean val) {
        mIsChacked = val;
    }

    @Override
    public long getId() {
        return mId;
    }
}
