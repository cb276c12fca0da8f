/*
 * Holds the challenge screens' helpers and dialogs: static checks and string helpers, a stored
 * flag for refreshing the challenge list, and two list dialogs that fetch ranking or season data
 * through ChallengeApi and fill a ListView with rows parsed by Gson. Both list dialogs open with
 * their content hidden behind a progress bar. On success they swap in the list; on a request or
 * JSON failure they show a toast and close. An instance holds a context and a UserSession. Its
 * bindSunView sets a sun icon from a numeric string, and a tap on the icon either shows the time
 * left or, at 25 and above, opens showChallengeResult with the winner or the lost view.
 */
package app.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.model.Ranking;
import com.prirario.model.Season;
import com.prirario.model.Timeout;
import com.prirario.views.challenges.publications.PublicationViewActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import api.ChallengeApi;
import ranking.RankingAdapter;
import seasons.SeasonAdapter;

public class ChallengeDialogs {

    /**
     * Used to load resources, build dialogs and start activities. showChallengeResult casts it to
     * Activity, so an instance whose publication link is tapped needs an Activity context.
     */
    private Context context;
    /**
     * Session store used only to mark the who-won tutorial as seen.
     */
    private UserSession prefs;

    public ChallengeDialogs(Context context) {
        this.context = context;
        prefs = new UserSession(context);
    }

    /**
     * A winner needs a name and at least one like. Non-numeric likes throw
     * NumberFormatException, and a null argument throws NullPointerException.
     */
    public static boolean hasWinner(String winnerUsername, String winnerLikes) {
        return !winnerUsername.equals("") && Integer.parseInt(winnerLikes) > 0;
    }

    /**
     * Compares only against the empty string, so whitespace counts as content and null throws
     * NullPointerException.
     */
    public static boolean isNotEmpty(String text) {
        return !text.equals("");
    }

    /**
     * Calls equals on flag, so a null flag throws NullPointerException.
     */
    public static boolean isFlagSet(String flag) {
        return flag.equals(Subscription.SUBSCRIBE.getValue());
    }

    /**
     * Accepts exactly eight ASCII letters or digits: "ab12CD34" matches, while "ab12CD3" (seven
     * characters) and "ab12-D34" fail. The pattern is compiled again on every call.
     */
    public static boolean isValidCode(String code) {
        String regex = "^[a-zA-Z0-9]{8}$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(code);

        return matcher.matches();
    }

    /**
     * Tests equality with 25 only, whereas bindSunView treats every value of 25 or more as
     * unlimited.
     */
    public static boolean isUnlimited(int sun) {
        return sun == 25;
    }

    /**
     * Reads the flag from the private "challenge" preferences file (mode 0), and returns false
     * until setNeedsListRefresh has stored a value.
     */
    public static boolean needsListRefresh(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("challenge", 0);

        return prefs.getBoolean("needChallengesListRefresh", false);
    }

