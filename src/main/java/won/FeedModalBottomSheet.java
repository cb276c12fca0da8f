/*
 * Shows a bottom sheet that names the won challenge by its hashtag, and opens that challenge's
 * publications when its button is pressed. The challenge is passed in through the constructor and
 * read both when the view is built and when the button is clicked.
 */
package won;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.views.challenges.publications.PublicationsActivity;

/**
 * Bottom sheet telling the user they won a challenge; its button opens that challenge.
 */
public class FeedModalBottomSheet extends BottomSheetDialogFragment {

    private final ChallengePublic challenge;

    public FeedModalBottomSheet(ChallengePublic challenge) {
        this.challenge = challenge;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_won, container, false);

        TextView text = view.findViewById(R.id.won_text);
        // The hashtag fills the format argument of won_challenge_text.
        text.setText(getString(R.string.won_challenge_text, challenge.hashtag));

        view.findViewById(R.id.won_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PublicationsActivity.class);
                // cid is sent as a String, so a cid of 42 arrives as "42".
                intent.putExtra("challenge_cid", String.valueOf(challenge.cid));
                intent.putExtra("challenge_hashtag", challenge.hashtag);
                startActivity(intent);
                // The sheet is dismissed after the activity starts, so it is not still open when
                // the user comes back.
                dismiss();
            }
        });
        return view;
    }
}
