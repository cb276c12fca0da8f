/*
 * Shows three switches for global, friends and challenges notifications and keeps them in step
 * with the server through UserApi. The settings are reloaded on every resume, and each user click
 * sends the checked state of all three switches at once. Turning the global switch off unchecks
 * and disables the other two, then a dialog asks the user to confirm before anything is saved.
 * Load and save requests are cancelled by tag on pause and on destroy.
 */
package com.prirario.views.settings;

import app.request.RequestManager;

import api.UserApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;
import com.prirario.model.NotificationsSettings;

public class UserNotificationsSettingsActivity extends Activity {

    private SwitchMaterial globalSwitch;
    private SwitchMaterial friendsSwitch;
    private SwitchMaterial challengesSwitch;

    /**
     * Fills the switches from the server's answer. A global value of 0 unchecks all three and
     * disables the two child switches; otherwise each switch is checked only when its value is
     * exactly 1, so global 1, friends 0, challenges 1 leaves only friends off. A non-zero error
     * code shows a toast and leaves the switches unchanged. The setChecked calls here don't fire
     * the click listeners, so loading never triggers a save.
     */
    private void loadSettings () {
        UserApi.UserListener getSettingsListener = new UserApi.UserListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(),
                        R.string.error_generic, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                NotificationsSettings requestSettings = gson.fromJson(data, NotificationsSettings.class);
                if(requestSettings.error == 0) {
                    // set switch states depending on retrieved settings
                    if (requestSettings.isGlobalNotificationsEnabled == 0) {
                        setAllSwitches(false);
                    } else {
                        globalSwitch.setChecked(requestSettings.isGlobalNotificationsEnabled == 1);
                        friendsSwitch.setChecked(requestSettings.isFriendsNotificationsEnabled == 1);
                        challengesSwitch.setChecked(requestSettings.isChallengesNotificationsEnabled == 1);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        };

        UserApi userApi = new UserApi(getApplicationContext());
        userApi.getNotificationsSettings(getSettingsListener);
    }

    /**
     * The global switch is never disabled here, so it stays usable to turn everything back on; the
     * child switches are enabled only when state is true.
     */
    private void setAllSwitches (boolean state) {
        globalSwitch.setChecked(state);
        friendsSwitch.setChecked(state);
        friendsSwitch.setEnabled(state);

        challengesSwitch.setChecked(state);
        challengesSwitch.setEnabled(state);
    }

    /**
     * Not cancelable, so the user has to choose. Confirming saves the all-off state; cancelling
     * enables the switches again and reloads their states from the server. Nothing is saved before
     * the user chooses.
     */
    private void showDisableConfirmation () {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setMessage(R.string.notifications_disable_confirm);

        alertDialogBuilder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends the all-off state, because the switches were unchecked before the
                        // dialog opened.
                        saveSettings();
                    }
                });
        alertDialogBuilder.setNegativeButton(
                R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        globalSwitch.setChecked(true);
                        setAllSwitches(true);
                        // Reloading replaces the all-on state just set with the server's values,
                        // which were never changed.
                        loadSettings();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Click listeners run only for user taps, so the setChecked calls made while loading or
     * resetting never start a save.
     */
    private void setupListeners () {
        globalSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (globalSwitch.isChecked()) {
                    // Turning global on also checks both child switches, so the save sends true
                    // for all three.
                    setAllSwitches(true);

                    // save changes to api
                    saveSettings();
                } else {
                    setAllSwitches(false);

                    // ask for confirmation to disable all
                    showDisableConfirmation();
                }
            }
        });

        friendsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current state of all three switches, not only the one tapped.
                saveSettings();
            }
        });

        challengesSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });
    }

    /**
     * Covers both the load tag and the save tag, each through the shared RequestManager queue.
     */
    private void cancelRequests () {
        RequestManager.getInstance(getApplicationContext())
                .getRequestQueue()
                .cancelAll(UserApi.notificationsSettingsGetTag);

        RequestManager.getInstance(getApplicationContext())
                .getRequestQueue()
                .cancelAll(UserApi.notificationsSettingsTag);
    }

    /**
     * Reads the switches at call time, so it must run after they are updated. A failed save shows
     * a toast but does not revert the switches; the next resume reloads the server values.
     */
    private void saveSettings () {
        UserApi.UserListener saveSettingsListener = new UserApi.UserListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(),
                        R.string.error_generic, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                CommonResponseApi requestResponse = gson.fromJson(data, CommonResponseApi.class);
                if (requestResponse.error != 0) {
                    Toast.makeText(getApplicationContext(),
                            R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        };

        UserApi userApi = new UserApi(getApplicationContext());
        userApi.updateNotificationsSettings(saveSettingsListener, globalSwitch.isChecked(), friendsSwitch.isChecked(), challengesSwitch.isChecked());
    }

    /**
     * Only finds the views and attaches the listeners; the first load happens in onResume, which
     * follows onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_notifications_settings);

        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(2130772014, 2130772019);
            }
        });

        globalSwitch = findViewById(R.id.notificationsSwitch);
        friendsSwitch = findViewById(R.id.friendsNotificationsSwitch);
        challengesSwitch = findViewById(R.id.challengesNotificationsSwitch);

        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    /**
     * A request still pending when the screen leaves the front is cancelled here, and onResume
     * reloads the settings when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }
}
