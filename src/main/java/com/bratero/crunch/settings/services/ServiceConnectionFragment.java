/*
 * Base screen for a social service connection: it inflates a layout with an avatar, a status line,
 * a service name and a connect button. Subclasses supply the service name, the connection state,
 * the user name and the button's behaviour. updateUi is first called from onViewCreated, and
 * subclasses call it again whenever the state changes. It writes the status and name, then hands
 * the button to setupBtn. The class also provides a network check and a no-network screen launcher
 * that subclasses use on failures.
 */
package com.bratero.crunch.settings.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.iceoptimization.NoNetworkActivity;

import org.apache.log4j.Logger;

/**
 * Shows the connection state of a social service and a button to connect or disconnect.
 */
public abstract class ServiceConnectionFragment extends Fragment {

  static Logger logger = Logger.getLogger("ServiceConnectionFragment");

  /**
   * Protected so subclasses can set the service's avatar image in setupBtn.
   */
  protected ImageView mImgAvatar;
  private TextView userName;
  private TextView serviceName;
  /**
   * Compared with getServiceName() in showNonetworkDialog to choose the message, so these strings
   * must match what subclasses return.
   */
  private final String FACEBOOK_NAME = "Facebook";
  private final String TWITTER_NAME = "Twitter";
  /**
   * Btn to authorize/deautorize the user.
   */
  private Button btnConnect;

  /**
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
   *      android.view.ViewGroup, android.os.Bundle)
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Views are looked up once here and reused by updateUi; calling updateUi before this runs
    // would use null fields.
    View v = inflater.inflate(R.layout.service_connect_layout, null);
    btnConnect = (Button) v.findViewById(R.id.connection_button);
    userName = (TextView) v.findViewById(R.id.serive_status);
    serviceName = (TextView) v.findViewById(R.id.service_name);
    mImgAvatar = (ImageView) v.findViewById(R.id.service_image);
    return v;
  }

  /**
   * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
   *      android.os.Bundle)
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    updateUi();
  }

  /**
   * Updating the view.
   */
  protected void updateUi() {
    // Subclass callbacks such as trackers or background tasks can fire while the fragment is
    // detached; this guard skips the UI work, which needs getActivity and resources.
    if (isAdded()) {
      setServiceName();
      setupBtn(btnConnect);
    }
  }

  /**
   * the Btn to authorize/deautorize the user.
   */

  protected abstract void setupBtn(Button button);

  /**
   * return service name -Facebook/Twitter.
   */

  protected abstract String getServiceName();

  /**
   * return connection state.
   */

  protected abstract boolean isConnected();

  /**
   * return userName.
   */

  protected abstract String getUsername();

  /**
   * When connected, fills the service_connection_as format with the user name, using an empty name
   * if getUsername throws; otherwise it uses the plain service_connection_status text. Both go
   * through Html.fromHtml so the strings can hold markup.
   */
  private Spanned getUserStatus(boolean val) {
    Spanned result = null;
    if (val) {
      String newName;
      try {
        newName = getUsername();
      } catch (Exception e) {
        newName = "";
        logger.debug("getUserStatus: exception " + e.toString());
      }
      result = Html.fromHtml((String.format(getActivity().getString(R.string.service_connection_as), newName)));
    } else {
      result =
          Html.fromHtml((String.format(getActivity().getString(R.string.service_connection_status))));
    }
    return result;
  }

  /**
   * setting user/service status.
   */
  protected void setServiceName() {
    userName.setText(getUserStatus(isConnected()));
    serviceName.setText(getServiceName());
  }

  /**
   * True if either Wi-Fi or mobile is connected; any exception, such as a null NetworkInfo for a
   * network type the device lacks, gives false.
   */
  protected boolean checkInternetConnection() {
    boolean result = false;
    try {
      final ConnectivityManager connectivityManager =
          (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

      final NetworkInfo wifi =
          connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      final NetworkInfo mobile =
          connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (wifi.isConnected()) {
        result = true;
      } else if (mobile.isConnected()) {
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * The message is chosen by the service name, and an unmatched name sends an empty message; the
   * launch uses request code 0.
   */
  protected void showNonetworkDialog() {
    final Intent intent =
        new Intent(getActivity(), NoNetworkActivity.class);
    String text = "";
    if (TWITTER_NAME.equals(getServiceName())) {
      text = getString(R.string.cs_cant_con_twitter);
    } else if (FACEBOOK_NAME.equals(getServiceName())) {
      text = getString(R.string.cs_cant_con_facebook);
    }
    // The message travels under the extra key "KEY_MESSAGE".
    intent.putExtra("KEY_MESSAGE", text);
    startActivityForResult(intent, 0);
  }
}
