package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.request.FormField;

import com.prirario.R;
import com.prirario.views.camera.DisplayPhotoActivity;
import com.prirario.views.challenges.create.Activity_CreatePublicChallenge;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a picture with its form (tag_name, username, token, token_time and the action's fields, as
 * app.request.UserApi builds it) to the app's service in one multipart/form-data POST, off the
 * calling thread, one upload at a time. The answer goes back, on the main thread, to the screen
 * that started the upload, through the hooks that screen has:
 * <ul>
 * <li>the photo preview (profile picture, comment): handleUploadResponse(JSONObject) on error "0",
 * then the screen closes; else getErrorMessage(code), shown as a toast;</li>
 * <li>the new-challenge screen: getTypeLabel(type) (which also restores its submit button), then on
 * error "0" requestListRefresh() and the screen closes with a toast naming the challenge type; else a
 * failure toast.</li>
 * </ul>
 * No answer (no connection, an error status, a body that is not JSON) counts as error "-1".
 */
public class ImageUploader {

    private static final String SERVICE_URL = "https://www.api.service.example/";

    private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageUploader(Context context) {
        this.context = context;
    }

    /**
     * @param filePath the picture file on the device
     * @param orientation the picture's rotation in degrees, as the camera gives it ("0")
     * @param extension the picture's extension with its dot (".jpg", ".jpeg", ".png")
     * @param form the action's form fields
     */
    public void upload(final String filePath, final String orientation, final String extension, final List<FormField> form) {
        uploads.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = post(filePath, orientation, extension, form);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(answer);
                    }
                });
            }
        });
    }

    private JSONObject post(String filePath, String orientation, String extension, List<FormField> form) {
        String boundary = "----PriraRio" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream body = new DataOutputStream(connection.getOutputStream());
            for (FormField field : form) {
                writeField(body, boundary, field.getName(), field.getValue());
            }
            writeField(body, boundary, "orientation", orientation);
            writeField(body, boundary, "extension", extension);
            File file = new File(filePath);
            String type = ".png".equalsIgnoreCase(extension) ? "image/png" : "image/jpeg";
            body.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            body.flush();
            body.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writeField(DataOutputStream body, String boundary, String name, String value) throws IOException {
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs on the main thread.
     */
    private void deliver(JSONObject answer) {
        String code = answer == null ? "-1" : answer.optString("error", "-1");
        if (context instanceof DisplayPhotoActivity) {
            DisplayPhotoActivity screen = (DisplayPhotoActivity) context;
            if (code.equals("0")) {
                screen.handleUploadResponse(answer);
                screen.finish();
            } else {
                toast(screen.getErrorMessage(code));
            }
        } else if (context instanceof Activity_CreatePublicChallenge) {
            Activity_CreatePublicChallenge screen = (Activity_CreatePublicChallenge) context;
            String label = screen.getTypeLabel(answer == null ? "0" : answer.optString("challenge_type", "0"));
            if (code.equals("0")) {
                screen.requestListRefresh();
                toast(context.getString(R.string.upload_challenge_created, label));
                screen.finish();
            } else {
                toast(context.getString(R.string.upload_failed));
            }
        }
    }

    private void toast(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
