/*
 * Declares the message storage operations: batch insert and update, deletes by message or by
 * friend, and two LiveData reads, one by friend and one returning the latest message per friend.
 */
package app.messaging;

import androidx.lifecycle.LiveData;

import com.prirario.views.messaging.entity.Message;
import com.prirario.views.messaging.entity.Sender;

import java.util.List;

    public interface MessageDao {

        void insertMessages(Message... messages);

        void updateMessages(Message... messages);

        void deleteMessage(Message message);

        void deleteByFriend(Sender friend);

        LiveData<List<Message>> getMessagesByFriend(Sender friend);

        LiveData<List<Message>> getLatestMessages();
    }
