package com.bratero.crunch.settings;

import android.app.Activity;

import com.bratero.crunch.R;
import com.bratero.crunch.iceutil.Utils;
import com.bratero.crunch.widget.CustomWebViewActivity;

/**
 * Opens an email chooser addressed to the app's support, used by the "Send feedback" setting and by
 * web pages that link to the contact form.
 */
public class ContacrUsHelper {

    /**
     * The subject names the app version, so support knows which build the mail is about.
     */
    public static void openContactUsMailChooser(Activity activity) {
        String subject = activity.getString(R.string.contact_us_subject, Utils.getAppVersion(activity));
        activity.startActivity(CustomWebViewActivity.newEmailIntent(activity,
                activity.getString(R.string.contact_us_email), subject, ""));
    }
}
