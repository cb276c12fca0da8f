package converter;

import com.google.gson.Gson;
import com.prirario.views.messaging.entity.Sender;

/**
 * Stores a message's friend (Sender) in the "friend" column as its JSON text, and reads it back.
 * The friend queries match on this exact text. A null on either side stays null (SQL NULL).
 */
public class SenderConverter {

    private static final Gson gson = new Gson();

    public static String fromSender(Sender sender) {
        return sender == null ? null : gson.toJson(sender);
    }

    public static Sender toSender(String value) {
        return value == null ? null : gson.fromJson(value, Sender.class);
    }
}
