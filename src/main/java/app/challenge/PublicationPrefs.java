/*
 * Keeps a single refresh flag in the "publication" preferences file and shows an informational
 * dialog about publications.
 */
package app.challenge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirario.R;

public class PublicationPrefs {
    public static boolean needsPublicationsRefresh(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("publication", Context.MODE_PRIVATE);
        // Defaults to false, so no refresh is reported until setNeedsPublicationsRefresh(true) has
        // run.
        return preferences.getBoolean("needPublicationsListRefresh", false);
    }

    public static void setNeedsPublicationsRefresh(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences("publication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("needPublicationsListRefresh", state);
        // commit writes to disk before returning.
        editor.commit();
    }

    public static void showPublicationDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder
                .setTitle(R.string.dialog_publication_title)
                .setMessage(R.string.dialog_publication_message)
                .setPositiveButton(R.string.dialog_positive_ok, new DialogInterface.OnClickListener() {
                    // The listener is empty; pressing OK only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

}
