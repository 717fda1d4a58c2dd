/*
 * Host contract for the share screen, supplying the media items being shared and flags about them;
 * the pager uses hasVideos and the item count to choose which services to show.
 */
package com.bratero.crunch.crunchshare;

import com.android.gallery3d.data.MediaItem;

import java.util.ArrayList;

public interface MediaItemsSource {
    public ArrayList<MediaItem> getMediaItems();
    public String getSavings();
    public boolean statsMode();
	public boolean hasVideos();
	public boolean hasPhotos();
	public String getMessage();
}
