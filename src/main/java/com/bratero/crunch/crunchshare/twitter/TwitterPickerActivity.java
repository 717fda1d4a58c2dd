package com.bratero.crunch.crunchshare.twitter;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import com.bratero.crunch.R;

public class TwitterPickerActivity extends Activity {

    /**
     * Same key string as the fragment's, so the intent extra, the fragment argument and the result
     * extra all share one name.
     */
    public static final String KEY_SELECTED_USER = "selectedUsers";

    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_share_picker_activity);
        final Uri intentUri = getIntent().getData();
        if (FRIEND_PICKER.equals(intentUri)) {
            final Fragment fragmentToShow = new TwitterFriendPickerFragment();
            long[] users = getIntent().getLongArrayExtra(KEY_SELECTED_USER);
            if(users!=null){
                Bundle args = new Bundle();
                args.putLongArray(KEY_SELECTED_USER, users);
                fragmentToShow.setArguments(args);
            }
            // After recreation the fragment manager restores the existing fragment, so adding one
            // again would duplicate it.
            if (savedInstanceState == null){
                getFragmentManager().beginTransaction().add(R.id.picker_fragment, fragmentToShow).commit();
            }
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
