/*
 * Facebook variant of ServiceConnectionFragment: the SDK's current AccessToken decides whether the
 * user is connected, and the current Profile supplies the name that is shown. onCreate creates the
 * CallbackManager and two trackers. The profile tracker stores the name and refreshes the UI when
 * a profile arrives, and the token tracker refreshes it when the token is cleared. setupBtn
 * replaces the base button with the SDK LoginButton and registers its callback on callbackManager.
 * onActivityResult feeds login results back into that manager, and onDestroy stops both trackers.
 */
package com.bratero.crunch.settings.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bratero.crunch.R;
import com.bratero.crunch.crashlitics.Logger;
import com.bratero.crunch.crunchshare.facebook.FBShareHelper;

public class FbConnectionFragment extends ServiceConnectionFragment {
  private static final String TAG = FbConnectionFragment.class.getSimpleName();

  /**
   * Empty until a profile is known; the base class shows it through getUsername.
   */
  private String username = "";
  private static Logger logger = Logger.getLogger(TAG);

  private AccessToken mToken;

  // for new facebook sdk usage
  private CallbackManager callbackManager;
  private ProfileTracker profileTracker;
  private AccessTokenTracker accessTokenTracker;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    callbackManager = CallbackManager.Factory.create();
    profileTracker = new ProfileTracker() {
      @Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
        // A null profile (logged out) is ignored here; the logged-out UI comes from the token
        // tracker.
        if (currentProfile != null) {
          username = currentProfile.getName();
          updateUi();
        }
      }
    };

    // When a token already exists, the cached profile is used if present; otherwise a fetch is
    // started, and its result arrives through profileTracker.
    if (AccessToken.getCurrentAccessToken() != null) {
      if (Profile.getCurrentProfile() != null) {
        username = Profile.getCurrentProfile().getName();
      } else {
        Profile.fetchProfileForCurrentAccessToken();
      }
    }

    accessTokenTracker = new AccessTokenTracker() {
      @Override protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
          AccessToken currentAccessToken) {
        // Only a cleared token (logout) triggers a refresh; a new login is handled by the login
        // callback and the profile tracker.
        if (currentAccessToken == null) {
          updateUi();
        }
      }
    };
  }

  @Override public void onResume() {
    super.onResume();
    final Profile profile = Profile.getCurrentProfile();
    final AccessToken token = AccessToken.getCurrentAccessToken();
  }

   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding, the LoginButton callback registered in setupBtn would never receive
    // onSuccess, onError or onCancel.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * setting up the button depending on the authorization state.
   *
   * @see com.bratero.crunch.settings.services.ServiceConnectionFragment#setupBtn(android.widget.Button)
   */
  @Override protected void setupBtn(Button button) {
    mImgAvatar.setImageResource(R.drawable.account_avatar_facebook);
    // The base connect button is hidden because the SDK LoginButton handles both login and logout.
    button.setVisibility(View.GONE);
    LoginButton authButton =
        (LoginButton) getView().findViewById(R.id.loginFacebookButton);

    if (isConnected()) {
      authButton.setBackgroundResource(R.drawable.crunch_red_button);
    } else {
      authButton.setBackgroundResource(R.drawable.crunch_green_button);
    }

    // Binding the button to this fragment sends the login activity result to this fragment's
    // onActivityResult.
    authButton.setFragment(this);
    authButton.setReadPermissions(FBShareHelper.READ_PERMISSIONS);
    authButton.setVisibility(View.VISIBLE);
    authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override public void onSuccess(final LoginResult result) {
        final Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
          username = profile.getName();
          updateUi();
        } else {
          // If the profile is not loaded yet, it is fetched, and profileTracker later sets the
          // name and refreshes the UI.
          Profile.fetchProfileForCurrentAccessToken();
        }
      }

      @Override public void onError(final FacebookException error) {
        // Without a network, the no-network screen is shown; otherwise the failure is only
        // reported in a toast.
        if (!checkInternetConnection()) {
          showNonetworkDialog();
        } else {
          final CharSequence text =
              getResources().getString(R.string.cs_fb_login_fail);
          final Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
          toast.show();
          return;
        }
      }

      @Override public void onCancel() {
        if (!checkInternetConnection()) {
          showNonetworkDialog();
        } else {
          logger.debug("cancled by user");
          return;
        }
      }
    });
  }

  /**
   * @see com.bratero.crunch.settings.services.ServiceConnectionFragment#getServiceName()
   */
  @Override protected String getServiceName() {
    return "Facebook";
  }

  /**
   * @see com.bratero.crunch.settings.services.ServiceConnectionFragment#getUsername()
   */
  @Override protected String getUsername() {
    return username;
  }

  /**
   * @see com.bratero.crunch.settings.services.ServiceConnectionFragment#isConnected()
   */
  @Override protected boolean isConnected() {
    return AccessToken.getCurrentAccessToken()!=null;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    profileTracker.stopTracking();
    accessTokenTracker.stopTracking();
  }
}
