/*
 * Full-screen no-network notice that hosts the CSNoNetworkFragment declared in its layout. An
 * optional KEY_MESSAGE extra replaces the fragment's text; otherwise the layout's default text
 * stays.
 */
package com.bratero.crunch.iceoptimization;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchshare.CSNoNetworkFragment;

public class NoNetworkActivity extends ActionBarActivity {

    public static final String KEY_MESSAGE = "KEY_MESSAGE";

    public static final String KEY_DISAPEAR_ON_PAUSE = "KEY_DISAPEAR_ON_RESUME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cs_no_network_connection);
        setContentView(R.layout.crunch_no_networl_layout);

        String text = null;

        Intent i = getIntent();
        if (i != null) {
            text = i.getStringExtra(KEY_MESSAGE);

        }

        // The text is applied only when both the layout fragment and a KEY_MESSAGE string are
        // present.
        CSNoNetworkFragment noNetworkFragment = (CSNoNetworkFragment)getFragmentManager().
                findFragmentById(R.id.crunch_no_network_fragment);
        if (noNetworkFragment != null && text != null) {
            noNetworkFragment.setCunnectionText(text);

        }
    }
}
