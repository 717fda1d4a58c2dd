/*
 * Twitter variant of ServiceConnectionFragment: the active TwitterSession decides whether the user
 * is connected. The button either opens CSConnectionActivity to log in or logs out and clears
 * cookies. A successful login returns through onActivityResult to onAuthorized, which refreshes
 * the UI and starts GetUserAsyncTask; onResume starts the same task when already connected. The
 * task fetches the display name in the background, stores it in username and calls updateUi. The
 * session is initialized in onAttach, before any other use.
 */
package com.bratero.crunch.settings.services;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import com.bratero.crunch.R;
import com.bratero.crunch.crunchuploadclients.twitter.CSConnectionActivity;
import com.bratero.crunch.crunchuploadclients.twitter.TwitterSession;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Fragment manages the authorization.
 */

public class TwitConnectionFragment extends ServiceConnectionFragment {

  private String username = "";
  private GetUserAsyncTask task;
  /**
   * Request code for CSConnectionActivity, checked in onActivityResult.
   */
  public static final int CONNECT_ACTIVITY_RESULT =1;

  /**
   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Initializes the session with the activity before isConnected or the task query it.
    TwitterSession.getActiveSession().init(activity);
  }

  /**
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The name is fetched only for this request code, RESULT_OK and a session that is actually
    // authorized.
    if ((CONNECT_ACTIVITY_RESULT == requestCode )&& Activity.RESULT_OK == resultCode) {
      if (TwitterSession.getActiveSession().isAuthorized()) {
        onAuthorized();
      }
    }
  }

  @Override public void onResume() {
    // At most one task runs at a time; a pending, finished or cancelled task is replaced by a new
    // one.
    if (isConnected() && (task == null || task.getStatus() != AsyncTask.Status.RUNNING)) {
      task = new GetUserAsyncTask();
      task.execute();
    }
    super.onResume();
  }

  @Override public void onDestroy() {
    if (task != null) {
      // A cancelled AsyncTask skips onPostExecute, so no UI update is attempted after destruction.
      task.cancel(true);
    }
    super.onDestroy();
  }

  /**
   * The code that should be executed when the user is 'authorized'
   * on Twitter.
   */
  private void onAuthorized() {
    updateUi();
    // Start the task to retrieve info about the logged in user
    if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
    task = new GetUserAsyncTask();
    task.execute();
    }
  }

  /**
   * setting up the button depending on the authorization state.
   *
   * @see com.bratero.crunch.settings.services.ServiceConnectionFragment#setupBtn(android.widget.Button)
   */
  @Override protected void setupBtn(Button button) {
    mImgAvatar.setImageResource(R.drawable.account_avatar_twitter);
    if (isConnected()) {
      button.setBackgroundResource(R.drawable.crunch_red_button);
      button.setText(R.string.backup_disconnect);
    } else {
      button.setBackgroundResource(R.drawable.crunch_green_button);
      button.setText(R.string.backup_connect);
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (!isConnected()) {
          if (checkInternetConnection()) {
            final Intent intent = new Intent(TwitConnectionFragment.this.getActivity(), CSConnectionActivity.class);
            startActivityForResult(intent,CONNECT_ACTIVITY_RESULT);
          } else {
            showNonetworkDialog(); 
          }
        } else {
          // Logs out, then removes every WebView cookie the app holds before the UI is refreshed.
          TwitterSession.getActiveSession().logOut();

          // cleaning of all cookies
          CookieManager cookieManager = CookieManager.getInstance();
          cookieManager.removeAllCookie();
          // username keeps its old value, but the status line shows it only when connected.
          updateUi();
        }
      }
    });
  }

  @Override protected String getServiceName() {
    return "Twitter";
  }

  @Override protected String getUsername() {
    return username;
  }

  @Override protected boolean isConnected() {
    return TwitterSession.getActiveSession().isAuthorized();
  }

  private class GetUserAsyncTask extends AsyncTask<Void, Void, String> {

    @Override protected String doInBackground(Void... args) {
      String result = "";
      // The user id comes from the stored access token, and the lookup runs off the main thread.
      long userID = TwitterSession.getActiveSession().getAccessToken().getUserId();
      try {
        User user = TwitterSession.getActiveSession().getTwitter().showUser(userID);
        return user.getName();
      } catch (TwitterException e) {
        e.printStackTrace();
      }
      // On a TwitterException the empty string is returned, so the status shows an empty name.
      return result;
    }

    @Override protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // Runs on the main thread; updateUi does nothing if the fragment has been detached
      // meanwhile.
      username = result;
      updateUi();
    }
  }
}
