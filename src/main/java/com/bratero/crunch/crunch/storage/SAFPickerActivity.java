package com.bratero.crunch.crunch.storage;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The SD-card access screen, opened from the settings, the SD-card dialog and its notification:
 * it hosts {@link SafPickerFragment}, which asks for the card's folder tree and lists the grants.
 * It is not the fragment's OnSafSetupedListener, so back is the way out.
 */
public class SAFPickerActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SafPickerFragment())
                    .commit();
        }
    }
}
