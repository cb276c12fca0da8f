/*
 * Part of the replacement server (stubs/): the chat server the app's MessagingActivity talks to
 * (https://chat.sample.example, Socket.IO v4), on port 443 of the address the hosts file gives
 * that name, with the certificate of target/stub/server.p12. Started by StubServer.start().
 *
 * A client connects with the auth {username, token, tokenTime} of a signed-in user (Store);
 * otherwise its connection is refused (connect_error). On connection it gets "session" {userID,
 * username}, then "unreadMessages" {nbUnreadMessages, messages} with the messages kept for it
 * while it was away (each handed over once). A client's "privateMessage" {message, to} goes to
 * the recipient as "privateMessage" <Message> at once when connected, else is kept unread for it;
 * the sender's acknowledgement is {"error":0, mId, createdAt}, or {"error":1} (and an "error"
 * event) when the recipient is no user or the message is empty.
 */
package stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.util.internal.ThreadExecutorMap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatServer {

    /** the connected clients by username */
    private static final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();
    private static SocketIOServer server;

    private ChatServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Configuration config = new Configuration();
        config.setHostname(InetAddress.getByName("chat.sample.example").getHostAddress());
        config.setPort(443);
        // so a run right after another binds while that one's closed connections linger (TIME_WAIT)
        config.getSocketConfig().setReuseAddress(true);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("changeit");
        try (InputStream in = new FileInputStream(System.getProperty("stub.dir", "target/stub") + "/server.p12")) {
            config.setKeyStore(new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
        SocketIOServer socketServer = new SocketIOServer(config);
        socketServer.getNamespace("").addAuthTokenListener(ChatServer::connect);
        socketServer.addDisconnectListener(client -> {
            Object username = client.get("username");
            if (username != null) {
                online.remove(username.toString(), client);
            }
        });
        socketServer.addEventListener("privateMessage", Map.class, ChatServer::privateMessage);
        socketServer.start();
        server = socketServer;
    }

    /** The connection's auth: only a signed-in user is let in. */
    private static AuthTokenResult connect(Object auth, SocketIOClient client) {
        Map<?, ?> credentials = auth instanceof Map ? (Map<?, ?>) auth : Map.of();
        String username = String.valueOf(credentials.get("username"));
        Store.User user = Store.get().users.get(username);
        if (user == null || user.token == null || !user.token.equals(String.valueOf(credentials.get("token")))
                || !String.valueOf(user.tokenTime).equals(String.valueOf(credentials.get("tokenTime")))
                || user.tokenTime < System.currentTimeMillis() / 1000) {
            return new AuthTokenResult(false, Map.of("message", "invalid session"));
        }
        client.set("username", username);
        online.put(username, client);
        // netty-socketio acknowledges the connection in the channel's task that runs this, and the
        // client holds events that come before that acknowledgement (socket.io-client 2.1.0 then
        // hands them to the listeners with the event name first): send them in the next task.
        ThreadExecutorMap.currentExecutor().execute(() -> connected(client, username));
        return AuthTokenResult.AuthTokenResultSuccess;
    }

    /**
     * Once the connection is accepted, the user gets its session and the messages kept for it,
     * each handed over once.
     */
    private static void connected(SocketIOClient client, String username) {
        client.sendEvent("session", Map.of("userID", username, "username", username));

        List<Map<String, Object>> unread = Store.get().unreadMessages.remove(username);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nbUnreadMessages", unread == null ? 0 : unread.size());
        answer.put("messages", unread == null ? List.of() : unread);
        client.sendEvent("unreadMessages", answer);
    }

    private static void privateMessage(SocketIOClient client, Map<?, ?> data, AckRequest ack) {
        Object from = client.get("username");
        String to = String.valueOf(data.get("to"));
        Object text = data.get("message");
        if (from == null || !Store.get().users.containsKey(to) || text == null || text.toString().isEmpty()) {
            client.sendEvent("error", Map.of("message", "message not delivered"));
            ack.sendAckData(Map.of("error", 1));
            return;
        }
        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("userID", from.toString());
        sender.put("username", from.toString());
        sender.put("pictureProfile", "");
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("mId", UUID.randomUUID().toString());
        message.put("message", text.toString());
        message.put("createdAt", System.currentTimeMillis());
        message.put("userFrom", sender);
        message.put("sentByYou", false);
        message.put("ack", "SENT");

        SocketIOClient recipient = online.get(to);
        if (recipient != null) {
            recipient.sendEvent("privateMessage", message);
        } else {
            Store.get().unreadMessages.computeIfAbsent(to, name -> new CopyOnWriteArrayList<>()).add(message);
        }
        ack.sendAckData(Map.of("error", 0, "mId", message.get("mId"), "createdAt", message.get("createdAt")));
    }
}
