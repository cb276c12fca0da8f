package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.R;

import app.challenge.UrlBuilder;

/**
 * The rules and prize of a competition or corporate challenge (ChallengeDetailFragment's rules
 * menu item): the prize picture, when there is one, above the rules text or rules link.
 */
public class PresentDialog {

    public static void show(LayoutInflater inflater, Activity activity, String image, String rules) {
        View view = inflater.inflate(R.layout.dialog_present, null);

        ImageView presentImage = view.findViewById(R.id.present_image);
        TextView rulesText = view.findViewById(R.id.present_rules);

        // An empty picture name means no prize picture.
        if (image != null && !image.isEmpty()) {
            presentImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load(UrlBuilder.buildPictureUrl(image)).into(presentImage);
        } else {
            presentImage.setVisibility(View.GONE);
        }
        rulesText.setText(rules);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.present_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_positive_ok, null)
                .show();
    }
}