    public static void setNeedsListRefresh(Context context, boolean bool) {
        SharedPreferences prefs = context.getSharedPreferences("challenge", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("needChallengesListRefresh", bool);
        // commit writes synchronously, so a following needsListRefresh call sees the new value.
        // Its boolean result is not checked.
        editor.commit();
    }

    /**
     * Builds a ChallengePublic that carries only an id and a hashtag; its other fields keep their
     * defaults.
     */
    public static ChallengePublic makeChallenge(int cid, String hashtag) {
        ChallengePublic ch = new ChallengePublic();
        ch.cid = cid;
        ch.hashtag = hashtag;

        return ch;
    }

    /**
     * Removes at most one leading "#": "#tag" gives "tag", "##tag" gives "#tag", and "tag" comes
     * back unchanged.
     */
    public static String stripHash(String value) {
        return value.startsWith("#") ? value.substring(1) : value;
    }

    /**
     * Creates a new ChallengeApi on each call and hands the listener through, so the outcome
     * arrives only through that listener.
     */
    public void deleteChallenge(ChallengeApi.ChallengeListener listener, String cid) {
        ChallengeApi api = new ChallengeApi(context);
        api.deleteChallenge(listener, cid);
    }

    /**
     * Picks the format by the largest unit that is above zero, and uses the singular string when
     * that unit is exactly 1. For example, 0 days, 1 hour and 20 minutes uses
     * TimeoutChallengeHourMinutes with "1" and "20". When days and hours are both zero and minutes
     * are 1 or less, including 0 or negative, the last branch is used.
     */
    public static String formatTimeLeft(Context c, Timeout timeout) {
        Resources res = c.getResources();

        if (timeout.daysLeft > 1) {
            return String.format(res.getString(R.string.TimeoutChallengeDaysHours), String.valueOf(timeout.daysLeft), String.valueOf(timeout.hoursLeft));
        } else if (timeout.daysLeft == 1) {
            return String.format(res.getString(R.string.TimeoutChallengeDayHours), String.valueOf(timeout.daysLeft), String.valueOf(timeout.hoursLeft));
        } else if (timeout.hoursLeft > 1) {
            return String.format(res.getString(R.string.TimeoutChallengeHoursMinutes), String.valueOf(timeout.hoursLeft), String.valueOf(timeout.minutesLeft));
        } else if (timeout.hoursLeft == 1) {
            return String.format(res.getString(R.string.TimeoutChallengeHourMinutes), String.valueOf(timeout.hoursLeft), String.valueOf(timeout.minutesLeft));
        } else if (timeout.minutesLeft > 1) {
            return String.format(res.getString(R.string.TimeoutChallengeMinutesSeconds), String.valueOf(timeout.minutesLeft), String.valueOf(timeout.secondsLeft));
        } else {
            return String.format(res.getString(R.string.TimeoutChallengeMinuteSeconds), String.valueOf(timeout.minutesLeft), String.valueOf(timeout.secondsLeft));
        }
    }

    /**
     * Inflates the ranking layout and shows a cancelable dialog in which only the progress bar is
     * visible, then requests the ranking for cid. On success, the "challengeRanking" array is
     * parsed into a RankingAdapter, and the list, text block and title are revealed. A
     * JSONException, such as a missing key, or a failed request shows a toast and dismisses the
     * dialog.
     */
    public static void showRankingDialog(final Context context, final String cid, final String title) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.challenge_ranking_list, null);

        final LinearProgressIndicator progressIndicator = view.findViewById(R.id.customProgressBar);
        final LinearLayout framelayout = view.findViewById(R.id.frame_layout);
        final LinearLayout frameText = view.findViewById(R.id.text_layout);
        final TextView tvTitle = (TextView) view.findViewById(R.id.title);

