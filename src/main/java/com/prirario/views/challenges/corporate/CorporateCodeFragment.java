/*
 * First screen of the corporate flow: the user enters a code, which is checked locally with
 * ChallengeDialogs.isValidCode and then sent through joinCorporateChallenge. The host activity's
 * progress bar is shown while the request runs and hidden in both callbacks. On error "0" the
 * response's challenge object becomes a ChallengePublic, and the support contact and banner path
 * are kept in fields. This fragment is then replaced on the back stack by
 * CorporateChallengeDetailFragment with those values as arguments. Join requests are cancelled by
 * tag on pause and destroy.
 */
package com.prirario.views.challenges.corporate;

import app.challenge.ChallengeDialogs;

import app.request.RequestManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.views.web.Activity_Web;

import api.ChallengeApi;

import support.HelpFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CorporateCodeFragment extends Fragment {
    private MaterialButton submitButton;
    private MaterialButton businessButton;
    private TextInputLayout codeInputLayout;
    private MenuHost menuHost;
    private String supportContact;
    private String pathBanner;

    public CorporateCodeFragment() {
        super(R.layout.fragment_corporate_code);
    }

    /**
     * Casting the host means this fragment only works inside CorporateChallengeActivity.
     */
    private void fetchChallenge(String challengeCode) {
        ((CorporateChallengeActivity) requireActivity()).setProgressVisible(true);

        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // The error field is read as a string. If it is missing or null, no toast
                    // appears and nothing opens, and only the progress bar is hidden.
                    if (!json.isNull("error")) {
                        String error = json.getString("error");

                        if (error.equals("0")) {
                            JSONObject jsonObject = json.getJSONObject("challenge");

                            ChallengePublic cp = new ChallengePublic();
                            // cid arrives as a string and is parsed, while subscriptions and
                            // isUserSubscribed are read as their own JSON types.
                            cp.cid = Integer.parseInt(jsonObject.getString("cid"));
                            cp.challengeUID = jsonObject.getString("uId");
                            cp.hashtag = jsonObject.getString("hashtag");
                            cp.description = jsonObject.getString("description");
                            cp.subscriptions = jsonObject.getInt("subscriptions");
                            cp.isUserSubscribedChallenge = jsonObject.getBoolean("isUserSubscribed");
                            // Kept in fields so openChallengeDetail, called next, can put them in
                            // the detail screen's arguments.
                            supportContact = jsonObject.getString("supportContact");
                            pathBanner = jsonObject.getString("pathBanner");

                            openChallengeDetail(cp, challengeCode);
                        } else if (error.equals("2")) {
                            // Error "2" from the server gets the same invalid-code message as a
                            // code that fails the local check.
                            Toast.makeText(getActivity(), R.string.corporate_code_invalid, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                }

                ((CorporateChallengeActivity) requireActivity()).setProgressVisible(false);
            }

            @Override
            public void onFailure(@SuppressWarnings("unused") String response) {
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                ((CorporateChallengeActivity) requireActivity()).setProgressVisible(false);
            }
        };

        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        challengeApi.joinCorporateChallenge(listener, challengeCode);
    }

    private void submitCode() {
        //noinspection ConstantConditions
        String challengeCode = codeInputLayout.getEditText().getText().toString();

        // The local format check stops malformed codes before any network request is sent.
        if (ChallengeDialogs.isValidCode(challengeCode)) {
            fetchChallenge(challengeCode);
        } else {
            Toast.makeText(getActivity(), R.string.corporate_code_invalid, Toast.LENGTH_LONG).show();
        }
    }

    private void showHelpFragment() {
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HelpFragment.class, null)
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The Bundle keys are CorporateChallengeActivity's constants, which the detail fragment reads
     * back in onViewCreated.
     */
    private void openChallengeDetail(ChallengePublic cp, String code) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CorporateChallengeActivity.challengeKey, cp);
        bundle.putString(CorporateChallengeActivity.supportContactKey, supportContact);
        bundle.putString(CorporateChallengeActivity.challengePathBannerKey, pathBanner);
        bundle.putString(CorporateChallengeActivity.challengeCodeKey, code);

        // Pushed onto the back stack, so Back from the detail screen returns here.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, CorporateChallengeDetailFragment.class, bundle)
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit();
    }

    private void cancelPendingRequests() {
        // Cancelling by the join tag stops callbacks that would otherwise run against a fragment
        // that has left the screen.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.joinCorporateChallengeTag);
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

                // Returning false leaves the event unconsumed for other handlers.
                return false;
            }
        };

        // Bound to the view lifecycle, so the provider is removed with the view and not added
        // twice.
        menuHost.addMenuProvider(menuProvider, getViewLifecycleOwner());
    }

    private void setupBusinessLink() {
        businessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the web activity with the address under "url" and its display name under
                // "url_name".
                Intent intent = new Intent(getActivity(), Activity_Web.class);
                intent.putExtra("url", "https://business.example");
                intent.putExtra("url_name", "Business");
                startActivity(intent);
                requireActivity().overridePendingTransition(2130772013, 2130772020);
            }
        });
    }

    private void setupClickListeners() {
        // The field's end icon and the submit button both run submitCode, so either one sends the
        // code.
        codeInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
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

        // The host activity provides the MenuHost that setupMenu registers with, so it must be set
        // before that call.
        menuHost = getActivity();

        setupMenu();

        codeInputLayout = view.findViewById(R.id.corporate_code_input);
        submitButton = view.findViewById(R.id.corporate_submit_button);
        businessButton = view.findViewById(R.id.corporate_business_button);

        ((CorporateChallengeActivity) requireActivity()).setToolbarTitle(R.string.corporate_code_title);

        setupClickListeners();
        setupBusinessLink();
    }
}
