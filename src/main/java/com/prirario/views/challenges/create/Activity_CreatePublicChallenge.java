/*
 * Lets the user enter a title, a description and a category for a new public challenge, built on
 * the media chosen on the previous screen; onCreate reads that media's details from intent extras.
 * Every edit to either text field runs afterTextChanged, which enables the toolbar submit item
 * only when the title fits namePattern and both lengths are in range. Submitting swaps the item
 * for a progress view and starts ChallengeCheckTask, which checks the server off the main thread
 * and calls uploadChallenge on a 200 reply. On failure the task restores the item, shows a toast
 * and posts a notification.
 */
package com.prirario.views.challenges.create;

import app.challenge.ChallengeDialogs;
import app.challenge.PublicationType;
import app.request.UserApi;

import com.prirario.R;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.ChipGroup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Activity_CreatePublicChallenge extends AppCompatActivity implements TextWatcher {

    private Uri mediaUri;
    private MenuItem submitMenuItem;
    private EditText titleInput;
    private EditText descriptionInput;
    private String challengeType;
    private String challengeHashtag;
    private String urlChallengeMoviePictureId;
    private String challengeMoviePictureId;
    private String pictureExtension;
    private String pictureOrientation;
    private String pictureIdRename;
    private String pictureSize;
    private Double latitude;
    private Double longitude;
    private long timestamp = 0;
    private Menu optionsMenu;
    private InputMethodManager titleInputMethod;
    private InputMethodManager descriptionInputMethod;
    private int selectedCategory = -1;
    private String fileType;
    /**
     * Accepts only ASCII letters, digits and underscores, 1 to 50 of them, with nothing else
     * before or after: "my_challenge_1" passes, and "my challenge" fails on the space.
     */
    final String namePattern = "^[A-Za-z0-9\\_]{1,50}$"; //Patternnn to validate challenge name.

    /**
     * Undoes what the submit branch of onOptionsItemSelected sets up: it collapses and removes the
     * progress view so the plain submit item shows again. It relies on submitMenuItem having been
     * stored by that branch.
     */
    private void resetSubmitAction() {

        submitMenuItem.collapseActionView();
        submitMenuItem.setActionView(null);

    }

    /**
     * String.matches needs the whole string to match the pattern. A null text throws
     * NullPointerException.
     */
    public static boolean matchesPattern(String pattern, String text) {
         return text.matches(pattern);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_challenge);

        Toolbar toolbar = findViewById(R.id.toolbar);

        //================================================================
        // Custom toolbar title, defined in titular XML
        //================================================================
        TextView titleTxt = toolbar.findViewById(R.id.titleToolbar);
        titleTxt.setText(R.string.button_create_new_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Enable back button.
        getSupportActionBar().setDisplayShowHomeEnabled(true)
                ;
        getSupportActionBar().setDisplayShowTitleEnabled(false); //Remove title from toolbar.

        //================================================================
        // Get the variables from the intent from the last Activity.
        //================================================================

        Intent intent = getIntent();
        mediaUri = intent.getData();
        challengeHashtag = intent.getStringExtra("challenge_hashtag");
        urlChallengeMoviePictureId = intent.getStringExtra("url_challenge_movie_picture_id");
        challengeMoviePictureId = intent.getStringExtra("challenge_movie_picture_id");
        pictureExtension = intent.getStringExtra("challenge_movie_picture_extension");
        pictureOrientation = intent.getStringExtra("challenge_movie_picture_orientation");
        pictureIdRename = intent.getStringExtra("challenge_movie_picture_id_rename");
        pictureSize = intent.getStringExtra("challenge_movie_picture_size");
        // getDoubleExtra gives 0 when the extra is missing, so latitude and longitude are never
        // null here even though the fields are Double.
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        fileType = intent.getStringExtra("fileType");

        titleInput = (EditText) findViewById(R.id.new_challenge_title);
        // Both fields report to this activity's TextWatcher methods, so an edit in either one
        // re-runs the whole check in afterTextChanged.
        titleInput.addTextChangedListener(this);

        descriptionInput = (EditText) findViewById(R.id.new_challenge_description);
        descriptionInput.addTextChangedListener(this);

        // Both managers come from the same system service; each is used only to hide the keyboard
        // from its own field's window.
        titleInputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        descriptionInputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Maps the media type to the code sent with the challenge: "video" gives "2", and any
        // other value or a missing extra gives "1". getTypeLabel turns "2" back into the video
        // label and "1" into the image label.
        if(fileType != null) {
            if (fileType.equals("video")) {
                this.challengeType = "2";
            }
            else {
                this.challengeType = "1";
            }
        } else {
            this.challengeType = "1";
        }

        setupCategoryChips();
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The length limits use the raw title, but the pattern uses the trimmed one. For example,
        // " abc " passes the pattern as "abc" and counts 5 characters against the 1 to 50 range.
        int titleInputLenght = titleInput.getText().toString().length();
        String titleInputText = titleInput.getText().toString().trim();
        int descriptionInputLenght = descriptionInput.getText().toString().length();

        if(matchesPattern(namePattern,titleInputText)){
            // The description needs 1 to 255 characters with spaces counted, so a single space is
            // enough.
            if (titleInputLenght >= 1 && titleInputLenght <= 50 && descriptionInputLenght >= 1 && descriptionInputLenght <= 255) {
                optionsMenu.findItem(R.id.action_submit).setEnabled(true);
            }
            else {
                optionsMenu.findItem(R.id.action_submit).setEnabled(false);
            }
        } else {
            optionsMenu.findItem(R.id.action_submit).setEnabled(false);
            // Only a failed pattern sets an error on the title. An empty title also lands here,
            // because the pattern needs at least one character.
            titleInput.setError(getString(R.string.invalid_challenge_name));
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of calling super. Only the positive button finishes
        // the activity; the negative one just lets the dialog close.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_alert_dialog);
        builder.setPositiveButton(R.string.button_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.button_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing (dismiss dialog, remain in activity)
            }
        });

        builder.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_create_challenge, menu);

        // Keeps the menu so afterTextChanged can toggle the submit item later. The item starts
        // disabled until the fields pass that check.
        optionsMenu = menu;
        MenuItem doneItem = optionsMenu.findItem(R.id.action_submit);
        doneItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Check that the server is reachable, then send the title, description and category
        // to create the challenge.
        switch (id) {
            case R.id.action_submit:
                // Stores the item so resetSubmitAction can restore it, then shows a progress view
                // in its place while the check runs.
                submitMenuItem = item;
                submitMenuItem.setActionView(R.layout.progress_submit_action);
                submitMenuItem.expandActionView();

                // Hides the keyboard from both fields before the network check starts.
                titleInputMethod.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                descriptionInputMethod.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);

                // A new task is created on each submit because an AsyncTask instance can be
                // executed only once.
                ChallengeCheckTask challengeCheckTask = new ChallengeCheckTask();
                challengeCheckTask.execute();
                break;
            // The toolbar up button asks the same confirmation as onBackPressed instead of leaving
            // at once.
            case android.R.id.home:
                titleInputMethod.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                descriptionInputMethod.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_alert_dialog);
                builder.setPositiveButton(R.string.button_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.button_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing (dismiss dialog, remain in activity)
                    }
                });

                builder.show();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void setupCategoryChips() {
        ChipGroup chipGroup = findViewById(R.id.newPublicChallenge_chipFilter_categories);

        // Keeps selectedCategory in step with the checked chip. Until the first change arrives,
        // the field keeps its starting value of -1, which uploadChallenge sends as the string
        // "-1".
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                selectedCategory = ChallengeCategory.getCategoryCodeForResId(checkedId);
            }
        });
    }

    /**
     * Ties each category chip's view id to the code that api.ChallengeApi.ChallengeCategory
     * defines for the same category.
     */
    public enum ChallengeCategory {
        /**
         * OTHER's chip id of -1 equals View.NO_ID, the id a ChipGroup reports when no chip is
         * checked, so clearing the selection maps to OTHER's code.
         */
        OTHER(-1, api.ChallengeApi.ChallengeCategory.OTHER.getCode()),
        ANIMALS(R.id.newPublicChallenge_chip_animal, api.ChallengeApi.ChallengeCategory.ANIMALS.getCode()),
        EVENTS(R.id.newPublicChallenge_chip_events, api.ChallengeApi.ChallengeCategory.EVENTS.getCode()),
        MOVIES(R.id.newPublicChallenge_chip_movie, api.ChallengeApi.ChallengeCategory.MOVIES.getCode()),
        FOOD(R.id.newPublicChallenge_chip_food, api.ChallengeApi.ChallengeCategory.FOOD.getCode()),
        GAMES(R.id.newPublicChallenge_chip_game, api.ChallengeApi.ChallengeCategory.GAMES.getCode()),
        LIFE_STYLE(R.id.newPublicChallenge_chip_lifeStyle, api.ChallengeApi.ChallengeCategory.LIFE_STYLE.getCode()),
        MEMES(R.id.newPublicChallenge_chip_memes, api.ChallengeApi.ChallengeCategory.MEMES.getCode()),
        SPORT(R.id.newPublicChallenge_chip_sport, api.ChallengeApi.ChallengeCategory.SPORT.getCode()),
        HUMOR(R.id.newPublicChallenge_chip_humor, api.ChallengeApi.ChallengeCategory.HUMOR.getCode());

        private int code;
        private Integer chipId;

        ChallengeCategory(Integer chipId, int code) {
            this.chipId = chipId;
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * A linear search over all values by chip id, where the boxed chipId is compared by value
         * with the autoboxed resId. An id that no category holds gives -1.
         */
        static public int getCategoryCodeForResId(int resId) {
            for (ChallengeCategory category : ChallengeCategory.values()) {
                if (category.chipId.equals(resId)) {
                    return category.getCode();
                }
            }
            return -1;
        }
    }

    /**
     * Turns a type code into a label: "2" gives video, "3" gives gif, "0" gives an empty string,
     * and any other code gives the image label. It also resets the submit item first, so
     * submitMenuItem must already be set.
     */
    public String getTypeLabel(String challengeType) {
        String challengeTypeLabel;
        resetSubmitAction();

        switch (challengeType) {
            case "2":
                challengeTypeLabel = getString(R.string.video);
                break;
            case "3":
                challengeTypeLabel = getString(R.string.gif);
                break;
            case "0":
                challengeTypeLabel = "";
                break;
            default:
                challengeTypeLabel = getString(R.string.image);
        }

        return challengeTypeLabel;
    }

    public void requestListRefresh() {
        ChallengeDialogs.setNeedsListRefresh(getApplicationContext(), true);
    }

    /************************************************************/
    /*
     *
     *
     *            New Public Challenge Service
     *
     *
     */
    /************************************************************/
    public void uploadChallenge() {
        // Sends the new public challenge with the entered title (trimmed, as it was checked),
        // description and category.
        new UserApi().newPublicChallenge(this, titleInput.getText().toString().trim(), descriptionInput.getText().toString(),
                String.valueOf(selectedCategory), urlChallengeMoviePictureId, pictureOrientation, pictureExtension,
                latitude,longitude);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Check request for avoid disconnection.
    /////////////////////////////////////////////////////////////////////////////////////
     private class ChallengeCheckTask extends AsyncTask<String, String, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            /**
             * Runs on a background thread. It returns true only when a network is connected and
             * the server answers 200; no network, an exception or any other status leaves the
             * result false.
             */
            @Override
            protected Boolean doInBackground(String... args) {
                HttpURLConnection urlc = null;

                Boolean serverOK = false;

                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Activity_CreatePublicChallenge.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {

                    try
                    {
                        URL url = new URL("https://www.api.challenges.example/");
                        urlc = (HttpURLConnection) url.openConnection();
                        // The 3000 ms limit covers only opening the connection, not reading the
                        // reply.
                        urlc.setConnectTimeout(3000);
                        urlc.connect();

                        // serverOK depends on the reply alone; the upload also needs
                        // challengeHashtag to equal the CHALLENGE publication type value.
                        if (urlc.getResponseCode() == 200) {

                            //Checking that the hashtag is the challenge one.
                            if(challengeHashtag.equals( PublicationType.CHALLENGE.getValue())){
                                uploadChallenge();
                            }
                            serverOK = true;
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                return serverOK;
            }

            /**
             * Runs on the main thread with doInBackground's result. On false it restores the
             * submit item so the user can retry, and it shows both a toast and a system
             * notification; on true this method changes nothing on screen.
             */
            @Override
            protected void onPostExecute(Boolean result) {

                if(!result) {

                    Toast.makeText(getApplicationContext(), R.string.message_problem, Toast.LENGTH_LONG).show();
                    resetSubmitAction();

                    Notification.Builder builder = new Notification.Builder(getApplicationContext())
                            .setContentText(getString(R.string.push_notification_error_message_upload))
                            .setContentTitle(getString(R.string.push_notification_error_upload))
                            .setSmallIcon(R.drawable.icon_camera)
                            .setTicker(getString(R.string.push_notification_error_message_upload));

                    // DEFAULT_ALL asks for the default sound, vibration and lights.
                    builder.setDefaults(Notification.DEFAULT_ALL);

                    Notification notification = builder.build();
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    // Because the id is fixed, each new failure replaces any notification already
                    // posted with this id rather than adding another.
                    int id = 1; //id to reference the notification
                    manager.notify(id, notification);
                }
            }
    }

}
