/*
 * Shows a captured or picked photo or video from intent extras and lets the user publish or
 * discard it. onCreate copies the extras into fields, picks the image or video view, and scales,
 * rotates and sometimes circle-crops the picture. Publishing a challenge forwards the extras to
 * the challenge creation screen; any other kind starts NetworkCheckTask, which checks connectivity
 * and calls uploadMedia on a background thread. getErrorMessage and handleUploadResponse take an
 * upload's outcome. The hashtag extra drives the title, the publish path, the upload call and the
 * error texts, while discarding returns to the camera screen that was used.
 */
package com.prirario.views.camera;

import app.challenge.ChallengeDialogs;
import app.challenge.PublicationPrefs;
import app.challenge.PublicationType;
import app.challenge.UserSession;
import app.request.UserApi;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.prirario.R;
import com.prirario.views.camera2.Camera2Activity;
import com.prirario.views.challenges.create.Activity_CreatePublicChallenge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPhotoActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private Menu menu;
    private MenuItem menuItem;

    /**
     * These fields are copied from string extras by readIntentExtras and are null when the intent
     * lacks them. hashtag must be present, since several methods call equals on it.
     */
    private String cameraApi;
    private String challengeCid;
    private String hashtag;
    private String description;
    /**
     * Set to "2" for video and "1" for pictures in onCreate.
     */
    private String mediaKind;
    private String mediaId;
    private String mediaIdRename;
    private String mediaExtension;
    private String mediaOrientation;
    private String fromGallery;
    private String mediaSize;
    private String mediaPath;
    private Uri mediaUri;
    private String fileType;

    private ImageView imageView;
    private VideoView videoView;

    /**
     * These default to 0 when the intent has no location and are sent with comment uploads.
     */
    private double latitude;
    private double longitude;


    private void setupToolbarTitle(Toolbar toolbar) {
        TextView title = toolbar.findViewById(R.id.toolbarTitle);
        if (hashtag.equals(PublicationType.CHALLENGE.getValue())) {
            title.setText(R.string.photo_title);
        } else if (hashtag.equals(PublicationType.PICTURE_PROFILE.getValue())){
            title.setText(R.string.profile_picture_title);
        } else {
            title.setText(hashtag);
        }
    }

    /**
     * method to decode the bitmap and save memory
     */
    public static Bitmap decodeSampledBitmap(String imageUri, int reqWidth, int reqHeight) {
        // The file is opened twice: the first stream is read for bounds only, the second for the
        // scaled pixels.
        File fileStream = new File(imageUri);

        FileInputStream fileStreamImg = null;
        FileInputStream fileStreamRes = null;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            /** Calculate inSampleSize */
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;

            fileStreamImg = new FileInputStream(fileStream.getAbsolutePath());
            BitmapFactory.decodeFileDescriptor(fileStreamImg.getFD(), null, options);

            int inSampleSize = 1;
            int height = options.outHeight;
            int width = options.outWidth;

            /** Calculating the inSampleSize variable */
            while (width / 2 >= reqWidth && height / 2 >= reqHeight) {
                width = width / 2;
                height = height / 2;
                inSampleSize = inSampleSize * 2;
            }

            /** Decode the BitMap with inSampleSize set */
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;


            fileStreamRes = new FileInputStream(fileStream);
            return BitmapFactory.decodeFileDescriptor(fileStreamRes.getFD(), null, options);

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fileStreamImg != null) {
                try {
                    fileStreamImg.close();
                } catch (IOException e) {
                }
            }
            if (fileStreamRes != null) {
                try {
                    fileStreamRes.close();
                } catch (IOException e) {
                }
            }
        }
        // A missing or unreadable file ends here with null, after both streams are closed.
        return null;
    }

    /**
     * Reset the Actionview in case of an message error in onPostExecute
     */
    private void resetActionView() {
        // menuItem is only set when publish is chosen, so this must not run before that.
        menuItem.collapseActionView();
        menuItem.setActionView(null);
        progressBar.setVisibility(View.GONE);
    }


    /**
     * AsyncTask to check whether internet is available and upload pictures
     */
    private class NetworkCheckTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs on a background thread. The device must report an active, connected network,
            // and a fixed HTTPS address must then answer 200 within the 3 second connect timeout.
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    URL url = new URL("https://www.api.mediahost.example/");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.connect();

                    if (urlConnection.getResponseCode() == 200) {
                        // True only means the check passed and uploadMedia was called. Any other
                        // status, an exception or no network gives false.
                        uploadMedia();
                        return true;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // On true nothing happens here, so the progress indicator is not reset by this task.
            if (!status) {
                Toast.makeText(getApplicationContext(), R.string.senddata_error_toast, Toast.LENGTH_LONG).show();

                /** Reset the current Actionview and show a message if internet is not available */
                resetActionView();
                String descriptionText = getString(R.string.senddata_error_notification);

                int defaults = Notification.DEFAULT_ALL;

                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setContentText(descriptionText)
                        .setContentTitle(getString(R.string.error))
                        .setSmallIcon(R.drawable.ic_warning)
                        .setTicker(descriptionText);
               builder.setDefaults(defaults);

               Notification notification = builder.build();
               NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

               // A fixed id makes a later failure replace this notification instead of adding
               // another.
               int NOTIFICATION_ID = 1;

               notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_display);

        /** Setting the navigation bar color via code */
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        /** Gets the values out of the intent and covers it inside the activity */
        Intent intent = getIntent();
        // Extras are read before the title is set, because the title depends on hashtag.
        readIntentExtras(intent);
        setupToolbarTitle(toolbar);

        /** Gets the picture/video URI and the file type */
        mediaUri = intent.getData();
        fileType = intent.getStringExtra("fileType");

        /** Setting the template */
        progressBar = findViewById(R.id.progressBar);
        imageView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);

        // With a fileType extra, "video" plays in the VideoView and any other value shows a
        // picture. With no extra, a picture is shown and may be cropped to a circle.
        if (fileType != null) {

            if (fileType.equals("video")) {
                /** Apply the specific view for video playback */
                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);

                videoView.setVideoURI(mediaUri);
                mediaKind = "2";
            } else {
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                String uri = null;

                // fromGallery "1" resolves the file path through MediaStore, and any other value
                // uses the URI path directly. Without the extra, uri stays null.
                if (fromGallery != null) {
                    if (fromGallery.equals("1")) {
                        /** Path resolved through the content resolver */
                         uri = getPathFromUri(getApplicationContext(), mediaUri);
                    } else {
                        /** uri of the provided file object*/
                        uri = mediaUri.getPath();
                    }
                }

                // Scaled down toward about 1000 pixels per side; a null result leaves the
                // ImageView empty.
                Bitmap photo = decodeSampledBitmap(uri,1000, 1000);
                imageView.setImageBitmap(photo);
                // The orientation extra must be a numeric string, since Float.parseFloat throws on
                // null or other text.
                imageView.setRotation(Float.parseFloat(mediaOrientation));
                mediaKind = "1";

            }
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            String uri = null;

            if (fromGallery != null) {
                if (fromGallery.equals("1")) {
                    /** Path resolved through the content resolver */
                    uri = getPathFromUri(getApplicationContext(), mediaUri);
                } else {
                    /** uri of the provided file object*/
                    uri = mediaUri.getPath();
                }
            }

            Bitmap photo = decodeSampledBitmap(uri,1000, 1000);

            // The circle crop is only applied when no fileType extra is given, and to a picture
            // that could be read.
            if (photo != null && hashtag.equals(PublicationType.PICTURE_PROFILE.getValue())) {
                photo = toCircleBitmap(photo);
            }

            imageView.setImageBitmap(photo);
            imageView.setRotation(Float.parseFloat(mediaOrientation));
            mediaKind = "1";
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /** Use the Menu Resource, Menu list tool bar items */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photo, menu);

        /** Global menu item to access the submit button */
        this.menu = menu;
        this.menu.findItem(R.id.action_publish).setEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /** Called whenever an item in your options menu is selected */
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                showDiscardDialog();
                break;

            case R.id.action_publish:

                // A challenge isn't uploaded here. All extras are forwarded to the challenge
                // creation screen, and this one closes without a transition animation.
                if (hashtag.equals(PublicationType.CHALLENGE.getValue())) {

                    Intent intent = new Intent(getApplicationContext(), Activity_CreatePublicChallenge.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0,0);
                } else {
                    /** Expand the current Actionview to show a loading indicator */
                    menuItem = item;
                    item.setActionView(R.layout.progressbar);
                    menuItem.expandActionView();

                    new DisplayPhotoActivity.NetworkCheckTask().execute();

                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish only schedules closing, so with a missing file the rest of this method still
        // runs.
        File file = new File(mediaPath);
        if (!file.exists()) {
            finish();
        }

        if (fileType != null && fileType.equals("video")) {
            videoView.start();

            // Restarting on completion makes the video loop.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back only asks; the discard dialog's positive button is what leaves the screen.
        showDiscardDialog();
    }

    public void uploadMedia() {
        /** API Request to create a new Challenge coment */
        UserApi req = new UserApi();

        // Called from NetworkCheckTask.doInBackground, so it runs off the main thread. A profile
        // picture goes to uploadProfilePicture, and a challenge gets no call, since publish sends
        // it elsewhere. Every other hashtag posts a comment with the challenge id and location.
        if (hashtag.equals(PublicationType.PICTURE_PROFILE.getValue())) {
            req.uploadProfilePicture(this, mediaPath, mediaOrientation, mediaExtension);

        } else if (!hashtag.equals(PublicationType.CHALLENGE.getValue())) {

            req.newChallengeComment(this, challengeCid, mediaPath, mediaOrientation, mediaExtension, latitude, longitude);
        }
    }


    /**
     * Reads the extras of the intent into the fields
     */
    private void readIntentExtras(Intent intent) {
        cameraApi = intent.getStringExtra("cameraApi");
        challengeCid = intent.getStringExtra(ChallengeDialogs.ChallengeKey.ID.getValue());
        hashtag = intent.getStringExtra(ChallengeDialogs.ChallengeKey.HASHTAG.getValue());
        description = intent.getStringExtra(ChallengeDialogs.ChallengeKey.DESCRIPTION.getValue());
        mediaId = intent.getStringExtra("challenge_movie_picture_id");
        mediaExtension = intent.getStringExtra("challenge_movie_picture_extension");
        mediaOrientation = intent.getStringExtra("challenge_movie_picture_orientation");
        mediaIdRename = intent.getStringExtra("challenge_movie_picture_id_rename");
        mediaSize = intent.getStringExtra("challenge_movie_picture_size");
        fromGallery = intent.getStringExtra("challenge_movie_picture_from_gallery");
        mediaPath = intent.getStringExtra("url_challenge_movie_picture_id");
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
    }

    /**
     * Custom AlertDialog for discarding the newly taken media
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DisplayPhotoActivity.this);
        builder.setMessage(R.string.display_photo_discard_message);
        builder.setPositiveButton(R.string.display_photo_discard_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;

                // cameraApi "2" returns to Camera2Activity; anything else, null included, returns
                // to CameraActivity. The id, hashtag and description go back so the camera screen
                // keeps the same context.
                if (cameraApi != null && cameraApi.equals("2")) {
                    intent = new Intent(getApplicationContext(), Camera2Activity.class);
                } else {
                    intent = new Intent(getApplicationContext(), CameraActivity.class);
                }

                if (challengeCid != null) {
                    intent.putExtra(ChallengeDialogs.ChallengeKey.ID.getValue(), challengeCid);
                }

                intent.putExtra(ChallengeDialogs.ChallengeKey.HASHTAG.getValue(), hashtag);
                intent.putExtra(ChallengeDialogs.ChallengeKey.DESCRIPTION.getValue(), description);
                startActivity(intent);
                finish();
                overridePendingTransition(0,0);
            }
        });
        builder.setNegativeButton(R.string.
                dialog_custom_general_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                /** Dismiss the Dialog */
            }
        });
        builder.show();
    }

    /**
     * Paints an opaque circle, then draws the source with SRC_IN, so only pixels inside the circle
     * keep their colour and the rest stays transparent. The radius is half the width, so an
     * 800x600 picture gets radius 400 around (400,300) and is cut flat at top and bottom.
     */
    public Bitmap toCircleBitmap(Bitmap inbitmap) {
        Bitmap outbitmap = Bitmap.createBitmap(inbitmap.getWidth(), inbitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outbitmap);
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, inbitmap.getWidth(), inbitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's alpha matters, because SRC_IN takes the colour from the bitmap.
        paint.setColor(0xff424242);

        canvas.drawCircle(inbitmap.getWidth() / 2, inbitmap.getHeight() / 2,
                inbitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inbitmap, rect, rect, paint);

        return outbitmap;
    }

    /**
     * Getting the proper Errormessage on upload failure
     */
    public String getErrorMessage(String code) {
        // Resets the progress indicator first, so each error path clears it.
        resetActionView();
        String message = "";

        if (hashtag.equals(PublicationType.CHALLENGE.getValue())) {
            // Code "0" yields an empty string. For a challenge, "2" means it already exists and
            // "3" that it expired; profile pictures always get the generic message; comments map
            // only "3" to expired.
            switch (code) {
                case "0":
                    break;
                case "2":
                    message = getString(R.string.api_error_publication_exists);
                    break;
                case "3":
                    message = getString(R.string.api_error_action_is_expired);
                    break;
                default:
                    message = getString(R.string.senddata_error);
                    break;
            }
        } else if (hashtag.equals(PublicationType.PICTURE_PROFILE.getValue())) {
            message = getString(R.string.senddata_error);
        } else {

            /** Message for new comment send */
            switch (code) {
                case "0":
                    break;
                case "3":
                    message = getString(R.string.api_error_comment_is_expired);
                    break;
                default:
                    message = getString(R.string.senddata_error);
                    break;
            }
        }

        return message;
    }

    /**
     * Request to handle the file from the device storage
     */
    public String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            // The provider must return at least one row with a DATA column. The cursor is closed
            // in finally even when reading throws.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Handle the JSON object passed through the upload request
     */
    public void handleUploadResponse(JSONObject response) {
        // Profile uploads store the URL from "newPictureProfileUrl", and a missing key only prints
        // the JSONException. Other uploads set flags so the challenge and publication lists
        // reload.
        if (hashtag.equals(PublicationType.PICTURE_PROFILE.getValue())) {
            try {
                new UserSession(getApplicationContext()).saveProfilePicture(response.getString("newPictureProfileUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            /** Setting the flag to renew the challenge list */
            ChallengeDialogs.setNeedsListRefresh(getApplicationContext(), true);
            PublicationPrefs.setNeedsPublicationsRefresh(getApplicationContext(), true);
        }
    }
}
