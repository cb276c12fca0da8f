/*
 * Uploads a public challenge through UserApi against the stub server. It then reads the challenge
 * back through ChallengeApi.getNewChallenges and downloads its picture over plain HTTP. setUp
 * registers the signed-in user in both the stub store and the app's login database, with a token
 * valid for an hour. newChallenges waits for one asynchronous answer and fails unless the answer
 * is JSON. The test polls it until the upload appears, then compares the served picture's bytes
 * with the file it sent.
 */
package app.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import api.ChallengeApi;
import app.challenge.UrlBuilder;
import stub.Store;
import stub.StubServer;

/**
 * A public challenge sent the way the create screen sends it (UserApi.newPublicChallenge, a
 * multipart upload) is listed at once with its picture, under the name the app builds its picture
 * URLs with.
 */
@RunWith(RobolectricTestRunner.class)
public class NewPublicChallengeTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
        Store.User user = new Store.User();
        user.username = "maker";
        user.email = "maker@mail.example";
        user.token = "token-maker";
        // Set an hour ahead in seconds, so no request is refused for an expired session.
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        Store.get().users.put(user.username, user);
        new LoginDatabase(context).insertUser(user.email, user.username, "2024-01-01", user.token,
                String.valueOf(user.tokenTime), "", new JSONArray(), 0, 0);
    }

    private JSONArray newChallenges() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new ChallengeApi(context).getNewChallenges(new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(String error) {
                // A transport failure is kept as text so the assertion below shows it as its
                // message.
                answer.set("transport failure: " + error);
            }
        }, "0");
        // Waits up to 10 s and idles the main looper every 10 ms so the listener can run.
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails with the answer itself as the message when nothing arrived or the answer does not
        // start with a brace.
        assertTrue(String.valueOf(answer.get()), String.valueOf(answer.get()).startsWith("{"));
        return new JSONObject(answer.get()).getJSONArray("challenges");
    }

    @Test
    public void newChallengeIsListedWithItsPicture() throws Exception {
        File picture = File.createTempFile("challenge", ".png");
        // Eight arbitrary bytes. Only their round trip is checked.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        Files.write(picture.toPath(), bytes);

        // The upload runs asynchronously and returns nothing to wait on, hence the polling below.
        new UserApi().newPublicChallenge(context, "Sunset_42", "The sun going down", "1",
                picture.getPath(), "0", ".png", 0, 0);

        JSONArray listed = new JSONArray();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms, for up to 10 s, until the list holds an entry.
        while (listed.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            listed = newChallenges();
        }
        assertEquals(1, listed.length());
        JSONObject challenge = listed.getJSONObject(0);
        // The hashtag is listed with a leading # added to the name that was sent.
        assertEquals("#Sunset_42", challenge.getString("challenge_hashtag"));

        HttpURLConnection connection = (HttpURLConnection) new URL(
                UrlBuilder.buildPictureUrl(challenge.getString("movie_picture_chlg"))).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
