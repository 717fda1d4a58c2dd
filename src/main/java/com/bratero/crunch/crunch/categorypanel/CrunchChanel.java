/*
 * Holds one chanel's streams in a tag-keyed map, plus an ordered visibility map that sets display
 * order, which streams are shown, and which one is selected. The visibility map is read from a
 * private file at construction and written back by saveToFile, so the user's order survives
 * restarts. Streams are added at runtime by the constructor and by subclasses after loading. Most
 * public methods, loadFromFile and the subclass onLoadFinished are synchronized on the chanel, so
 * loader updates and UI reads do not interleave.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrunchChanel implements StreamPanel {

    /**
     * ChanelManager attaches this only to the selected chanel.
     */
    public static interface ChanelContentListener {

        public void onStreamsChanged();
    }

    /**
     * The default stream is tagged "<id>/basic/" and constructor streams "<id>/default/<n>". Keys
     * containing these prefixes are kept when a loaded list is refreshed.
     */
    protected static final String BASIC_PREFIX = "basic/";
    protected static final String DEAFULT_PREFIX = "default/";

    protected HashMap<String, CrunchStream> mStreams = new HashMap<String, CrunchStream>();

    protected String mSelectedStream = null;
    protected ChanelContentListener mListener;

    protected final int mId;
    protected String mName;

    protected Context mContext;

    /**
     * Maps tag to visible flag, in display order. It may hold tags whose stream is gone, so every
     * loop over it skips tags missing from mStreams.
     */
    protected LinkedHashMap<String, Boolean> mStreamsVisibility;

    private static final String CHANEL = "chanel";

    private CrunchStream mDefaultStream;

    protected Bundle mLoadinArgs;

    public CrunchChanel(Context c, int id, String name,
                        CrunchStream defaultStream,
                        CrunchStream... streams) {
        mContext = c;
        mId = id;
        mName = name;

        // Must run before the streams are added, because addStream reads and fills
        // mStreamsVisibility.
        loadFromFile(mContext);

        mDefaultStream = defaultStream;
        // The default stream gets a tag but is not put into mStreams, so it never appears in the
        // ordered or visible lists.
        if (mDefaultStream != null) {
            mDefaultStream.mTag = mId + "/" + BASIC_PREFIX;
        }

        if (streams != null) {
            int i = 0;
            for (CrunchStream stream : streams) {
                //For case if chanel have some default category
                String key = (mId + "/" + DEAFULT_PREFIX + i++);
                addStream(stream, key);
            }
        }
    }


    protected boolean hasLoader() {
        return false;
    }

    protected Loader<Cursor> createLoader() {
        return null;
    }

    public synchronized boolean haveStreams() {
        return !mStreams.isEmpty();
    }

    public void setListener(ChanelContentListener listener) {
        mListener = listener;
    }

    /**
     * A tag with no saved flag counts as visible.
     */
    public synchronized boolean isStreamVisible(String tag) {
        Boolean isVisible = mStreamsVisibility.get(tag);
        return isVisible == null || isVisible.booleanValue();
    }

    public synchronized boolean isStreamSelected(final String tag) {
        return (mSelectedStream != null && mSelectedStream.equals(tag));
    }

    public synchronized void selectStream(final String tag) {
        if (mStreams.containsKey(tag)) {
            mSelectedStream = tag;
        }
    }

    public synchronized CrunchStream getDefaultStrem() {
        return mDefaultStream;
    }

    /**
     * When nothing valid is selected, picks the first tag in display order that has a stream and
     * is flagged visible. If none qualifies, returns null.
     */
    public synchronized CrunchStream getSelectedStream() {
        if (mSelectedStream == null || mStreams.get(mSelectedStream) == null) {
            for (String key : mStreamsVisibility.keySet()) {
                if (mStreams.containsKey(key) && mStreamsVisibility.get(key)) {
                    mSelectedStream = key;
                    return mStreams.get(mSelectedStream);
                }
            }
        }
        return mStreams.get(mSelectedStream);
    }

    /**
     * True if any ordered tag still has a stream, whatever its visible flag.
     */
    public synchronized boolean haveVisibleStreams() {
        for (String key : mStreamsVisibility.keySet()) {
            if (mStreams.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reorder streams in defined order
     */
    public synchronized void reorder(HashMap<String, Boolean> newVisibilityMap) {
        // Entries of the old map that are missing from the argument are added to it, so the
        // caller's map is changed. The visibility map is then rebuilt in the argument's iteration
        // order, keeping only tags that have a stream. Example with a LinkedHashMap: old {a:true,
        // b:true, c:false} and new {b:false, a:true} give {b:false, a:true, c:false}, and if b was
        // selected, the selection moves to a.
        Set<Map.Entry<String, Boolean>> mapSet = mStreamsVisibility.entrySet();
        for (Map.Entry<String, Boolean> entry : mapSet) {
            if (!newVisibilityMap.containsKey(entry.getKey())) {
                newVisibilityMap.put(entry.getKey(), entry.getValue());
            }
        }
        Set<Map.Entry<String, Boolean>> mapSetNew = newVisibilityMap.entrySet();
        mStreamsVisibility.clear();
        for (Map.Entry<String, Boolean> entry : mapSetNew) {
            if (mStreams.containsKey(entry.getKey())) {
                mStreamsVisibility.put(entry.getKey(), entry.getValue());
            }
        }

        boolean containNew = mStreamsVisibility.containsKey(mSelectedStream);
        boolean isSelectedVisible = containNew && mStreamsVisibility.get(mSelectedStream).booleanValue();

        // If the selected tag is gone or hidden, the first visible tag with a stream takes over.
        // If there is none, the selection is cleared.
        if (!isSelectedVisible) {

            //Selected stream must be visible
            boolean selectedNeedChange = true;
            for (String key : mStreamsVisibility.keySet()) {
                if (mStreams.containsKey(key) && mStreamsVisibility.get(key)) {
                    mSelectedStream = key;
                    selectedNeedChange = false;
                    break;
                }
            }
            if (selectedNeedChange) {
                mSelectedStream = null;
            }
        }
    }

    public synchronized List<CrunchStream> getOrderedStreams() {
        List<CrunchStream> orderedStreams = new ArrayList<CrunchStream>(mStreamsVisibility.size());
        for (String key : mStreamsVisibility.keySet()) {
            CrunchStream stream = mStreams.get(key);
            if (stream != null) {
                orderedStreams.add(stream);
            }
        }
        return orderedStreams;
    }

    /**
     * Same as getOrderedStreams, but hidden tags are left out; display order is kept.
     */
    public synchronized List<CrunchStream> getVisibleStreams() {
        List<CrunchStream> orderedStreams = new ArrayList<CrunchStream>(mStreamsVisibility.size());
        for (String key : mStreamsVisibility.keySet()) {
            CrunchStream stream = mStreams.get(key);
            if (stream != null && isStreamVisible(key)) {
                orderedStreams.add(stream);
            }
        }
        return orderedStreams;
    }

    /**
     * Returns true only for a new key; a duplicate key leaves the existing stream and returns
     * false. A new key keeps any saved flag and otherwise defaults to visible. It becomes the
     * selection if nothing is selected and it is visible. The shown callers are the constructor
     * and the synchronized onLoadFinished.
     */
    protected boolean addStream(CrunchStream stream, String key) {
        if (!mStreams.containsKey(key)) {
            mStreams.put(key, stream);

            stream.mTag = key;

            if (!mStreamsVisibility.containsKey(key)) {
                mStreamsVisibility.put(key, true);
            }
            if (mSelectedStream == null && mStreamsVisibility.get(key)) {
                mSelectedStream = key;
            }
            return true;
        }
        return false;
    }

    protected synchronized void loadFromFile(Context c) {
        mStreamsVisibility = deserializeCategory(c, CHANEL + mId);
        if (mStreamsVisibility == null) {
            mStreamsVisibility = new LinkedHashMap<>();
        }
    }


    public synchronized void saveToFile(Context c) {
        serializeCategory(c, CHANEL + mId, mStreamsVisibility);
    }

    private static void serializeCategory(Context c, String name, LinkedHashMap<String, Boolean> data) {
        // Each chanel has its own file, e.g. "chanel3" for the stats chanel, in the private
        // directory that getDir gives for DATA_FOLDER_NAME.
        File file = new File(c.getDir(ChanelConfigurator.DATA_FOLDER_NAME, Context.MODE_PRIVATE), name);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                // Java serialization keeps the LinkedHashMap order, which is how the display order
                // persists.
                out.writeObject(data);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Write failures are only printed, and callers get no signal.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Boolean> deserializeCategory(Context c, String name) {
        // Stays null when the file is missing or unreadable, and loadFromFile then starts with an
        // empty map.
        LinkedHashMap<String, Boolean> data = null;
        File file = new File(c.getDir(ChanelConfigurator.DATA_FOLDER_NAME, Context.MODE_PRIVATE), name);
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                data = (LinkedHashMap<String, Boolean>) in.readObject();
                in.close();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        //Nothing
    }

    /**
     * Plain chanels ignore loader results; CrunchAlbumChanel overrides this.
     */
    public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
