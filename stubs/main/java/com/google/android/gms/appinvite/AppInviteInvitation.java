package com.google.android.gms.appinvite;

import android.content.Intent;

/**
 * Stand-in for Google Play services app invites, which no registry serves. The intent it builds
 * is a plain text share chooser carrying the title and message.
 */
public class AppInviteInvitation {

    public static class IntentBuilder {
        private final CharSequence mTitle;
        private CharSequence mMessage;

        public IntentBuilder(CharSequence title) {
            mTitle = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Intent build() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            send.putExtra(Intent.EXTRA_TEXT, mMessage);
            return Intent.createChooser(send, mTitle);
        }
    }
}
