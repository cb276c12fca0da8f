/*
 * Shows the first banner challenge of ChallengeApi's banner request. onViewCreated finds the
 * views, casts the host to MainActivity to hide its action layout and set the title (so the
 * fragment only works inside MainActivity), and starts the load. A reply's first "data" element is
 * parsed into a Banner, which fills the picture and hashtag and makes the whole view open
 * PublicationsActivity. onDestroyView cancels pending requests by tag on the shared queue.
 */
package best;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import api.ChallengeApi;
import app.request.RequestManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.model.Banner;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Best challenge overlay of the discover tab: the challenge the server puts forward (the first
 * banner challenge), its picture and hashtag; a tap opens its publications.
 */
public class BestChallengeFragment extends Fragment {

    private ImageView pictureView;
    private TextView hashtagView;
    private TextView statusView;

    public BestChallengeFragment() {
        super(R.layout.fragment_best_challenge);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pictureView = view.findViewById(R.id.best_challenge_picture);
        hashtagView = view.findViewById(R.id.best_challenge_hashtag);
        statusView = view.findViewById(R.id.best_challenge_status);

        ((MainActivity) requireActivity()).setActionLayoutVisible(false);
        ((MainActivity) requireActivity()).setTitle(getString(R.string.best_challenge_title));

        // Runs each time the view is created, so a recreated view fetches the banner again.
        loadBestChallenge();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled Volley requests deliver no callback, so no reply reaches views that are gone.
        // Any other banner request with this tag still pending on the shared queue is cancelled
        // too.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.bannerChallengesTag);
    }

    private void loadBestChallenge() {
        // Stays until the reply arrives. It is cleared on success and replaced on failure.
        statusView.setText(R.string.best_challenge_loading);
        new ChallengeApi(getActivity()).getBannerChallenges(new ChallengeApi.BannerListener() {
            @Override
            public void onFailure(String error) {
                // The picture and hashtag stay empty, and the view gets no click listener.
                statusView.setText(R.string.best_challenge_error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Missing "data" or an empty array throws JSONException, which the catch turns
                    // into the error text. For example, {"data":[]} ends there.
                    final Banner banner = new Gson().fromJson(
                            jsonObject.getJSONArray("data").getJSONObject(0).toString(), Banner.class);
                    statusView.setText("");
                    hashtagView.setText(banner.challenge.hashTag);
                    Glide.with(requireActivity()).load(banner.fileUrl).into(pictureView);
                    // The whole overlay becomes the tap target, set only once a banner has been
                    // parsed.
                    requireView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), PublicationsActivity.class);
                            // The id is sent as a String, not a number.
                            intent.putExtra("challenge_cid", String.valueOf(banner.challenge.id));
                            intent.putExtra("challenge_hashtag", banner.challenge.hashTag);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    statusView.setText(R.string.best_challenge_error);
                }
            }
        });
    }
}
