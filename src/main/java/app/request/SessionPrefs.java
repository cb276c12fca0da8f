package app.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prirario.views.login.LoginActivity;

/**
 * Login state is kept in the private preferences file "Crocodile_db_user".
 */
public class SessionPrefs {

    Context context;

    // Shared Preferences
    SharedPreferences prefs;

    SharedPreferences.Editor editor;

    int mode =	Context.MODE_PRIVATE;

    public SessionPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("Crocodile_db_user", mode);
        // One editor is reused for every write.
        editor = prefs.edit();
    }

    public void saveLogin(String email) {
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("email", email);
        // commit writes synchronously, so isLoggedIn sees the change right away.
        editor.commit();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn", false);
    }

    public void logout() {
        // This removes every key in the file, including the stored email.
        editor.clear();
        editor.commit();
        Intent intent = new Intent(context, LoginActivity.class);
        // Closing all the Activities
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        /*
        IMPORTANT: Make sure you passing FLAG_ACTIVITY_NEW_TASK
        flag, if you are calling startActivity from outside of
        an Activity  context. This is because you are starting new Activity
        from outside of an Activity context,
        So this is a MUST if you are using this code in Application class
        or any of the Service classes.
         */

        // Add new Flag to start new Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
