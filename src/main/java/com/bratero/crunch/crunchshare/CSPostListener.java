/*
 * Callback that the share fragments' host implements to receive a post's data bundle together with
 * the service it is meant for.
 */
package com.bratero.crunch.crunchshare;

import android.os.Bundle;

import com.bratero.crunch.crunchuploadclients.ShareClientManager;

public interface CSPostListener {
    public void onPost(Bundle data, ShareClientManager.ShareService shareServiceType);
}
