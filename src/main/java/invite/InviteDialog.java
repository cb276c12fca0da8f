/*
 * Asks the user to pick favourite challenge categories from a multi-choice list of
 * R.array.invite_categories. Checking and unchecking rows keeps the chosen category codes, as
 * strings, in a list local to each show call. As soon as that list holds three codes, they are
 * saved through UserSession, the dialog is dismissed and InviteListener.onDialogCompleted runs.
 * The dialog has no buttons; reaching three choices is the only way the dialog itself completes.
 */
package invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.prirario.R;

import java.util.ArrayList;

import api.ChallengeApi;
import app.challenge.UserSession;

/**
 * Asks a user who has not chosen three favourite challenge categories to pick them. Once three
 * are checked they are saved to the session and the listener is told, so the feed can reload.
 */
public class InviteDialog {

    public interface InviteListener {
        void onDialogCompleted();
    }

    /**
     * Same order as the labels of R.array.invite_categories.
     */
    private static final ChallengeApi.ChallengeCategory[] categories = {
            ChallengeApi.ChallengeCategory.ANIMALS,
            ChallengeApi.ChallengeCategory.EVENTS,
            ChallengeApi.ChallengeCategory.MOVIES,
            ChallengeApi.ChallengeCategory.FOOD,
            ChallengeApi.ChallengeCategory.GAMES,
            ChallengeApi.ChallengeCategory.LIFE_STYLE,
            ChallengeApi.ChallengeCategory.MEMES,
            ChallengeApi.ChallengeCategory.SPORT,
            ChallengeApi.ChallengeCategory.HUMOR,
    };

    private final Context context;
    private final InviteListener listener;

    public InviteDialog(Context context, InviteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(LayoutInflater inflater) {
        // Holds the codes of checked rows as text; remove(Object) works because String equality
        // compares contents.
        final ArrayList<String> chosen = new ArrayList<>();
        // A one-element array lets the click listener, built before create() returns, reach the
        // dialog once it is assigned.
        final AlertDialog[] dialog = new AlertDialog[1];

        dialog[0] = new AlertDialog.Builder(context)
                .setCustomTitle(inflater.inflate(R.layout.dialog_invite_title, null, false))
                .setMultiChoiceItems(R.array.invite_categories, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        // which is the row index, mapped through categories, so the array must
                        // match the labels' order and length; row 3 maps to FOOD.
                        String code = String.valueOf(categories[which].getCode());
                        if (isChecked) {
                            chosen.add(code);
                        } else {
                            chosen.remove(code);
                        }

                        // Checked after every change. Checking ANIMALS, FOOD and SPORT triggers
                        // the save on the third check; unchecking one first drops the count back
                        // to two.
                        if (chosen.size() == 3) {
                            new UserSession(context).saveFavoriteChallengeCategories(chosen);
                            // The dialog is dismissed before the listener runs.
                            dialog[0].dismiss();
                            listener.onDialogCompleted();
                        }
                    }
                })
                .create();
        dialog[0].show();
    }
}
