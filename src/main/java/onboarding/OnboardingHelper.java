/*
 * Keeps an onboarding flag in the "user" SharedPreferences. shouldShow stays true until markShown
 * stores true. show only displays the dialog and writes nothing, so callers must also call
 * markShown for the dialog not to appear again.
 */
package onboarding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.prirario.R;

/**
 * One-time onboarding dialog: explains how challenges work. Whether it was shown is kept in the
 * "user" preferences.
 */
public class OnboardingHelper {
    private static final String shownKey = "onboardingShown";

    private final Context context;
    private final SharedPreferences prefs;

    public OnboardingHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public boolean shouldShow() {
        // A missing key reads as false, so the dialog is due on first use.
        return !prefs.getBoolean(shownKey, false);
    }

    public void markShown() {
        // apply saves the flag in the background without blocking the caller.
        prefs.edit().putBoolean(shownKey, true).apply();
    }

    public void show(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_onboarding, null, false);
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.onboarding_ok, null)
                .show();
    }
}
