/*
 * Builds a feedback form from the screen's widgets and posts it for one challenge. onViewCreated
 * makes a new form, reads the challenge UID from the launching intent and wires the submit button.
 * submit copies the answers into the form, stops when a required answer is missing, then shows the
 * host's progress indicator and sends the form through ChallengeApi. The listener hides the
 * indicator again and either closes the screen or shows an error. onPause cancels any request
 * still pending under the feedback tag. The host must be a CorporateChallengeFeedbackActivity,
 * since several methods cast to it.
 */
package support;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;
import com.prirario.model.CorporateChallengeFragmentFeedbackForm;
import com.prirario.views.challenges.corporate.CorporateChallengeFeedbackActivity;

import org.json.JSONException;
import org.json.JSONObject;

import api.ChallengeApi;
import app.challenge.PublicationPrefs;
import app.request.RequestManager;

/**
 * Feedback on a finished corporate challenge (CorporateChallengeFeedbackActivity, opened from the
 * challenge screen's feedback panel with the extra "challengeUID"). The answers fill a
 * CorporateChallengeFragmentFeedbackForm, which is sent with the challenge's UID.
 */
public class FeedbackFragment extends Fragment {
    /**
     * A new form is made on each onViewCreated, so answers from an earlier view are not kept.
     */
    private CorporateChallengeFragmentFeedbackForm form;
    private String challengeUID;
    private RadioGroup themeGroup;
    private EditText themeDetailsInput;
    private RadioGroup newChallengeGroup;
    private RatingBar ratingBar;
    private EditText finalFeedbackInput;

    public FeedbackFragment() {
        super(R.layout.fragment_feedback);
    }

    /**
     * 1 = yes, 2 = no, 0 = not answered (the form's default).
     */
    private int readAnswer(RadioGroup group) {
        // Nothing checked gives -1, which matches no id and falls through to 0.
        int checked = group.getCheckedRadioButtonId();
        // Both groups share this method, so each group's yes id and no id is accepted for either
        // group.
        if (checked == R.id.feedback_theme_yes || checked == R.id.feedback_new_challenge_yes) {
            return 1;
        } else if (checked == R.id.feedback_theme_no || checked == R.id.feedback_new_challenge_no) {
            return 2;
        }
        return 0;
    }

    private void submit() {
        // The fields are filled before the completeness check, so an incomplete form still holds
        // the latest answers.
        form.didYouLikeChallengeTheme = readAnswer(themeGroup);
        form.didYouLikeChallengeThemeDetails = themeDetailsInput.getText().toString();
        form.readyForNewChallenge = readAnswer(newChallengeGroup);
        // A rating bar left at 0 keeps the form's "not given" value.
        form.crocodileUserRating = ratingBar.getRating() > 0 ? ratingBar.getRating() : -1f;
        form.finalFeedback = finalFeedbackInput.getText().toString();

        // The two questions and the rating must be answered before sending.
        if (form.didYouLikeChallengeTheme == 0 || form.readyForNewChallenge == 0 || form.crocodileUserRating < 0) {
            Toast.makeText(getActivity(), R.string.feedback_incomplete, Toast.LENGTH_LONG).show();
            return;
        }

        ((CorporateChallengeFeedbackActivity) requireActivity()).setProgressVisible(true);

        // Both callbacks hide the progress indicator first, so it is cleared on every outcome.
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                ((CorporateChallengeFeedbackActivity) requireActivity()).setProgressVisible(false);
                try {
                    JSONObject json = new JSONObject(response);
                    // Only an "error" of "0" counts as sent. A missing "error", any other code, or
                    // a body that does not parse all fall through to the generic error toast.
                    if (!json.isNull("error") && json.getString("error").equals("0")) {
                        Toast.makeText(getActivity(), R.string.feedback_sent, Toast.LENGTH_LONG).show();
                        // The challenge screen reloads on return and no longer offers feedback.
                        PublicationPrefs.setNeedsPublicationsRefresh(requireActivity(), true);
                        requireActivity().finish();
                        // Passing 0, 0 turns off the exit animation.
                        requireActivity().overridePendingTransition(0, 0);
                        return;
                    }
                } catch (JSONException e) {
                }
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String response) {
                ((CorporateChallengeFeedbackActivity) requireActivity()).setProgressVisible(false);
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        };

        new ChallengeApi(getActivity()).sendCorporateChallengeFeedback(listener, challengeUID, form);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only requests tagged corporateChallengeFeedbackTag are cancelled, so a reply cannot
        // arrive after the user has left the screen.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.corporateChallengeFeedbackTag);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        form = new CorporateChallengeFragmentFeedbackForm();
        // getStringExtra gives null when the extra is absent, and that value is sent as is.
        challengeUID = requireActivity().getIntent().getStringExtra("challengeUID");

        ((CorporateChallengeFeedbackActivity) requireActivity()).setToolbarTitle(R.string.feedback_title);

        themeGroup = view.findViewById(R.id.feedback_theme_group);
        themeDetailsInput = view.findViewById(R.id.feedback_theme_details);
        newChallengeGroup = view.findViewById(R.id.feedback_new_challenge_group);
        ratingBar = view.findViewById(R.id.feedback_rating);
        finalFeedbackInput = view.findViewById(R.id.feedback_final);

        MaterialButton submitButton = view.findViewById(R.id.feedback_submit);
        // Nothing is sent until the button is pressed. Each press re-reads all widgets and
        // overwrites the form.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }
}
