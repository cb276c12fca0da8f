/*
 * Robolectric tests that drive MessagingActivity against a stub chat and account server. They
 * check that messages are delivered both ways and what the server's acknowledgement does to a sent
 * message. Each test runs after setUp, with a signed-in user who opens the activity. device()
 * plays another user's phone over a socket.io connection and turns its events into strings in a
 * queue, and rowText reads one field of one adapter row. The first test depends on call order:
 * bob's messages must be on the server before the activity is built, so that they arrive as unread
 * ones.
 */
package com.prirario.views.messaging.views.Messaging;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MessagingActivityTest {

    @Before
    public void setUp() throws Exception {
        // Both calls run before every test, and the tests later read what the server recorded
        // through Store.get().
        Store.reset();
        StubServer.start();
    }

    /** Another user's device on the chat server: its events go to the queue as "event payload". */
    private static Socket device(Store.User user, BlockingQueue<String> events) {
        Map<String, String> auth = new HashMap<>();
        auth.put("username", user.username);
        auth.put("token", user.token);
        auth.put("tokenTime", String.valueOf(user.tokenTime));
        // The auth map sends the user's username, token and tokenTime (as a string) as the
        // socket's handshake auth.
        Socket socket = IO.socket(java.net.URI.create("https://chat.sample.example"), IO.Options.builder().setAuth(auth).build());
        // The handlers are added before connect(), so an event that arrives right after connecting
        // is already recorded. Each entry is the event name, a space, then the first argument's
        // text, for example "privateMessage {...}".
        socket.on("privateMessage", args -> events.add("privateMessage " + args[0]));
        socket.on("unreadMessages", args -> events.add("unreadMessages " + args[0]));
        socket.connect();
        return socket;
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing null as convertView makes the adapter build a fresh row on each call, so the
        // text reflects the adapter's current data at that position rather than a recycled view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Messages: the messages bob wrote while ann was away reach her together when she opens the
     * messages, are kept in her Room database in the order bob wrote them and listed by
     * conversation; her answer reaches bob at once and is marked sent once the chat server
     * acknowledges it.
     */
    @Test
    public void receivesUnreadMessagesAndSendsAnAnswer() throws Exception {
        signIn("ann");
        Store.User bob = user("bob");
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is set before the activity is created; the
        // test later checks that opening the activity clears it.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("hasUnreadMessages", true).commit();

        BlockingQueue<String> bobEvents = new LinkedBlockingQueue<>();
        Socket bobDevice = device(bob, bobEvents);
        // acks collects the first argument of each server acknowledgement.
        BlockingQueue<Object> acks = new LinkedBlockingQueue<>();
        String[] kept = {"hi ann", "are you there?", "it's bob", "call me back", "or write", "bye"};
        for (String text : kept) {
            bobDevice.emit("privateMessage", new Object[]{new JSONObject().put("message", text).put("to", "ann")},
                    (Ack) args -> acks.add(args[0]));
            // Each message waits up to 15 seconds for an acknowledgement with error 0 before the
            // next is sent, so the server receives them in the order of kept. With no
            // acknowledgement, poll returns null and the getInt call on it fails.
            assertEquals(0, ((JSONObject) acks.poll(15, TimeUnit.SECONDS)).getInt("error"));
        }

        // setup() takes the activity through create, start and resume. The controller is kept so
        // the finally block can end the lifecycle.
        ActivityController<MessagingActivity> controller = Robolectric.buildActivity(MessagingActivity.class).setup();
        MessagingActivity activity = controller.get();
        try {
            // The default is true, so this passes only when the activity has stored false under
            // the key.
            assertFalse(context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("hasUnreadMessages", true));
            ListView conversations = activity.findViewById(R.id.messaging_list);
            // Room refreshes the list after each stored message, so it shows "bye" once all are kept.
            waitFor(() -> conversations.getAdapter().getCount() == 1
                    && rowText(conversations, 0, R.id.messaging_item_text).equals("bye"));
            // The conversation's title is the other user's name prefixed with "@".
            assertEquals("@bob", rowText(conversations, 0, R.id.messaging_item_title));

            // Clicking the only conversation opens the chat in the same activity, and the
            // appearance of messaging_input shows that the chat layout is in place.
            shadowOf(conversations).performItemClick(0);
            waitFor(() -> activity.findViewById(R.id.messaging_input) != null);
            // This is looked up again after the chat is shown, so messaging_list now names the
            // chat's list and not the conversation list held in conversations.
            ListView chat = activity.findViewById(R.id.messaging_list);
            waitFor(() -> chat.getAdapter().getCount() == kept.length);
            // Rows are compared with kept by index, which checks the order bob wrote them in: row
            // 0 must be "hi ann" and row 5 must be "bye".
            for (int i = 0; i < kept.length; i++) {
                assertEquals(kept[i], rowText(chat, i, R.id.messaging_item_text));
            }
            ((EditText) activity.findViewById(R.id.messaging_input)).setText("hello bob");
            activity.findViewById(R.id.messaging_send).performClick();

            String received = bobEvents.poll(15, TimeUnit.SECONDS);
            // Events other than privateMessage, such as unreadMessages, are skipped. Each poll
            // waits up to 15 seconds, and a null ends the loop, which the next assertion turns
            // into a failure.
            while (received != null && !received.startsWith("privateMessage")) {
                received = bobEvents.poll(15, TimeUnit.SECONDS);
            }
            assertNotNull(received);
            // The prefix added by device() is cut off, leaving the message's JSON.
            JSONObject message = new JSONObject(received.substring("privateMessage ".length()));
            assertEquals("hello bob", message.getString("message"));
            assertEquals("ann", message.getJSONObject("userFrom").getString("username"));

            // The answer is the row after the six kept messages, index 6. Its title shows the sent
            // string only once the server's acknowledgement has been handled, so the wait covers
            // that round trip too.
            waitFor(() -> chat.getAdapter().getCount() == kept.length + 1
                    && rowText(chat, kept.length, R.id.messaging_item_title).equals(activity.getString(R.string.messaging_ack_sent)));
            assertEquals("hello bob", rowText(chat, kept.length, R.id.messaging_item_text));
        } finally {
            // This runs in finally, so a failed assertion still ends the activity and bob's
            // connection before the next test.
            controller.pause().stop().destroy();
            bobDevice.disconnect();
        }
    }

    /**
     * The chat server's acknowledgement decides a sent message's state: refused (no such user)
     * it is marked not sent; for a user who is away it is sent, and kept for that user.
     */
    @Test
    public void aMessageIsSentOrFailedByTheServersAcknowledgement() throws Exception {
        signIn("carl");
        // dora has an account on the server but no connected device, which makes her the away user
        // in this test.
        user("dora");
        ActivityController<MessagingActivity> controller = Robolectric.buildActivity(MessagingActivity.class).setup();
        MessagingActivity activity = controller.get();
        try {
            ((EditText) activity.findViewById(R.id.messaging_to)).setText("nobody");
            activity.findViewById(R.id.messaging_open).performClick();
            waitFor(() -> activity.findViewById(R.id.messaging_input) != null);
            ListView chat = activity.findViewById(R.id.messaging_list);
            ((EditText) activity.findViewById(R.id.messaging_input)).setText("anyone there?");
            activity.findViewById(R.id.messaging_send).performClick();
            waitFor(() -> chat.getAdapter().getCount() == 1
                    && rowText(chat, 0, R.id.messaging_item_title).equals(activity.getString(R.string.messaging_ack_error)));

            // Back leaves the chat for the recipient form, whose messaging_to field the wait looks
            // for.
            activity.onBackPressed();
            waitFor(() -> activity.findViewById(R.id.messaging_to) != null);
            ((EditText) activity.findViewById(R.id.messaging_to)).setText("dora");
            activity.findViewById(R.id.messaging_open).performClick();
            waitFor(() -> activity.findViewById(R.id.messaging_input) != null);
            // This is fetched again because opening dora's chat shows a new list under the same
            // id.
            ListView doraChat = activity.findViewById(R.id.messaging_list);
            ((EditText) activity.findViewById(R.id.messaging_input)).setText("see you");
            activity.findViewById(R.id.messaging_send).performClick();
            waitFor(() -> doraChat.getAdapter().getCount() == 1
                    && rowText(doraChat, 0, R.id.messaging_item_title).equals(activity.getString(R.string.messaging_ack_sent)));
            // The message to the away user is kept on the server under dora in unreadMessages, as
            // one entry whose "message" value is the text.
            assertEquals(1, Store.get().unreadMessages.get("dora").size());
            assertEquals("see you", Store.get().unreadMessages.get("dora").get(0).get("message"));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