        progressIndicator.setVisibility(View.VISIBLE);
        framelayout.setVisibility(View.GONE);
        frameText.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);

        // Created before the listener so that both callbacks can dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setView(view);

        final ChallengeApi.ChallengeListener challengeListener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String jsonPublications = object.getJSONArray("challengeRanking").toString();

                    Gson gson = new Gson();
                    List<Ranking> rankingControllers = gson.fromJson(jsonPublications, new TypeToken<List<Ranking>>() {
                    }.getType());

                    ListView listViewRanking = (ListView) view.findViewById(R.id.publication_ranking_list);
                    RankingAdapter adapter = new RankingAdapter(context, rankingControllers);
                    listViewRanking.setAdapter(adapter);

                    progressIndicator.setVisibility(View.GONE);
                    framelayout.setVisibility(View.VISIBLE);
                    frameText.setVisibility(View.VISIBLE);

                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(title);
                } catch (JSONException exception) {
                    Toast.makeText(context, R.string.AlertNewMail, Toast.LENGTH_LONG).show();
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(context, R.string.AlertNewMail, Toast.LENGTH_LONG).show();
                alertDialog.dismiss();
            }
        };

        ChallengeApi api = new ChallengeApi(context);
        api.getCorporateChallengeRanking(challengeListener, cid);
        // Shown after the request is started; the content stays hidden until onSuccess runs.
        alertDialog.show();
    }

    /**
     * Works like showRankingDialog, but reads the "seasons" array into a SeasonAdapter and has no
     * title to fill.
     */
    public static void showSeasonsDialog(final Context context, final String challengeCid) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.challenge_seasons_list, null);

        final LinearProgressIndicator progressIndicator = view.findViewById(R.id.customProgressBar);
        final LinearLayout framelayout = view.findViewById(R.id.frame_layout);
        final LinearLayout frameText = view.findViewById(R.id.text_layout);

        progressIndicator.setVisibility(View.VISIBLE);
        framelayout.setVisibility(View.GONE);
        frameText.setVisibility(View.GONE);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setView(view);

        final ChallengeApi.ChallengeListener challengeListener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String jsonPublications = object.getJSONArray("seasons").toString();

                    Gson gson = new Gson();
                    List<Season> seasonControllers = gson.fromJson(jsonPublications, new TypeToken<List<Season>>() {
                    }.getType());

                    // The seasons layout reuses the publication_ranking_list id for its list.
                    ListView listViewRanking = (ListView) view.findViewById(R.id.publication_ranking_list);
                    SeasonAdapter adapter = new SeasonAdapter(context, seasonControllers);
                    listViewRanking.setAdapter(adapter);

                    progressIndicator.setVisibility(View.GONE);
                    framelayout.setVisibility(View.VISIBLE);
                    frameText.setVisibility(View.VISIBLE);
                } catch (JSONException exception) {
                    Toast.makeText(context, R.string.AlertNewMail, Toast.LENGTH_LONG).show();
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(context, R.string.AlertNewMail, Toast.LENGTH_LONG).show();
                alertDialog.dismiss();
            }
        };

        ChallengeApi api = new ChallengeApi(context);
        api.getSeasonsChallenge(challengeListener, challengeCid);

        alertDialog.show();
    }

    /**
     * Sets the sun icon from suns and wires its tap. A null or empty suns uses img_sun_25 and
     * counts as 25. Below 25, a tap shows the time left from timeout as a toast. At 25 or more, a
     * tap opens showChallengeResult, and when iconClickAnimation is set and there is a winner the
     * icon also plays a popup animation.
     */
    public void bindSunView(final String suns, final ImageView sunView, final String winnerUsername, final String winnerLikes, final String publicationPath, final LayoutInflater inflater, final boolean iconClickAnimation, Timeout timeout) {
        int defaultSun;

        if (suns != null && !suns.isEmpty()) {
            // Non-numeric text throws NumberFormatException here.
            defaultSun = Integer.parseInt(suns);
            String sunSrc;

            // Both branches look up the drawable named "img_sun_" plus the raw text by name in the
            // app's package, so "11" gives img_sun_11. A name with no matching drawable yields id
            // 0.
            if (defaultSun < 25) {
                sunSrc = "img_sun_" + suns;
                int id = context.getResources().getIdentifier(sunSrc, "drawable", "com.prirario");
                sunView.setBackgroundResource(id);
            } else {
                sunSrc = "img_sun_" + suns;
                int id = context.getResources().getIdentifier(sunSrc, "drawable", "com.prirario");
                sunView.setBackgroundResource(id);
            }
        } else {
            sunView.setBackgroundResource(R.drawable.img_sun_25);
            defaultSun = 25;
        }

        final String sunText;
        int sun = defaultSun;

        if (sun < 25) {
            // Suns come in groups of eight; the shown number is the position inside the group
            sun = (sun >= 1 && sun <= 8) ? 0 : (sun > 8 && sun <= 16) ? 8 : (sun > 16 && sun <= 24) ? 16 : 0;
            // Parses the original string again rather than using sun. For example, "11" maps sun
            // to 8 and shows "3", and "24" maps sun to 16 and shows "8". "0" or a negative value
            // keeps sun at 0 and shows the number itself.
            sunText = Integer.toString(Integer.parseInt(suns) - sun);
        } else {
            sunText = "unlimited";
            // Only animates when the challenge has a winner.
            if (iconClickAnimation && hasWinner(winnerUsername, winnerLikes)) {
                sunView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.icon_popup_anim));

                // Clears the popup animation after 2000 ms. The 20 ms ticks do nothing, and any
                // exception from clearing is ignored.
                CountDownTimer cdt = new CountDownTimer(2000, 20) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        try {
                            sunView.clearAnimation();
                        } catch (Exception ex) {
                        }
                    }
                };

                cdt.start();
            }
        }

        sunView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sunText is fixed when the listener is bound, so the branch taken never changes
                // for this view.
                if (sunText.equals("unlimited")) {
                    showChallengeResult(inflater, winnerUsername, winnerLikes, publicationPath);
                } else {
                    // The Timeout fields are read at tap time, so changes made to that object
                    // after binding are reflected.
                    String text = formatTimeLeft(context, timeout);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A winner (see hasWinner) is shown with their likes. Anything else shows the lost view.
     */
    public void showChallengeResult(LayoutInflater inflater, final String winnerUsername, final String winnerLikes, final String publicationPath) {
        final View view = inflater.inflate(R.layout.alert_challenge_dialog, null);

        final TextView tvRIP = (TextView) view.findViewById(R.id.tv_rip);
        final TextView tvCSent = (TextView) view.findViewById(R.id.tv_challenge_sent);
        final TextView tvHashtag = (TextView) view.findViewById(R.id.tv_challenge_hashtag);
        final TextView tvCompleted = (TextView) view.findViewById(R.id.tv_completed);
        final TextView tvCLost = (TextView) view.findViewById(R.id.tv_challenge_lost);
        final LinearLayout layout = view.findViewById(R.id.challenge_dialog_layout);
        final TextView tvViewPublications = (TextView) view.findViewById(R.id.tv_view_publications);
        final Resources resources = view.getResources();

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setView(view);

        if (hasWinner(winnerUsername, winnerLikes)) {
            // Marks the who-won tutorial as seen the first time a winner is shown; the check skips
            // the write on later views.
            if (!prefs.isTutorialSeen(UserSession.TutorialType.WHO_WON_CHALLENGE_TUTORIAL)) {
                prefs.setTutorialSeen(UserSession.TutorialType.WHO_WON_CHALLENGE_TUTORIAL);
            }

            tvCSent.setVisibility(View.VISIBLE);
            tvHashtag.setVisibility(View.VISIBLE);
            tvCompleted.setVisibility(View.VISIBLE);

            tvHashtag.setText(HashtagUtils.addAtPrefix(winnerUsername));
            tvCompleted.setText("\uD83D\uDC4D" + " " + winnerLikes);
        } else {
            tvCLost.setVisibility(View.VISIBLE);
            // In the lost case only tvCLost is made visible and tvRIP gets its text; the winner
            // views keep the visibility set in the layout.
            tvRIP.setText("R I P");
        }

        // A null publicationPath throws NullPointerException in isNotEmpty. An empty one leaves
        // the link hidden.
        if (isNotEmpty(publicationPath)) {
            tvViewPublications.setVisibility(View.VISIBLE);

            tvViewPublications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PublicationViewActivity.class);
                    intent.putExtra("publicationPath", publicationPath);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(0, 0);

                    alertDialog.dismiss();
                }
            });
        }

        // Bound in both the winner and the lost case. A tap opens ChallengeDialog for
        // winnerUsername and closes this dialog.
        tvHashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChallengeDialog challengeDialog = new ChallengeDialog(context);
                challengeDialog.showDialog(winnerUsername, inflater);

                alertDialog.dismiss();
            }
        });

        // Tapping the dialog's main layout also closes it, along with touches outside.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Fixed key strings for a challenge's id, hashtag and description, read through getValue.
     */
    public enum ChallengeKey {
        ID("challenge_cid"),
        HASHTAG("challenge_hashtag"),
        DESCRIPTION("challenge_description");

        private String value;

        ChallengeKey(String s) {
            value = s;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The subscription state is compared as the strings "0" and "1", and isFlagSet matches only
     * "1".
     */
    public enum Subscription {
        UNSUBSCRIBE("0"),
        SUBSCRIBE("1");

        private String value;

        Subscription(String s) {
            value = s;
        }

        public String getValue() {
            return value;
        }
    }
}
