/*
 * Shows a competition challenge and lets the user join it. The challenge's id, UID, hashtag and
 * description come from the hosting activity's intent; the hashtag and description are displayed,
 * and the hashtag also becomes the screen title. The participate button sends a subscription
 * request through ChallengeApi. A reply whose "error" is "0" flags the publications and the
 * challenge list for refresh, shows a toast and replaces this screen with PublicationsActivity.
 * Any other reply, unparsable JSON or a failed request shows a generic error and re-enables the
 * button. onPause cancels a pending subscribe request by its tag.
 */
package competition;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;
import com.prirario.views.challenges.competition.CompetitionActivity;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import api.ChallengeApi;
import app.challenge.ChallengeDialogs;
import app.challenge.PublicationPrefs;
import app.request.RequestManager;

/**
 * A competition challenge before the user takes part (CompetitionActivity, opened by the subscribe
 * button of a competition's challenge screen or a competition of the discover screen): its hashtag
 * and description, and the button to take part. Taking part subscribes to the challenge, then
 * opens its publications.
 */
public class CompetitionFragment extends Fragment {
    /**
     * Filled in onViewCreated from the intent extras; the id defaults to 0 when the extra is
     * absent.
     */
    private int challengeId;
    private String challengeUID;
    private String challengeHashtag;
    private MaterialButton participateButton;

    public CompetitionFragment() {
        super(R.layout.fragment_competition);
    }

    /**
     * Passes the UID, the id as text and the hashtag on to PublicationsActivity, then finishes the
     * host activity. overridePendingTransition(0, 0) after finish suppresses the transition
     * animation, so the new screen simply takes this one's place.
     */
    private void openPublications() {
        Intent intent = new Intent(getActivity(), PublicationsActivity.class);
        intent.putExtra(ChallengeDetailFragment.challengeUidKey, challengeUID);
        intent.putExtra("challenge_cid", String.valueOf(challengeId));
        intent.putExtra("challenge_hashtag", challengeHashtag);
        startActivity(intent);
        requireActivity().finish();
        requireActivity().overridePendingTransition(0, 0);
    }

    private void participate() {
        // Disabled so a second tap cannot send a duplicate subscription while one is in flight;
        // every callback path below re-enables it.
        participateButton.setEnabled(false);

        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                participateButton.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // Succeeds only when "error" is present, non-null and reads as "0"; getString
                    // also turns a numeric 0 into "0". A missing key or any other value falls
                    // through to the generic error toast.
                    if (!json.isNull("error") && json.getString("error").equals("0")) {
                        // Both flags are set before this screen leaves, so the publications and
                        // the challenge list reload to include the new subscription.
                        PublicationPrefs.setNeedsPublicationsRefresh(requireActivity(), true);
                        ChallengeDialogs.setNeedsListRefresh(requireActivity(), true);
                        // challenge_subscribed_toast is a format string that receives the hashtag.
                        Toast.makeText(getActivity(), String.format(getString(R.string.challenge_subscribed_toast), challengeHashtag), Toast.LENGTH_LONG).show();
                        openPublications();
                        // Skips the error toast after the try block.
                        return;
                    }
                } catch (JSONException e) {
                }
                // Reached on a non-zero error, a missing "error" key, or JSON that fails to parse
                // (the catch is empty).
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String response) {
                participateButton.setEnabled(true);
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        };

        new ChallengeApi(getActivity()).subscribeChallenge(listener, challengeUID,
                ChallengeDialogs.Subscription.SUBSCRIBE, "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any subscribe request still queued under subscribeChallengeTag when the screen
        // pauses.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribeChallengeTag);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = requireActivity().getIntent();
        // The intent belongs to the host activity, so these values live there rather than in
        // fragment arguments.
        challengeId = intent.getIntExtra(CompetitionActivity.challengeIdKey, 0);
        challengeUID = intent.getStringExtra(CompetitionActivity.challengeUidKey);
        challengeHashtag = intent.getStringExtra(CompetitionActivity.challengeHashtagKey);
        String challengeDescription = intent.getStringExtra(CompetitionActivity.challengeDescriptionKey);

        requireActivity().setTitle(challengeHashtag);

        TextView hashtagView = view.findViewById(R.id.competition_hashtag);
        TextView descriptionView = view.findViewById(R.id.competition_description);
        hashtagView.setText(challengeHashtag);
        descriptionView.setText(challengeDescription);

        participateButton = view.findViewById(R.id.competition_participate);
        participateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                participate();
            }
        });
    }
}
