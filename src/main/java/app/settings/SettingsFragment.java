/*
 * Builds the account settings screen. onViewCreated binds every row, shows the username with an @
 * prefix, the cached challenges-won count and the avatar, and wires each row to open another
 * screen with a transition. Each onResume asks AccountApi for the user profile; a successful reply
 * stores the new count in UserSession and updates the label. Requests under
 * AccountApi.userProfileTag are cancelled on pause and destroy. Opening the camera is split
 * between openCamera, which builds cameraIntent, and launchCamera, which starts it.
 */
package app.settings;

import app.challenge.PublicationType;
import app.challenge.UserSession;

import app.challenge.UrlBuilder;

import app.challenge.HashtagUtils;

import app.request.RequestManager;

import api.AccountApi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.UserChallengesSettingsActivity;
import com.prirario.views.about.AboutAppActivity;
import com.prirario.views.account.AccountActivity;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.friends.blocked.Activity_Friends_Blocked;
import com.prirario.views.hiddenUsers.HiddenUsersActivity;
import com.prirario.views.settings.UserNotificationsSettingsActivity;
import com.prirario.views.termsAndPolicies.TermsAndPoliciesActivity;
import com.prirario.views.web.Activity_Web;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

   LinearLayout aboutRow;
   LinearLayout termsRow;
   LinearLayout challengesRow;
   LinearLayout helpRow;
   LinearLayout logoutRow;
   LinearLayout accountRow;
   LinearLayout pictureRow;
   LinearLayout notificationsRow;
   LinearLayout blockedRow;
   LinearLayout contactRow;
   LinearLayout hiddenUsersRow;
   /**
    * Written by openCamera and read by launchCamera, so openCamera has to run before launchCamera.
    */
   Intent cameraIntent;
   TextView nameText;
   ImageView avatarImage;
   private TextView titleText;
   private TextView challengesWonText;
   /**
    * Created in onViewCreated. onResume and the profile listener read it, and onViewCreated
    * precedes onResume in the fragment lifecycle.
    */
   UserSession userSession;

    public SettingsFragment() {
        super(R.layout.activity_settings);
    }

    /**
     * Cancels every request on the shared queue that carries AccountApi.userProfileTag, so a pause
     * or destroy drops pending profile requests.
     */
    private void cancelRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue()
                .cancelAll(AccountApi.userProfileTag);
    }

    /**
     * The count is inserted into the localized settings_txt_challenges_won format string. For
     * example, "5" yields that template with 5 filled in. requireActivity needs the fragment to
     * still be attached.
     */
    private void setChallengesWon(String nbChallengesWon) {
        Resources res = requireActivity().getResources();
        String rewardStr = String.format(res.getString(R.string.settings_txt_challenges_won), nbChallengesWon);
        challengesWonText.setText(rewardStr);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels outstanding profile requests, and onResume issues a fresh one.
        cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The count is re-fetched on every resume, so it reflects challenges won while other
        // screens were open.
        refreshChallengesWon();
        // The avatar is reloaded on resume only when consumePictureProfileUpdate returns true, for
        // example after the camera screen changed the picture.
        if (userSession.consumePictureProfileUpdate())
            loadAvatar();
        // The title is drawn in the app blue except on the first launch, when it is black.
        if (!MainActivity.isFirstLaunch())
            titleText.setTextColor(requireContext ().getResources().getColor(R.color.newBlue));
        else
            titleText.setTextColor(Color.BLACK);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up here, after the layout given to the constructor is inflated,
        // because every listener below depends on them.
        aboutRow = view.findViewById(R.id.settings_about_row);
        termsRow = view.findViewById(R.id.settings_terms_row);
        challengesRow = view.findViewById(R.id.settings_challenges_row);
        blockedRow = view.findViewById(R.id.settings_blocked_row);
        helpRow = view.findViewById(R.id.settings_help_row);

        logoutRow = view.findViewById(R.id.settings_logout_row);
        accountRow = view.findViewById(R.id.settings_account_row);
        pictureRow = view.findViewById(R.id.settings_picture_row);
        notificationsRow = view.findViewById(R.id.settings_notifications_row);
        contactRow = view.findViewById(R.id.settings_contact_row);
        hiddenUsersRow = view.findViewById(R.id.settings_hidden_players_row);
        nameText = view.findViewById(R.id.settings_txt_name);
        avatarImage = view.findViewById(R.id.settings_image_avatar);
        titleText = view.findViewById(R.id.settings_txt_title);
        challengesWonText = view.findViewById(R.id.settings_txt_nb_challenges_won);
        // The session is created before loadAvatar and the two label calls, because all three read
        // from it.
        userSession = new UserSession(getActivity());

        loadAvatar();

        nameText.setText(HashtagUtils.addAtPrefix(userSession.getUsername()));

        // The cached count is shown at once, and the network refresh started in onResume
        // overwrites it when a valid reply arrives.
        setChallengesWon(userSession.getNbChallengesWon());

        // Tapping the avatar and tapping the picture row both go through openCamera.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutAppActivity.class);
                startActivity(intent);
                // Forward navigation to native screens uses a right-in/left-out slide. The web
                // pages below use a top-in/bottom-out transition instead.
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        challengesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserChallengesSettingsActivity.class);
                startActivity(intent);
                requireActivity ().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        termsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermsAndPoliciesActivity.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        blockedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Activity_Friends_Blocked.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        helpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The localized help label is passed as url_name so the web screen can show it as
                // its title.
                String helpName = getResources().getString(R.string.settings_txt_help);
                Intent intent = new Intent(getActivity(), Activity_Web.class);
                intent.putExtra("url", "https://www.sample-site.example/help/");
                intent.putExtra("url_name", helpName);
                startActivity(intent);
                requireActivity ().overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out goes through a yes/no confirmation. The negative button has an empty
                // handler, so "no" just closes the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setMessage(R.string.settings_txt_logout);
                adb.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The host activity is finished and given a reverse slide, then a fresh
                        // UserSession performs the logout. The fragment is still attached at this
                        // point, so requireActivity still works.
                        requireActivity().finish();
                        requireActivity().overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        new UserSession(getActivity()).logout();
                    }
                });
                adb.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                adb.show();
            }
        });
        accountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        pictureRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserNotificationsSettingsActivity.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        contactRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Activity_Web.class);
                intent.putExtra("url", "https://www.sample-site.example/contact/");
                // Contact passes an empty url_name, unlike help, which passes its localized label.
                intent.putExtra("url_name", "");
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
        hiddenUsersRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HiddenUsersActivity.class);
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    public void openCamera () {
        // The value of PublicationType.PICTURE_PROFILE goes in the challenge_hashtag extra, which
        // is the only extra the camera screen receives here.
        cameraIntent = new Intent(getActivity(), CameraActivity.class);
        cameraIntent.putExtra("challenge_hashtag", PublicationType.PICTURE_PROFILE.getValue());

        launchCamera();
    }

    public void refreshChallengesWon() {
        // onFailure is empty, so a network failure leaves the label at whatever was last shown.
        AccountApi.AccountListener listener = new AccountApi.AccountListener() {
            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject res = new JSONObject(response);

                    // The reply is used only when "error" is present, non-null and equal to the
                    // string "0". For example, {"error":"0","profile":{"nbChallengesWon":"5"}}
                    // saves "5" and displays it, while "error":"1" changes nothing.
                    if ((!res.isNull("error")) && (res.getString("error").equals("0"))) {
                        JSONObject profile = res.getJSONObject("profile");

                        String nbChallengesWon = profile.getString("nbChallengesWon");

                        // Persisting the count before showing it lets the next onViewCreated
                        // display it before any network reply.
                        userSession.saveNbChallengesWon(nbChallengesWon);
                        setChallengesWon(nbChallengesWon);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing profile field is swallowed, and both the saved
                    // count and the label are left unchanged.
                    return;
                }
            }
        };

        new AccountApi(getActivity()).getUserProfile(listener);
    }

    public void launchCamera () {
        startActivity(cameraIntent);
        // Passing zero for both animations starts the camera with no transition.
        requireActivity().overridePendingTransition(0, 0);
    }

    public void loadAvatar() {
        // This local session shadows the field and is read fresh on each call.
        UserSession userSession = new UserSession(getActivity());

        // An empty stored picture skips the load, so the view keeps whatever image it already
        // shows.
        if (!Objects.equals(userSession.getPictureProfile(), "")) {
            // Glide ties the load to the activity's lifecycle. It crops the image to fill the
            // view, then masks it to a circle, showing the default player icon until the image
            // arrives.
            Glide.with(requireActivity())
                    .load(UrlBuilder.buildPictureUrl(userSession.getPictureProfile ()))
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.icon_default_player_picture)
                    .into(avatarImage);
        }
    }
}
