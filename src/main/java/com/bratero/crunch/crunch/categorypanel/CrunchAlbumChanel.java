/*
 * A chanel that adds streams from a cursor loader on top of its fixed ones. Each row becomes a
 * PhotoSetListFragment stream keyed by the chanel id and the row's path. After each load, loaded
 * streams that are no longer in the cursor are dropped, and the listener is told whenever the set
 * changed.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.bratero.crunch.crunch.listviews.PhotoSetListFragment;
import com.bratero.crunch.crunch.shim.CrunchTabsLoader;

import java.util.Collection;
import java.util.HashSet;

public class CrunchAlbumChanel extends CrunchChanel {

    /**
     * Passed to CrunchTabsLoader on each createLoader call.
     */
    private int mType;

    public int timesNotLoad = 0;

    public CrunchAlbumChanel(Context c, int id, String name,
                             int type,
                             CrunchStream defaultStream, CrunchStream... streams) {
        super(c, id, name, defaultStream, streams);
        mType = type;
    }

    /**{@inheritDoc}*/
    @Override
    public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Once any row adds a new stream, reload stays true for the rest of the loop, since the
        // condition keeps it set.
        boolean reload = false;
        HashSet<String> mustBeHere = new HashSet<String>();
        try {
            if (data != null) {
                while (data.moveToNext()) {
                    // Column 0 is the display name and column 1 the path. For chanel 1 and path
                    // "/a/" the tag is "1//a/".
                    String tag = mId + "/" + data.getString(1);
                    Bundle args = new Bundle();
                    args.putString("basePath", data.getString(1));
                    CrunchStream stream = new CrunchStream(data.getString(0),
                            args,
                            PhotoSetListFragment.class);
                    if (addStream(stream, tag) || reload) {
                        reload = true;
                    } else {
                        reload = false;
                    }
                    mustBeHere.add(tag);
                }
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (data != null) {
                data.close();
            }
        }
        //Now remove all streams which not avaliable
        Collection<String> keySet = new HashSet<String>(mStreams.keySet());
        for (String key : keySet) {
            // A key containing either fixed prefix is never removed here, even if it came from a
            // loaded path.
            if (!key.contains(DEAFULT_PREFIX) && !key.contains(BASIC_PREFIX)) {
                if (!mustBeHere.contains(key)) {
                    mStreams.remove(key);
                    reload = true;
                }
            }
        }
        if (reload) {
            if (mListener != null) {
                mListener.onStreamsChanged();
            }
        }
    }

    @Override
    protected boolean hasLoader() {
        return true;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        return new CrunchTabsLoader(mContext, mType);
    }

}
