package converter;

import com.prirario.views.messaging.entity.MessageAckStatus;

/**
 * Stores a message's delivery state in the "ack" column by its name (SENT, WAITING, ERROR), and
 * reads it back. A null on either side stays null.
 */
public class MessageAckStatusConverter {

    public static String fromStatus(MessageAckStatus status) {
        return status == null ? null : status.name();
    }

    public static MessageAckStatus toStatus(String value) {
        return value == null ? null : MessageAckStatus.valueOf(value);
    }
}
