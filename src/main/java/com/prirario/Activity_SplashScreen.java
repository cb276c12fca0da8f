package com.prirario;

import androidx.core.splashscreen.SplashScreen;

import app.challenge.UserSession;

import app.request.SessionPrefs;

import api.UserApi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.prirario.views.login.LoginActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses the next screen after a delay: login when there is no session, otherwise main,
 * refreshing an expired token first. Back presses are ignored while it waits.
 */
public class Activity_SplashScreen extends Activity {
  // Time to display before next activity
  private static int loginDelayMillis = 2000;
  /**
   * Navigation delay used only when the token has not expired.
   */
  private static int mainDelayMillis = 1000;
  /**
   * Longer than the other delays, so the bar only appears if this screen is still waiting after
   * 3000 ms, e.g. during a slow token refresh.
   */
  private static int progressDelayMillis = 3000;
  // UI variables
  SessionPrefs sessionChecker;
  ProgressBar progressBar;
  static String TOKEN_KEY = "newToken";
  static String TOKEN_TIME_KEY = "newTokenTime";
  ///////// Android's lifecycle //////
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // execute super on create
    super.onCreate(savedInstanceState);

    // Keep the splash screen shown while the condition holds
    splashScreen.setKeepOnScreenCondition(() -> isReady());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_splash_screen);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.parseColor("#14CB78"));

    // check if the user is logged in and choose the next screen
    progressBar = (ProgressBar) findViewById(R.id.progressBarSS);
    sessionChecker = new SessionPrefs(getApplicationContext());

    // SessionPrefs decides whether a session exists; token expiry is checked separately through
    // UserSession.
    if (!sessionChecker.isLoggedIn()) {
      // user is not logged in
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Start the login Activity
          Intent intentLogin = new Intent(Activity_SplashScreen.this, LoginActivity.class);
          startActivity(intentLogin);

          // close activity
          Activity_SplashScreen.this.finish();

          // Slide animation
          overridePendingTransition(R.anim.slide_in_right,
                  R.anim.slide_out_left);
        }
      }, loginDelayMillis);
    } else {
      // user is logged in
      showProgressBarDelayed();

      // The extras below are added after this intent is handed to checkTokenAndNavigate. In the
      // valid-token path the start is posted to the Handler, so it runs after onCreate returns and
      // the extras are already set.
      Intent intentMain = new Intent(this, MainActivity.class);

      // Refresh the tokens if they expired, then go to the main screen
      checkTokenAndNavigate(intentMain);


      Intent intent = getIntent();
      String notificationType = null;
      String challengeId = null;
      String challengeHashtag = null;
      boolean isWonNotification = false;

      if (intent != null) {
        String action = intent.getAction();

        // A VIEW intent is a link read from its t, id and h query parameters; any other intent is
        // read as a notification through string extras.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
          Uri data = getIntent().getData();
          if (data != null) {
            notificationType = data.getQueryParameter("t");
            challengeId = data.getQueryParameter("id");
            challengeHashtag = data.getQueryParameter("h");

            // drop the link unless it is a challenge with all parameters set
            if (notificationType == null || challengeId == null || challengeHashtag == null
                    || !notificationType.equals("challenge") || challengeId.equals("") || challengeHashtag.equals("")) {
              notificationType = null;
              challengeId = null;
              challengeHashtag = null;
            }
          }
        } else {
          notificationType = intent.getStringExtra("notification_type");
          challengeId = intent.getStringExtra("challenge_id");
          challengeHashtag = intent.getStringExtra("challenge_hashtag");
          // Only the exact string "true" sets the flag; links always leave it false.
          isWonNotification = Objects.equals(intent.getStringExtra("is_won_notification"), "true");
        }
        // pass the notification data on to the main screen
        intentMain.putExtra("notification_type", notificationType);
        intentMain.putExtra("challenge_id", challengeId);
        intentMain.putExtra("challenge_hashtag", challengeHashtag);
        intentMain.putExtra("is_won_notification", isWonNotification);
      }
    }
  }

  /**
   * The runnable runs on the main thread; it only matters if this activity is still showing after
   * progressDelayMillis.
   */
  public void showProgressBarDelayed() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        progressBar.setVisibility(View.VISIBLE);
      }
    }, progressDelayMillis);
  }

  /**
   * With an expired token, navigation waits for the refresh reply; otherwise it is posted after
   * mainDelayMillis.
   */
  public void checkTokenAndNavigate(Intent i) {
    UserSession session = new UserSession(getApplicationContext());
    if (session.isTokenExpired()) {
      UserApi.UserListener updateTokenListener = new UserApi.UserListener() {
        @Override
        public void onSuccess(String s) {
          JSONObject jsonobject = null;
          try {
            jsonobject = new JSONObject(s);
            // Any non-null error value moves on, but the token fields are stored only when error
            // is "0" and both are present. With no error field it stays on this screen; a body
            // that is not JSON moves on as onError does.
            if (!jsonobject.isNull("error")) {
              String error = jsonobject.getString("error");
              if (error.equals("0"))
                if (!jsonobject.isNull(TOKEN_KEY) && !jsonobject.isNull(TOKEN_TIME_KEY)) {
                  // Store the new token
                  UserSession session = new UserSession(getApplicationContext());
                  session.saveToken(jsonobject.getString(TOKEN_KEY));
                  session.saveTokenTime(jsonobject.getString(TOKEN_TIME_KEY));
                }

              startNextActivity(i);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            startNextActivity(i);
          }
        }

        // error
        @Override
        public void onError(String s) {
          // go on to the next activity
          startNextActivity(i);
        }
      };
      // A failed refresh still navigates through onError, and nothing is stored.
      UserApi userApi = new UserApi(getApplicationContext());
      userApi.updateTokens(updateTokenListener);
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // go on to the next activity
          startNextActivity(i);
        }
      }, mainDelayMillis);
    }
  }

  /**
   * Starts a new activity
   *
   * @param i the Intent
   */
  private void startNextActivity(Intent i) {
    startActivity(i);
    // close activity
    finish();
    // Slide animation
    overridePendingTransition(R.anim.slide_in_right,
            R.anim.slide_out_left);
  }

  /**
   * Always returns true.
   */
  private static boolean isReady() {
    return true;
  }


  // Disable the back button while the splash screen is shown
  @Override
  public void onBackPressed() {
  }
}
