/*
 * Builds the details screen of one media item. onCreateView parses the path string from the
 * fragment arguments with Path.fromString, asks DataManager for the item, then walks the item's
 * details and inflates one label/value row into the list for each detail that has both an entry in
 * LABELS and a non-null value. Adding a detail to the screen therefore means adding a LABELS entry
 * with its string resource. Sizes are shown as byte counts and every other value through
 * String.valueOf.
 */
package com.bratero.crunch.app;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gallery3d.data.DataManager;
import com.android.gallery3d.data.MediaDetails;
import com.android.gallery3d.data.MediaObject;
import com.android.gallery3d.data.Path;
import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.stats.StatsUtils;

import java.util.Map;

/**
 * The details of one item (argument "pathSaveBundle", its Path as a string): a row per detail the
 * item gives, with the label of its key. Back closes it.
 */
public class CrunchPhotoDetailsFragment extends Fragment {

    private static final Logger logger = Logger.getLogger(CrunchPhotoDetailsFragment.class);

    public static final String KEY_PATH = "pathSaveBundle";

    /**
     * Maps MediaDetails keys to string resource ids. SparseIntArray.get returns 0 for a key it
     * does not hold, and onCreateView takes that 0 as "don't show this detail".
     */
    private static final SparseIntArray LABELS = new SparseIntArray();

    static {
        LABELS.put(MediaDetails.INDEX_TITLE, R.string.crunch_details_title);
        LABELS.put(MediaDetails.INDEX_PATH, R.string.crunch_details_path);
        LABELS.put(MediaDetails.INDEX_DATETIME, R.string.crunch_details_date);
        LABELS.put(MediaDetails.INDEX_LOCATION, R.string.crunch_details_location);
        LABELS.put(MediaDetails.INDEX_WIDTH, R.string.crunch_details_width);
        LABELS.put(MediaDetails.INDEX_HEIGHT, R.string.crunch_details_height);
        LABELS.put(MediaDetails.INDEX_ORIENTATION, R.string.crunch_details_orientation);
        LABELS.put(MediaDetails.INDEX_DURATION, R.string.crunch_details_duration);
        LABELS.put(MediaDetails.INDEX_MIMETYPE, R.string.crunch_details_mimetype);
        LABELS.put(MediaDetails.INDEX_SIZE, R.string.crunch_details_size);
        LABELS.put(MediaDetails.INDEX_LAST_VIEWED, R.string.crunch_details_last_viewed);
        LABELS.put(MediaDetails.INDEX_SHARES, R.string.crunch_details_shares);
        LABELS.put(MediaDetails.INDEX_MAKE, R.string.crunch_details_make);
        LABELS.put(MediaDetails.INDEX_MODEL, R.string.crunch_details_model);
        LABELS.put(MediaDetails.INDEX_FLASH, R.string.crunch_details_flash);
        LABELS.put(MediaDetails.INDEX_FOCAL_LENGTH, R.string.crunch_details_focal_length);
        LABELS.put(MediaDetails.INDEX_WHITE_BALANCE, R.string.crunch_details_white_balance);
        LABELS.put(MediaDetails.INDEX_APERTURE, R.string.crunch_details_aperture);
        LABELS.put(MediaDetails.INDEX_EXPOSURE_TIME, R.string.crunch_details_exposure_time);
        LABELS.put(MediaDetails.INDEX_ISO, R.string.crunch_details_iso);
        LABELS.put(MediaDetails.INDEX_CLOUD_SERVICE, R.string.crunch_details_cloud_service);
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment after a state
     * restore; the item is passed through the arguments, which survive that.
     */
    public CrunchPhotoDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crunch_photo_details, container, false);
        LinearLayout list = (LinearLayout) root.findViewById(R.id.crunch_details_list);

        // The fragment must be created with arguments holding KEY_PATH. For example,
        // "/local/image/item/12" parses to the segments local, image, item and 12.
        Path path = Path.fromString(getArguments().getString(KEY_PATH));
        MediaObject item = DataManager.from(getActivity()).getMediaObject(path);
        // Only the missing-item view is shown in this case, and the list stays empty.
        if (item == null) {
            logger.warn("no item for " + path);
            root.findViewById(R.id.crunch_details_missing).setVisibility(View.VISIBLE);
            return root;
        }
        for (Map.Entry<Integer, Object> detail : item.getDetails()) {
            // A key with no label gives 0, so a detail the screen has no string for is dropped
            // silently.
            int label = LABELS.get(detail.getKey());
            if (label == 0 || detail.getValue() == null) {
                continue;
            }
            // The list is passed so the row gets its layout parameters, but it is not attached
            // here; addView below does that.
            View row = inflater.inflate(R.layout.crunch_photo_details_item, list, false);
            ((TextView) row.findViewById(R.id.crunch_details_label)).setText(label);
            ((TextView) row.findViewById(R.id.crunch_details_value)).setText(format(detail.getKey(), detail.getValue()));
            list.addView(row);
        }
        return root;
    }

    /**
     * Only INDEX_SIZE with a numeric value is turned into a byte count; a size held in any other
     * type falls through to String.valueOf like the rest.
     */
    private static String format(int key, Object value) {
        if (key == MediaDetails.INDEX_SIZE && value instanceof Number) {
            return StatsUtils.humanReadableByteCount(((Number) value).longValue());
        }
        return String.valueOf(value);
    }
}
