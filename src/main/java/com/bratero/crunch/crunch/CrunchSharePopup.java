/*
 * Shows a dropdown list of share targets under an anchor view and sends the share where the user
 * picks. The adapter reads its count and entries straight from the chooser model, so
 * setActivityChooserModel must be called before showPopup. The dismiss listener is read only when
 * the popup is built, while the selection listener and custom callbacks are read at pick time. On
 * a pick, onTargetChosen takes the package and the intent from the model, closes the popup and
 * notifies the selection listener. It then lets a per-package custom callback take over the
 * launch, or falls back to startActivity.
 */
package com.bratero.crunch.crunch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchshare.CSActivity;
import com.bratero.crunch.iceshare.ActivityChooserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A popup under a view listing the share targets of an {@link ActivityChooserModel}. Picking one
 * tells the {@link OnActivitySelectedListener}, records the choice in the model and starts the
 * target, unless a custom callback registered for the target's package starts something else.
 */
public class CrunchSharePopup {

    /**
     * Called with the picked target's package after the popup is dismissed and before anything is
     * started.
     */
    public interface OnActivitySelectedListener {
        void onActivitySelected(String applicationPackageName);
    }

    /**
     * Starts the share in place of the chosen target; returns false to let the target start.
     */
    public interface CustomActivityListener {
        boolean onStartActivity(Intent intent);
    }

    /**
     * Shares to Facebook through the app's own share screen instead of the Facebook app.
     */
    public static class CusomFacebookActivityListener implements CustomActivityListener {
        private final Activity mActivity;
        private final List<Uri> mUris;

        /**
         * The uri list is kept as given; its size when the share happens decides between a single
         * and a multiple send.
         */
        public CusomFacebookActivityListener(Activity activity, List<Uri> uris) {
            mActivity = activity;
            mUris = uris;
        }

        @Override
        public boolean onStartActivity(Intent intent) {
            Intent share = new Intent(mActivity, CSActivity.class);
            // Exactly one uri goes as a single EXTRA_STREAM with ACTION_SEND; any other count,
            // zero included, goes as a list with ACTION_SEND_MULTIPLE.
            if (mUris.size() == 1) {
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, mUris.get(0));
            } else {
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(mUris));
            }
            // The MIME type is taken from the chooser's intent, so the share screen gets the type
            // the chosen target would have received.
            share.setType(intent.getType());
            mActivity.startActivity(share);
            // Returning true keeps onTargetChosen from also starting the chosen target's own
            // intent.
            return true;
        }
    }

    private final Context mContext;
    private final View mAnchor;
    /**
     * Keyed by package name; registering the same package twice keeps only the last callback.
     */
    private final HashMap<String, CustomActivityListener> mCustomCallbacks = new HashMap<String, CustomActivityListener>();
    private ActivityChooserModel mModel;
    private OnActivitySelectedListener mListener;
    private PopupWindow.OnDismissListener mOnDismissListener;
    private PopupWindow mPopup;

    public CrunchSharePopup(Context context, View anchor) {
        mContext = context;
        mAnchor = anchor;
    }

    public void setAcitvitySelectedListener(OnActivitySelectedListener listener) {
        mListener = listener;
    }

    public void setCustomCallback(String packageName, CustomActivityListener listener) {
        mCustomCallbacks.put(packageName, listener);
    }

    public void setActivityChooserModel(ActivityChooserModel model) {
        mModel = model;
    }

    public void setOnDissmissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Each call inflates a fresh view and PopupWindow and replaces mPopup, so isShowingPopup and
     * dismissPopup act on the latest popup only.
     */
    public void showPopup() {
        View content = LayoutInflater.from(mContext).inflate(R.layout.crunch_share_popup, null);
        ListView list = (ListView) content.findViewById(R.id.crunch_share_list);
        list.setEmptyView(content.findViewById(R.id.crunch_share_empty));
        list.setAdapter(new TargetsAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTargetChosen(position);
            }
        });

        // The width comes from a dimension and the height wraps the list; the focusable flag lets
        // the list take touch and key events.
        mPopup = new PopupWindow(content,
                mContext.getResources().getDimensionPixelSize(R.dimen.crunch_share_popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside or back dismiss the popup.
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopup.setOutsideTouchable(true);
        mPopup.setOnDismissListener(mOnDismissListener);
        mPopup.showAsDropDown(mAnchor);
    }

    public boolean isShowingPopup() {
        // False before the first showPopup, while mPopup is still null.
        return mPopup != null && mPopup.isShowing();
    }

    public void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * The list position serves as the model index, which holds because the adapter maps each
     * position straight to getActivity.
     */
    private void onTargetChosen(int position) {
        // The package is read first, from the same position that chooseActivity is asked for
        // below.
        String packageName = mModel.getActivity(position).activityInfo.packageName;
        Intent intent = mModel.chooseActivity(position);
        dismissPopup();
        if (mListener != null) {
            mListener.onActivitySelected(packageName);
        }
        // With no callback for the package, or a callback that returns false, the chosen intent is
        // started as usual.
        CustomActivityListener custom = mCustomCallbacks.get(packageName);
        if (custom == null || !custom.onStartActivity(intent)) {
            mContext.startActivity(intent);
        }
    }

    private class TargetsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mModel.getActivityCount();
        }

        @Override
        public ResolveInfo getItem(int position) {
            return mModel.getActivity(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions; no stable ids are offered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the icon and label are set again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.activity_chooser_view_list_item, parent, false);
            }
            PackageManager pm = mContext.getPackageManager();
            ResolveInfo info = getItem(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) convertView.findViewById(R.id.title)).setText(info.loadLabel(pm));
            return convertView;
        }
    }
}
