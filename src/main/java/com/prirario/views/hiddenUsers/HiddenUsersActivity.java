/*
 * Hosts the hidden-users screen. On creation it loads the stored session into a User held in a
 * static field and places HiddenUsersFragment in the layout's fragment container. Back presses
 * first unwind the fragment back stack, and the activity closes with a reverse slide only once
 * that stack is empty.
 */
package com.prirario.views.hiddenUsers;

import app.challenge.UserSession;

import app.hiddenusers.HiddenUsersFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.prirario.R;
import com.prirario.model.User;

public class HiddenUsersActivity extends AppCompatActivity {
    private static User currentUser;
    private String username;
    private String token;
    private String tokenTime;

    /**
     * Reads username, token and token time from UserSession and overwrites the shared static
     * currentUser on every creation; the first User argument is an empty string.
     */
    private void loadUserFromSession() {

        UserSession userSession = new UserSession(getApplicationContext());
        username = userSession.getUsername();
        token = userSession.getToken();
        tokenTime = userSession.getTokenTime();
        currentUser = new User("",username, token,tokenTime);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            this.finish();
            this.overridePendingTransition(R.anim.fade_in_back_from_second_activity, R.anim.slide_back_from_second_activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_users);
        loadUserFromSession();
        // The FragmentManager restores fragments after recreation, so adding only on a fresh start
        // keeps a second HiddenUsersFragment from being stacked.
        if(savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container_view, HiddenUsersFragment.class, null)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
