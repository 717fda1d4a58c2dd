/*
 * Builds a list adapter of share targets for plain-text sends. Builder.generateShareItems queries
 * the package manager for activities that accept ACTION_SEND with "text/plain" and filters them by
 * package-name substrings. It places "pre" custom items before the kept activities and surviving
 * "post" custom items after them. The adapter keeps its own copy of that list. getView draws
 * custom items from a drawable resource and a name, and resolved activities from their loaded icon
 * and label. Configure the Builder fully before build(), because the list is computed once at that
 * point.
 */
package com.bratero.crunch.crunchshare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratero.crunch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ActivityAdapter extends BaseAdapter {

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final LayoutInflater mLayoutInflater;
    private final List<ShareItem> mShareItems;

    /**
     * Private, so only Builder creates adapters. The list is copied, so later changes to the
     * caller's list do not reach the adapter.
     */
    private ActivityAdapter(Context context, List<ShareItem> shareItems) {
        mShareItems = new ArrayList<ShareItem>(shareItems);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return mShareItems.size();
    }

    @Override
    public ShareItem getItem(int position) {
        return mShareItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one. Inflating with attachToRoot false
        // applies the parent's layout params but leaves attaching to the list.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.share_app_list_item, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
        TextView textview = (TextView) convertView.findViewById(R.id.txt);

        ShareItem item = getItem(position);
        if (item instanceof CustomShareItem) {
            CustomShareItem customShareItem = ((CustomShareItem) item);
            imageView.setImageResource(customShareItem.imgIcon);
            textview.setText(customShareItem.name);
        } else {
            DefaultShareItem defaultShareItem = ((DefaultShareItem) item);
            imageView.setImageDrawable(defaultShareItem.resolveInfo.loadIcon(mPackageManager));
            textview.setText(defaultShareItem.resolveInfo.loadLabel(mPackageManager));
        }

        return convertView;
    }

    /**
     * Marker base type with no members; getView dispatches on the concrete subclass.
     */
    static class ShareItem {
    }

    static class CustomShareItem extends ShareItem {
        int imgIcon;
        CharSequence name;

        public CustomShareItem(int imgIcon, CharSequence name) {
            this.imgIcon = imgIcon;
            this.name = name;
        }
    }

    static class DefaultShareItem extends ShareItem {
        ResolveInfo resolveInfo;

        public DefaultShareItem(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
        }
    }

    public static class Builder {

        private final Context mContext;
        /**
         * Filtering is on by default. With it on and an empty whitelist, no resolved activity is
         * kept.
         */
        private boolean mUseWhiteList = true;
        private final List<String> mWhiteList = new ArrayList<String>();
        /**
         * Keys are package-name substrings. A "pre" key hides any matching activity and its item
         * is listed first. A "post" item is appended only if no kept activity matches its key.
         */
        private final HashMap<String, CustomShareItem> mPreCustomItems = new HashMap<String, ActivityAdapter.CustomShareItem>();
        private final HashMap<String, CustomShareItem> mPostCustomItems = new HashMap<String, ActivityAdapter.CustomShareItem>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addToWhiteList(String... filter) {
            mWhiteList.addAll(Arrays.asList(filter));
            return this;
        }

        public Builder useWhiteList(boolean useWhiteList) {
            mUseWhiteList = useWhiteList;
            return this;
        }

        public Builder addPreCustomShareItem(String filter, CustomShareItem item) {
            mPreCustomItems.put(filter, item);
            return this;
        }

        public Builder addPostShareItem(String filter, CustomShareItem item) {
            mPostCustomItems.put(filter, item);
            return this;
        }

        public ActivityAdapter build() {
            return new ActivityAdapter(mContext, generateShareItems());
        }

        private List<ShareItem> generateShareItems() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(
                    shareIntent, 0);

            // Pre items lead the list in HashMap iteration order, which need not be insertion
            // order.
            List<ShareItem> items = new ArrayList<ShareItem>(mPreCustomItems.values());

            for (int i = 0; i < resInfo.size(); i++) {
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                if (!TextUtils.isEmpty(packageName)) {

                    // Both key lists are rebuilt for every activity, so post keys removed in
                    // earlier iterations no longer match.
                    List<String> customShareItems = new ArrayList<String>(mPreCustomItems.keySet());
                    List<String> cutomIfNotExistItems = new ArrayList<String>(
                            mPostCustomItems.keySet());
                    // Keeps an activity only if no pre key occurs in its package name and, when
                    // the whitelist is on, some whitelist entry does. Example: whitelist "mail"
                    // keeps "com.example.mail" because that entry is a substring of it.
                    if (!contains(customShareItems, packageName)
                            && (!mUseWhiteList || contains(mWhiteList, packageName))) {
                        ShareItem item = new ActivityAdapter.DefaultShareItem(ri);
                        items.add(item);

                        // Drops the post item whose key matches a kept activity. The Builder's own
                        // map is changed, so a later build() call also lacks that item.
                        String removeForCutomIfNotExists = find(cutomIfNotExistItems, packageName);
                        if (removeForCutomIfNotExists != null) {
                            mPostCustomItems.remove(removeForCutomIfNotExists);
                        }
                    }
                }
            }

            items.addAll(mPostCustomItems.values());

            return items;
        }

        private static boolean contains(List<String> list, String item) {
            return find(list, item) != null;
        }

        /**
         * Returns the first list entry that occurs anywhere inside item, or null. Matching is by
         * substring, not equality.
         */
        private static String find(List<String> list, String item) {
            String candidate = null;
            for (String packName : list) {
                if (item.contains(packName)) {
                    candidate = packName;
                    break;
                }
            }
            return candidate;
        }
    }
}
