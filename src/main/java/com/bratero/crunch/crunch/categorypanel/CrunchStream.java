/*
 * Describes one tab of a chanel: a display name, a fragment class and its arguments. The owning
 * chanel sets the tag when it adds the stream.
 */
package com.bratero.crunch.crunch.categorypanel;

import android.app.Fragment;
import android.os.Bundle;

public class CrunchStream {

    protected String mName;

    protected Bundle mArgs;
    protected Class mFragment;

    protected Bundle mSavedState;
    protected String mTag;

    public String getName() {
        // Names over 20 characters are cut to 17 plus "...", so a 25-character name comes back as
        // 20 characters. mName must be set first, since the two-argument constructor leaves it
        // null.
        if (mName.length() > ChanelConfigurator.MAX_TEXT_FIELD_LENDTH) {
            return mName.substring(0, (ChanelConfigurator.MAX_TEXT_FIELD_LENDTH - 3)) + "...";
        } else {
            return mName;
        }
    }

    public String getTag() {
        return mTag;
    }

    public void setName(String name) {
        mName = name;
    }


    public CrunchStream(String name, Bundle args, Class fragment) {
        mName = name;
        mArgs = args;
        mFragment = fragment;
    }

    public CrunchStream(Bundle args, Class fragment) {
        mArgs = args;
        mFragment = fragment;
    }

    /**
     * Creates a new fragment through its no-argument constructor on every call. Any reflection
     * failure is rethrown as IllegalArgumentException.
     */
    public Fragment getContentFragment() {
        try {
            Fragment fragment = (Fragment) mFragment.newInstance();
            fragment.setArguments(mArgs);
            return fragment;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
