/*
 * Keeps, per private history file, the activities that handle an intent, ordered by how often each
 * was chosen. get hands out one shared model per file name, and its constructor loads the stored
 * choices. setIntent queries the package manager and sorts; chooseActivity appends the choice,
 * trims the history, rewrites the file and sorts again. The history list is the state shared by
 * the sort and the file code, and setIntent must come before chooseActivity, which copies the
 * stored intent.
 */
package com.bratero.crunch.iceshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Xml;

import com.bratero.crunch.crashlitics.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The activities that can handle an intent, most often chosen first. The choices are kept in a
 * private history file, so the order lasts across starts. There is one model per history file.
 */
public class ActivityChooserModel {

    private static final Logger logger = Logger.getLogger(ActivityChooserModel.class);

    /** Only the latest choices count. */
    private static final int MAX_HISTORY_SIZE = 50;

    private static final String TAG_RECORDS = "historical-records";
    private static final String TAG_RECORD = "historical-record";
    private static final String ATTR_ACTIVITY = "activity";

    /**
     * Keyed by history file name and guarded by its own lock; models are never removed, so each
     * file's model stays for the life of the process.
     */
    private static final Map<String, ActivityChooserModel> sModels = new HashMap<String, ActivityChooserModel>();

    private final Context mContext;
    private final String mHistoryFileName;
    /** Flattened component names of the choices, oldest first. */
    private final ArrayList<String> mHistory = new ArrayList<String>();
    private final ArrayList<ResolveInfo> mActivities = new ArrayList<ResolveInfo>();
    private Intent mIntent;

    private ActivityChooserModel(Context context, String historyFileName) {
        // The application context is kept rather than the caller's, since the model lives on in
        // the static map after any one activity.
        mContext = context.getApplicationContext();
        mHistoryFileName = historyFileName;
        readHistory();
    }

    /**
     * The model that keeps its history in the given private file.
     */
    public static ActivityChooserModel get(Context context, String historyFileName) {
        // The constructor runs under this lock, so the first caller for a file waits for its
        // history to be read, and any later caller gets the same instance.
        synchronized (sModels) {
            ActivityChooserModel model = sModels.get(historyFileName);
            if (model == null) {
                model = new ActivityChooserModel(context, historyFileName);
                sModels.put(historyFileName, model);
            }
            return model;
        }
    }

    /**
     * Sets the intent to choose an activity for, and lists the activities that handle it.
     */
    public synchronized void setIntent(Intent intent) {
        mIntent = intent;
        // The list is replaced, not merged, so activities found for an earlier intent do not
        // linger.
        mActivities.clear();
        mActivities.addAll(mContext.getPackageManager().queryIntentActivities(intent, 0));
        sortActivities();
    }

    public synchronized int getActivityCount() {
        return mActivities.size();
    }

    public synchronized ResolveInfo getActivity(int index) {
        return mActivities.get(index);
    }

    /**
     * Records the choice of the activity at index and returns the intent that starts it.
     */
    public synchronized Intent chooseActivity(int index) {
        ResolveInfo info = mActivities.get(index);
        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        // A copy of the stored intent, so setting the component leaves mIntent unchanged for the
        // next choice.
        Intent choice = new Intent(mIntent);
        choice.setComponent(component);

        mHistory.add(component.flattenToString());
        // Trims from the front, the oldest end: with 50 stored, the 51st choice drops the first
        // one recorded.
        while (mHistory.size() > MAX_HISTORY_SIZE) {
            mHistory.remove(0);
        }
        writeHistory();
        // The sort after each choice may move the chosen activity, so indexes read before this
        // call can point to another activity afterwards.
        sortActivities();
        return choice;
    }

    /**
     * Most chosen first; activities chosen equally often keep the package manager's order.
     */
    private void sortActivities() {
        final HashMap<String, Integer> counts = new HashMap<String, Integer>();
        for (String activity : mHistory) {
            Integer count = counts.get(activity);
            counts.put(activity, count == null ? 1 : count + 1);
        }
        Collections.sort(mActivities, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                // Sorts by descending count, and counts are at most 50, so the subtraction cannot
                // overflow. Example: history A, B, A gives A 2, B 1 and an unchosen C 0, so the
                // order is A, B, C.
                return count(b) - count(a);
            }

            private int count(ResolveInfo info) {
                // Keyed the same way as chooseActivity records, so a history entry matches only
                // the same package and class.
                Integer count = counts.get(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name).flattenToString());
                return count == null ? 0 : count;
            }
        });
    }

    private void readHistory() {
        FileInputStream in;
        try {
            in = mContext.openFileInput(mHistoryFileName);
        } catch (FileNotFoundException e) {
            // A missing file leaves the history empty, and every activity then sorts with count 0.
            return; // nothing chosen yet
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only record elements with an activity attribute count; the root tag and anything
                // else are skipped.
                if (type == XmlPullParser.START_TAG && TAG_RECORD.equals(parser.getName())) {
                    String activity = parser.getAttributeValue(null, ATTR_ACTIVITY);
                    if (activity != null) {
                        mHistory.add(activity);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            logger.warn("cannot read share history " + mHistoryFileName + ": " + e);
            // A file that fails to parse is dropped whole, including records read before the
            // error, rather than kept in part.
            mHistory.clear();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void writeHistory() {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's content, so each write stores the full current
            // list, oldest first, the order readHistory restores.
            out = mContext.openFileOutput(mHistoryFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_RECORDS);
            for (int i = 0; i < mHistory.size(); i++) {
                serializer.startTag(null, TAG_RECORD);
                serializer.attribute(null, ATTR_ACTIVITY, mHistory.get(i));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            logger.warn("cannot write share history " + mHistoryFileName + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
