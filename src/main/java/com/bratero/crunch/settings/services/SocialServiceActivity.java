/*
 * Hosts the setup screen for one social service, chosen by the int extra under SERVICE_TYPE_KEY
 * and defaulting to Facebook. onCreate sets up the toolbar, and startServicePref puts the matching
 * fragment into R.id.content and sets the title. Facebook and Twitter use support fragments
 * through the support fragment manager, while Flickr uses a framework BackupConnectionFragment
 * through getFragmentManager. The activity implements BackUpActivityInterface so the backup
 * fragment can call back into it.
 */
package com.bratero.crunch.settings.services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bratero.crunch.R;
import com.bratero.crunch.iceoptimization.BackUpActivityInterface;
import com.bratero.crunch.iceoptimization.BackupConnectionFragment;
import com.bratero.crunch.iceoptimization.NoNetworkActivity;

public class SocialServiceActivity extends ActionBarActivity implements
    BackUpActivityInterface {

  /**
   * Allowed values of the SERVICE_TYPE_KEY extra.
   */
  public static final int SERVICE_TYPE_FB = 0;
  public static final int SERVICE_TYPE_TWITTER = 1;
  public static final int SERVICE_TYPE_FLICKR = 2;
  public static final String SERVICE_TYPE_KEY = "service_type";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.default_fragment_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_up);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });
    // A missing extra gives SERVICE_TYPE_FB (0).
    startServicePref(getIntent().getIntExtra(SERVICE_TYPE_KEY, SERVICE_TYPE_FB));
  }

  public void startServicePref(final int serviceType) {
    switch (serviceType) {
      // Case labels are matched before default despite its position, so any value other than 1 or
      // 2 lands here; for example both 0 and 5 show Facebook.
      default: {
        getSupportActionBar().setTitle("Facebook Setup");
        Fragment frag = new FbConnectionFragment();
        Bundle args = new Bundle();
        // The chosen type is passed to the fragment under the same key.
        args.putInt(SERVICE_TYPE_KEY, serviceType);
        frag.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
        break;
      }
      case SERVICE_TYPE_TWITTER: {
        getSupportActionBar().setTitle("Twitter Setup");
        Fragment frag = new TwitConnectionFragment();
        Bundle args = new Bundle();
        args.putInt(SERVICE_TYPE_KEY, serviceType);
        frag.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
        break;
      }
      case SERVICE_TYPE_FLICKR: {
        getSupportActionBar().setTitle("Flickr Setup");
        Bundle args = new Bundle();
        // The Flickr screen receives this boolean flag instead of a service type.
        args.putBoolean("ShowRecomendationFlickrDialogKey", true);
        // The backup fragment is a framework fragment, not a support one
        android.app.Fragment fragment = new BackupConnectionFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        break;
      }
    }
  }

  /**
   * Empty: this activity has no skip or done buttons to update.
   */
  @Override public void updateSkipDoneButtons(boolean val) {}

  /**
   * Always uses the Flickr message, since only the Flickr screen calls this.
   */
  @Override public void showNoNetworkFragment() {
    final Intent intent =
        new Intent(this, NoNetworkActivity.class);
    final String text = getString(R.string.cs_cant_con_flickr);
    intent.putExtra("KEY_MESSAGE", text);
    startActivityForResult(intent, 0);
  }
}
