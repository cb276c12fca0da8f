/*
 * Shows one corporate challenge from the arguments CorporateCodeFragment passes: the challenge,
 * support contact, banner path and code. onViewCreated reads them, registers the help menu, sets
 * the activity title, binds the views and fills them through updateViews. If the user is already
 * subscribed, the button opens PublicationsActivity. Otherwise it sends a subscribe request with
 * the stored code, and the server's error number decides the outcome: open publications, offer to
 * email support, or show a generic error. Subscribe requests are cancelled by tag on pause and
 * destroy.
 */
package com.prirario.views.challenges.corporate;

import app.challenge.ChallengeDialogs;
import app.challenge.PublicationPrefs;
import app.challenge.UrlBuilder;

import app.request.RequestManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.model.CommonResponseApi;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;

import api.ChallengeApi;

import support.HelpFragment;

import java.util.Objects;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CorporateChallengeDetailFragment extends Fragment {
    private ChallengePublic challenge;
    private String supportContact;
    private String pathBanner;
    private String challengeCode;
    private MaterialButton subscribeButton;
    private TextView hashtagView;
    private TextView descriptionView;
    private TextView subscriptionsView;
    private ImageView bannerView;
    private MenuHost menuHost;

    public CorporateChallengeDetailFragment() {
        // Passing the layout to the Fragment constructor lets the framework inflate it, so no
        // onCreateView override is needed.
        super(R.layout.fragment_corporate_challenge_detail);
    }

    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_corporate_help, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_help) {
                    showHelpFragment();
                }

                // Returning false leaves the selection unconsumed, so other menu handlers still
                // get the event.
                return false;
            }
        };

        // Binding the provider to the view lifecycle removes it when the view is destroyed, so
        // coming back to this screen does not add a second help item.
        menuHost.addMenuProvider(menuProvider, getViewLifecycleOwner());
    }

    private void showHelpFragment() {
        // Help replaces this screen on the back stack, so the activity's handleBack pops back
        // here.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HelpFragment.class, null)
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Passes UID, cid (as a string) and hashtag to PublicationsActivity, then finishes the host
     * activity so Back from publications does not return to the corporate flow.
     */
    private void openPublications(ChallengePublic challege) {
        Intent intent = new Intent(getActivity(), PublicationsActivity.class);
        intent.putExtra(ChallengeDetailFragment.challengeUidKey, challege.challengeUID);
        intent.putExtra("challenge_cid", String.valueOf(challege.cid));
        intent.putExtra("challenge_hashtag", challege.hashtag);
        startActivity(intent);
        requireActivity().overridePendingTransition(2130772013, 2130772020);

        requireActivity().finish();
        // Close without an exit animation.
        requireActivity().overridePendingTransition(0, 0);
    }

    private void cancelPendingRequests() {
        // Cancelling by the subscribe tag drops queued requests, so their callbacks do not run
        // once the user has left the screen.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribeChallengeTag);
    }

    private void sendEmail(String email) {
        String[] TO = {email};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with mailto data limits the chooser to email apps, which get the support
        // address, a subscribe-failure subject and an empty body.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.corporate_challenge_full_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(emailIntent);
    }

    private void subscribe(ChallengePublic challege) {
        ChallengeApi.ChallengeListener subscribeListener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                CommonResponseApi result = gson.fromJson(response, CommonResponseApi.class);
                // The integer error code picks the branch: 0 means subscribed, 3 means the
                // challenge is full, and any other value gets the generic error.
                int error = result.error;

                if (error == 0) {
                    PublicationPrefs.setNeedsPublicationsRefresh(requireActivity(), true);
                    // These flags ask the publications and challenge-list screens to reload, since
                    // the subscription changed their data.
                    ChallengeDialogs.setNeedsListRefresh(requireActivity(), true);
                    Toast.makeText(getActivity(), String.format(getString(R.string.challenge_subscribed_toast), challege.hashtag), Toast.LENGTH_LONG).show();

                    openPublications(challege);
                } else if (error == 3) {
                    // For a full challenge, a dialog offers to email supportContact. The cancel
                    // button's empty listener means the dialog just closes.
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.corporate_challenge_full_title)
                            .setMessage(R.string.corporate_challenge_full_message)
                            .setPositiveButton(R.string.corporate_email_support, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                                    sendEmail(supportContact);
                                }
                            })
                            .setNegativeButton(R.string.corporate_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@SuppressWarnings("unused") String response) {
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        };

        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        // The code entered on the previous screen goes with the request alongside the challenge
        // UID.
        challengeApi.subscribeChallenge(subscribeListener, challege.challengeUID,
                ChallengeDialogs.Subscription.SUBSCRIBE, challengeCode);
    }

    private void updateViews() {
        hashtagView.setText(challenge.hashtag);
        descriptionView.setText(challenge.description);
        subscriptionsView.setText(formatSubscriptions(challenge.subscriptions));
        // The button label follows the same subscription flag that the click listener checks, so
        // the text always matches the action.
        subscribeButton.setText(challenge.isUserSubscribedChallenge ? R.string.corporate_see_publications : R.string.corporate_subscribe);

        // The banner is only loaded when the path is not empty, and UrlBuilder turns the path into
        // a full picture URL.
        if (!Objects.equals(pathBanner, "")) {
            Glide.with(requireActivity())
                    .load(UrlBuilder.buildPictureUrl(pathBanner))
                    .into(bannerView);
        }
    }

    /**
     * For 1 this uses corporate_participant_one with "1"; for 0 or 5 it uses
     * corporate_participants_many with that number.
     */
    private String formatSubscriptions(int subscriptions) {
        if (subscriptions == 1) {
            return String.format(getString(R.string.corporate_participant_one), String.valueOf(subscriptions));
        } else {
            return String.format(getString(R.string.corporate_participants_many), String.valueOf(subscriptions));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingRequests(); // Cancel pending requests when leaving this screen
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelPendingRequests(); // Cancel pending requests when leaving this screen
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity serves as MenuHost, so the help item appears in its toolbar.
        menuHost = getActivity();

        setupMenu();

        // requireArguments throws if the fragment was created without a Bundle, so this screen
        // must be opened through CorporateCodeFragment.openChallengeDetail.
        challenge = (ChallengePublic) requireArguments().getSerializable(CorporateChallengeActivity.challengeKey);
        supportContact = requireArguments().getString(CorporateChallengeActivity.supportContactKey);
        pathBanner = requireArguments().getString(CorporateChallengeActivity.challengePathBannerKey);
        challengeCode = requireArguments().getString(CorporateChallengeActivity.challengeCodeKey);

        ((CorporateChallengeActivity) requireActivity()).setToolbarTitle(R.string.corporate_challenge_title);

        hashtagView = view.findViewById(R.id.corporate_hashtag);
        descriptionView = view.findViewById(R.id.corporate_description);
        subscriptionsView = view.findViewById(R.id.corporate_subscriptions);
        bannerView = view.findViewById(R.id.corporate_banner);
        subscribeButton = view.findViewById(R.id.corporate_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once subscribed the user is taken to publications, and not subscribed triggers
                // the subscribe request.
                if (challenge.isUserSubscribedChallenge) {
                    openPublications(challenge);
                } else {
                    subscribe(challenge);
                }
            }
        });

        updateViews();
    }
}
