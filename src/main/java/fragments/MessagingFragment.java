/*
 * One class serves two modes, chosen by whether the "friend" argument decodes to a Sender: the
 * conversation list and a single chat, each with its own layout. Both modes observe LiveData from
 * MessagingActivity's viewModel. Each emitted list is copied into the list backing a shared
 * adapter, and an empty-state view is shown or hidden. Tapping a conversation or entering a
 * username pushes a new MessagingFragment for that friend onto the back stack. Sending adds a
 * WAITING message to the view model and emits it on the activity's socket. The acknowledgement
 * callback or the timeout then changes that same Message object's ack and writes it back.
 */
package fragments;

import io.socket.client.AckWithTimeout;
import io.socket.client.Socket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.challenge.HashtagUtils;

import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.views.messaging.entity.Message;
import com.prirario.views.messaging.entity.MessageAckStatus;
import com.prirario.views.messaging.entity.MessageSent;
import com.prirario.views.messaging.entity.Sender;
import com.prirario.views.messaging.views.Messaging.MessagingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import converter.SenderConverter;

/**
 * The messaging screen of MessagingActivity. Without arguments it lists the conversations (the
 * newest message of each friend) and opens one by a tap or by a typed username; with the
 * argument {@link #friendKey} it shows the conversation with that friend and sends messages
 * through MessagingActivity's socket. A sent message is stored as WAITING, then SENT when the
 * chat server acknowledges it, or ERROR when it refuses it or gives no answer in time.
 */
public class MessagingFragment extends Fragment {

    /**
     * Argument: the friend of the conversation, as SenderConverter's text.
     */
    public static final String friendKey = "friend";
    /**
     * How long a sent message waits for the server's acknowledgement, in milliseconds.
     */
    static final long ackTimeout = 10000;

    /**
     * Null in list mode; it decides the layout, the row binding and the click behaviour.
     */
    private Sender friend;
    private ArrayAdapter<Message> adapter;
    /**
     * The adapter holds this very list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Message> messages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Decoded from the JSON text that openConversation stores. No arguments, or no friend key,
        // gives null and selects list mode.
        friend = getArguments() == null ? null : SenderConverter.toSender(getArguments().getString(friendKey));
        return inflater.inflate(friend == null ? R.layout.fragment_messaging : R.layout.fragment_messaging_chat,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuses convertView when given and delegates binding to bindRow, so both modes share one
        // adapter class.
        adapter = new ArrayAdapter<Message>(requireContext(), R.layout.messaging_item, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.messaging_item, parent, false);
                bindRow(row, getItem(position));
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.messaging_list);
        listView.setAdapter(adapter);

        MessagingActivity activity = (MessagingActivity) requireActivity();
        Observer<List<Message>> observer = new Observer<List<Message>>() {
            @Override
            public void onChanged(List<Message> list) {
                messages.clear();
                messages.addAll(list);
                adapter.notifyDataSetChanged();
                // The empty view is visible only when the observed list has no messages.
                view.findViewById(R.id.messaging_empty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };

        if (friend == null) {
            // Observing with the view's lifecycle owner stops updates when the view is destroyed,
            // for example when this fragment goes onto the back stack.
            activity.viewModel.getLatestMessages().observe(getViewLifecycleOwner(), observer);
            // Rows map one to one onto messages, so the position indexes the same list the adapter
            // shows.
            listView.setOnItemClickListener((parent, row, position, id) -> openConversation(messages.get(position).friend));
            final EditText toField = view.findViewById(R.id.messaging_to);
            view.findViewById(R.id.messaging_open).setOnClickListener(v -> {
                String username = toField.getText().toString().trim();
                if (!username.isEmpty()) {
                    // A typed name becomes a Sender whose first two fields are both that name and
                    // whose third is empty. Blank or whitespace-only input opens nothing.
                    openConversation(new Sender(username, username, ""));
                }
            });
        } else {
            ((TextView) view.findViewById(R.id.messaging_title)).setText(HashtagUtils.addAtPrefix(friend.username));
            activity.viewModel.getMessagesByFriend(friend).observe(getViewLifecycleOwner(), observer);
            final EditText input = view.findViewById(R.id.messaging_input);
            view.findViewById(R.id.messaging_send).setOnClickListener(v -> {
                String text = input.getText().toString().trim();
                if (!text.isEmpty()) {
                    sendMessage(text);
                    // The input is cleared only after a non-blank send.
                    input.setText("");
                }
            });
        }
    }

    private void bindRow(View row, Message message) {
        TextView title = row.findViewById(R.id.messaging_item_title);
        TextView text = row.findViewById(R.id.messaging_item_text);
        if (friend == null) {
            title.setText(HashtagUtils.addAtPrefix(message.friend == null ? "" : message.friend.username));
            text.setText(message.message);
        } else if (Boolean.TRUE.equals(message.sentByYou)) {
            // Any ack other than SENT or WAITING, including null, shows the error label.
            title.setText(message.ack == MessageAckStatus.SENT ? R.string.messaging_ack_sent
                    : message.ack == MessageAckStatus.WAITING ? R.string.messaging_ack_waiting : R.string.messaging_ack_error);
            text.setText(message.message);
        } else {
            title.setText(HashtagUtils.addAtPrefix(friend.username));
            text.setText(message.message);
        }
    }

    private void openConversation(Sender sender) {
        Bundle args = new Bundle();
        // The friend travels as SenderConverter's JSON text, and the new instance decodes it in
        // onCreateView.
        args.putString(friendKey, SenderConverter.fromSender(sender));
        // replace plus addToBackStack means Back returns to the previous screen, normally the
        // list.
        getParentFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, MessagingFragment.class, args)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Stores the message as WAITING and emits it as "privateMessage" {message, to}; the server's
     * acknowledgement {"error":0} makes it SENT, any other answer or none in time makes it ERROR.
     */
    public void sendMessage(String text) {
        final MessagingActivity activity = (MessagingActivity) requireActivity();
        // Gets a random UUID as its id, the current time, sentByYou true and WAITING. The ack
        // callbacks later change this same object and pass it to updateMessage.
        final Message message = new Message(UUID.randomUUID().toString(), text, friend,
                System.currentTimeMillis(), true, MessageAckStatus.WAITING);
        // Stored before emitting, so the message appears at once as WAITING.
        activity.viewModel.addMessage(message);

        JSONObject payload;
        try {
            // MessageSent is turned into JSON by Gson and then parsed into the JSONObject the
            // socket sends. A parse failure is rethrown unchecked.
            payload = new JSONObject(new Gson().toJson(new MessageSent(text, friend.username)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Socket socket = MessagingActivity.getSocket();
        // AckWithTimeout ends in either onSuccess or onTimeout; ackTimeout is 10000 ms, so after
        // 10 seconds without an answer the message becomes ERROR.
        socket.emit("privateMessage", new Object[]{payload}, new AckWithTimeout(ackTimeout) {
            @Override
            public void onSuccess(Object... args) {
                // Only a JSONObject as the first argument counts. optInt falls back to -1, so
                // {"error":0} gives SENT, while {"error":2}, a missing key or a non-object answer
                // gives ERROR.
                JSONObject answer = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
                message.ack = answer != null && answer.optInt("error", -1) == 0
                        ? MessageAckStatus.SENT : MessageAckStatus.ERROR;
                activity.viewModel.updateMessage(message);
            }

            @Override
            public void onTimeout() {
                message.ack = MessageAckStatus.ERROR;
                activity.viewModel.updateMessage(message);
            }
        });
    }
}
