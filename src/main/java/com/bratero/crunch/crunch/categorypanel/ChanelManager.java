/*
 * Keeps the process-wide set of chanels keyed by id, tracks which one is selected, and routes
 * loader callbacks to the chanel whose id equals the loader id. The first call to from() builds
 * the chanels through ChanelConfigurator. Later calls return the same instance and ignore their
 * Context. The content listener is attached only to the selected chanel, so switching chanels
 * moves it from the old one to the new one.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import java.util.LinkedHashMap;

/**
 *  Class must work as singletone.
 */
public class ChanelManager implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface FragmentIDs {
        public static final int PHOTOS = 1;
        public static final int VIDEOS = 2;
        public static final int STATS = 3;
        public static final int SETINGS = 4;
        public static final int GALLERY = 5;
    }

    private static ChanelManager mManager;

    /**
     * Starts on the photos chanel. setSelectedChanel only accepts ids that setupDefaultChanels
     * registered.
     */
    private int mSelectedChanel = FragmentIDs.PHOTOS;

    private LinkedHashMap<Integer, CrunchChanel> mChanels = new LinkedHashMap<>();

    public CrunchChanel.ChanelContentListener mListener;

    private ChanelManager(Context c) {
        setupDefaultChanels(c);
    }

    public static ChanelManager from(Context c) {
        if (mManager != null) {
            return mManager;
        } else {
            mManager = new ChanelManager(c);
            return mManager;
        }
    }

    /**
     * The id serves as both map key and loader id. It must be registered, because the chanel is
     * read without a null check. Chanels without a loader start nothing.
     */
    public void initLoader(LoaderManager l, int cahnelId) {
        CrunchChanel chanel = mChanels.get(cahnelId);
        if (chanel.hasLoader()) {
            l.initLoader(cahnelId, null, this);
        }
    }

    /**
     * Returns false when the id is already selected or unknown, and the listener is left where it
     * is.
     */
    public boolean setSelectedChanel(int cahnelId) {
        if (mSelectedChanel != cahnelId && mChanels.containsKey(cahnelId)) {

            CrunchChanel chanel = getSelectedChanel();
            if (chanel != null) {
                chanel.setListener(null);
            }
            mSelectedChanel = cahnelId;
            chanel = getSelectedChanel();
            if (chanel != null) {
                chanel.setListener(mListener);
            }
            return true;
        } else {
            return false;
        }
    }

    public void setListener(CrunchChanel.ChanelContentListener listener) {
        mListener = listener;
        CrunchChanel chanel = getSelectedChanel();
        if (chanel != null) {
            chanel.setListener(mListener);
        }
    }

    public CrunchChanel getSelectedChanel() {
        return mChanels.get(mSelectedChanel);
    }

    public CrunchChanel getChanel(int idx) {
        return mChanels.get(idx);
    }

    public boolean isSelected(int cahnelId) {
        return (mSelectedChanel == cahnelId);
    }


    /**
     * Only STATS, VIDEOS and PHOTOS get chanels. The other FragmentIDs have no entry, so getChanel
     * returns null for them.
     */
    private void setupDefaultChanels(Context c) {
        mChanels.put(FragmentIDs.STATS, ChanelConfigurator.stats(c, FragmentIDs.STATS));
        mChanels.put(FragmentIDs.VIDEOS, ChanelConfigurator.video(c, FragmentIDs.VIDEOS));
        mChanels.put(FragmentIDs.PHOTOS, ChanelConfigurator.photo(c, FragmentIDs.PHOTOS));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mChanels.get(id).createLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        mChanels.get(id).onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
