/*
 * Hosts the messaging screen: it reads the saved session, adds the messaging fragment, gets an
 * activity-scoped view model and opens a Socket.IO connection authenticated with username, token
 * and token time. Unread and private messages that arrive are parsed with Gson into Message
 * objects and passed to the view model's addMessage. The socket and the current user sit in static
 * fields that other code reads through the static getters, and each onCreate replaces both. The
 * session must be loaded before connecting, and onDestroy disconnects and detaches the registered
 * listeners.
 */
package com.prirario.views.messaging.views.Messaging;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import app.challenge.UserSession;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirario.R;
import com.prirario.model.User;
import com.prirario.views.messaging.entity.Message;

import fragments.MessagingFragment;

import viewmodel.MessagingViewModel;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivity extends AppCompatActivity {

    /**
     * Shared through getSocket; each connectSocket call replaces it, and onDestroy disconnects it.
     */
    private static Socket socket;
    private static User currentUser;

    public MessagingViewModel viewModel;

    private String username;
    private String token;
    private String tokenTime;

    /**
     * Auth payload for the handshake; only connectSocket writes it, and put overwrites the same
     * three keys on each call.
     */
    private Map<String, String> params = new HashMap<>();

    private Emitter.Listener errorListener;
    private Emitter.Listener sessionListener;
    private Emitter.Listener privateMessageListener;
    private Emitter.Listener unreadMessagesListener;

    /**
     * Reads username, token and tokenTime, so loadUserFromPrefs must have run first; the listeners
     * are attached to the same socket right after connect is called.
     */
    private void connectSocket () {
        params.put("username", username);
        params.put("token", token);
        params.put("tokenTime", tokenTime);

        IO.Options options = IO.Options.builder().setAuth(params).build();
        try {
            socket = IO.socket("https://chat.sample.example", options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        socket.connect();

        registerSocketListeners();
    }

    public static Socket getSocket () {
        return socket;
    }

    public static User getCurrentUser () {
        return currentUser;
    }

    /**
     * Copies the three credentials from UserSession into the fields that connectSocket reads, and
     * builds the static currentUser from them.
     */
    private void loadUserFromPrefs () {
        UserSession userSession = new UserSession(getApplicationContext());
        username = userSession.getUsername();
        token = userSession.getToken();
        tokenTime = userSession.getTokenTime();

        currentUser = new User("", username, token, tokenTime);
    }

    private void registerSocketListeners () {

        errorListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject errorData = (JSONObject) args[0];
            }
        };

        sessionListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject sessionData = (JSONObject) args[0];
            }
        };

        // Expects an object with nbUnreadMessages and, when that count is above zero, a messages
        // array: {nbUnreadMessages: 2, messages: [a, b]} adds a, then b, to the view model in
        // array order. A count of zero or less skips the array, and a missing key throws
        // JSONException, which is printed, so no messages are added.
        unreadMessagesListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject unreadMessagesData = (JSONObject) args[0];

                try {

                    int nbUnreadMessages = unreadMessagesData.getInt("nbUnreadMessages");

                    if (nbUnreadMessages > 0) {
                        String strJson = unreadMessagesData.getJSONArray("messages").toString();
                        Gson gson = new Gson();
                        List<Message> messagesUnread = gson.fromJson(strJson,  new TypeToken<List<Message>>(){}.getType());

                        for (Message msg : messagesUnread) {
                            viewModel.addMessage(msg);

                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Each privateMessage event carries one message object; its userFrom key fills the friend
        // field through the SerializedName mapping.
        privateMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject messageData = (JSONObject) args[0];

                Message message = new Gson().fromJson(String.valueOf(messageData), Message.class);

                viewModel.addMessage(message);
            }
        };

        // Event names and listener instances must match the ones passed to off in onDestroy, or
        // those handlers stay attached.
        socket.on("error", errorListener);
        socket.on("session", sessionListener);
        socket.on("unreadMessages", unreadMessagesListener);
        socket.on("privateMessage", privateMessageListener);
    }

    /**
     * Runs on every resume, so the flag is cleared each time the screen comes to the front, not
     * only when it is created.
     */
    private void clearUnreadMessagesFlag () {
        UserSession userSession = new UserSession(getApplicationContext());
        userSession.setHasUnreadMessages(false);
    }

    /**
     * Back pops one fragment transaction first; the activity finishes only when the back stack is
     * empty, and the 0 resource ids turn off the transition animations.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan.getBackStackEntryCount() > 0) {
            fragMan.popBackStack();
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messaging);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        loadUserFromPrefs();

        // Skipped on recreation, because the fragment manager restores the existing fragment and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(
                            R.id.fragment_container_view,
                            MessagingFragment.class, null
                    )
                    .commit();
        }

        // Must be assigned before connectSocket, since the socket listeners call
        // viewModel.addMessage; the provider keeps one instance per activity across configuration
        // changes.
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(MessagingViewModel.class);

        connectSocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        socket.disconnect();

        socket.off("error", errorListener);
        socket.off("session", sessionListener);
        socket.off("unreadMessages", unreadMessagesListener);
        socket.off("privateMessage", privateMessageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        clearUnreadMessagesFlag();
    }
}
