/*
 * Shows a dialog for sharing the app itself. ActivityAdapter builds the list from installed send
 * targets filtered by a white list, plus custom entries for the store invite, the Facebook app
 * invite and a Twitter web intent. A tap on a plain target sends a text/plain ACTION_SEND straight
 * to that activity, and a tap on a custom entry dispatches on its ShareType. Either way the dialog
 * is dismissed after the tap. For the store entry the host must also implement ActivityInterface.
 */
package com.bratero.crunch.crunchshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.bratero.crunch.R;
import com.bratero.crunch.widget.CrunchDialogBuilder;

public class ShareTheAppDialogHelper {

    /**
     * Entries handed to the adapter's white list; the Facebook filter is added at run time when
     * the invite dialog can't be shown.
     */
    private static final String[] WHITE_LIST = {"twitter", "mms", "android.gm", "whatsapp", "viber", "com.google.android.apps.plus"};

    private static String FACEBOOK_NAME = "Facebook";
    private static String TWITTER_NAME = "Twitter";
    private static String GOOGLE_PLAY_NAME = "Google Play";

    private enum ShareType {
        PLAY(R.drawable.play_invites, "play", GOOGLE_PLAY_NAME),
        FACEBOOK(R.drawable.fb_logo, "facebook", FACEBOOK_NAME),
        TWITTER(R.drawable.twitter_logo, "twitter", TWITTER_NAME);

        final int resId;
        final String name;
        final String filter;

        /**
         * The parameters come as prefix then name; the prefix is stored as the filter key the
         * adapter builder receives.
         */
        ShareType(int resId, String prefix, String name) {
            this.resId = resId;
            this.name = name;
            this.filter = prefix;
        }
    }


    public static void showAppShareDialog(final Activity activityContext) {
        CrunchDialogBuilder dialogBuilder = new CrunchDialogBuilder(activityContext);

        dialogBuilder.setTitle(activityContext.getString(R.string.share_app_dialog_text));

        LayoutInflater factory = LayoutInflater.from(activityContext);
        final View content = factory.inflate(R.layout.share_app_dialog,
                dialogBuilder.getCustomViewParrent(), false);
        final String textToShare = activityContext.getString(R.string.share_app_short);

        final ListView lv = (ListView) content.findViewById(R.id.list);
        final ActivityAdapter.Builder adapterBuilder = new ActivityAdapter.Builder(activityContext)
                .useWhiteList(true)
                .addToWhiteList(WHITE_LIST)
                .addPostShareItem(ShareType.TWITTER.filter, new MyCustomShareItem(ShareType.TWITTER));

        // The store invite is always added as a custom entry, whatever the platform state.
        adapterBuilder.addPreCustomShareItem(ShareType.PLAY.filter, new MyCustomShareItem(ShareType.PLAY));
        // When the invite dialog can show, Facebook gets a custom entry; otherwise its filter
        // joins the white list, so an installed Facebook send target can appear as a plain entry
        // instead.
        if (AppInviteDialog.canShow()) {
            adapterBuilder.addPreCustomShareItem(ShareType.FACEBOOK.filter, new MyCustomShareItem(ShareType.FACEBOOK));
        } else {
            adapterBuilder.addToWhiteList(ShareType.FACEBOOK.filter);
        }

        lv.setAdapter(adapterBuilder
                .build());
        dialogBuilder.setCustomView(content);
        // The listener is set after show, and the shown dialog is captured so that each tap can
        // dismiss it.
        final AlertDialog dialog = dialogBuilder.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final ActivityAdapter.ShareItem item = (ActivityAdapter.ShareItem) parent.getAdapter().getItem(position);
                if (item instanceof ActivityAdapter.DefaultShareItem) {
                    ActivityAdapter.DefaultShareItem defaultShareItem = (ActivityAdapter.DefaultShareItem) item;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Crunch rocks!");
                    // The intent targets the exact activity behind the tapped row, so no system
                    // chooser appears.
                    ComponentName chosenName = new ComponentName(defaultShareItem.resolveInfo.activityInfo.packageName, defaultShareItem.resolveInfo.activityInfo.name);
                    intent.setComponent(chosenName);
                    activityContext.startActivity(intent);
                } else if (item instanceof MyCustomShareItem) {
                    switch (((MyCustomShareItem) item).type) {
                        case TWITTER:
                            shareAppViaTwitter(textToShare, activityContext);
                            break;
                        case FACEBOOK:
                            shareAppViaFacebook(activityContext);
                            break;
                        case PLAY:
                            // The cast throws ClassCastException if the host activity does not
                            // implement ActivityInterface.
                            shareAppViaPlay((ActivityInterface) activityContext);
                            break;
                    }
                }
                dialog.dismiss();
            }
        });
    }

    public interface ActivityInterface {
        void startShareActivity();

    }

    private static void shareAppViaPlay(ActivityInterface activityContext) {
        activityContext.startShareActivity();

    }

    private static void shareAppViaTwitter(String shareText, Activity activityContext) {
        // Opens the tweet composer web intent with ACTION_VIEW, with the share text placed in the
        // text parameter.
        String tweetUrl = "https://twitter.com/intent/tweet?text=" + shareText;
        Uri uri = Uri.parse(tweetUrl);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
        activityContext.startActivity(shareIntent);
    }

    private static void shareAppViaFacebook(Activity activityContext) {
        String appLinkUrl = "https://fb.me/APP_LINK_ID";
        String previewImageUrl = "https://www.media.example//images/banner/app-banner.jpg";
        // Checked again at tap time, so the tap does nothing if the invite dialog can no longer be
        // shown.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(activityContext, content);
        }
    }

    /**
     * Carries the ShareType so the click handler can tell which custom entry was tapped; the icon
     * and label come from the enum constant.
     */
    private static class MyCustomShareItem extends ActivityAdapter.CustomShareItem {
        private ShareType type;

        public MyCustomShareItem(ShareType type) {
            super(type.resId, type.name);
            this.type = type;
        }
    }

}
