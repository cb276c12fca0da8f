package viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.messaging.MessageDao;

import com.prirario.views.messaging.database.MessagingDataBase;
import com.prirario.views.messaging.entity.Message;
import com.prirario.views.messaging.entity.Sender;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The messages of MessagingActivity, kept per user in Room (MessagingDataBase). Writes run one
 * after another on writeExecutor, so addMessage may be called from the socket's thread and the
 * messages are stored in the order they are added; the lists are LiveData that Room refreshes
 * after each write.
 */
public class MessagingViewModel extends AndroidViewModel {

    /** One thread, so writes keep the order of the calls (the database's pool of four would not). */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    private final MessageDao messageDao;

    public MessagingViewModel(Application application) {
        super(application);
        messageDao = MessagingDataBase.getInstance(application).messageDao();
    }

    /**
     * Stores a received or sent message.
     */
    public void addMessage(final Message message) {
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                messageDao.insertMessages(message);
            }
        });
    }

    /**
     * Stores a changed message, e.g. its new delivery state.
     */
    public void updateMessage(final Message message) {
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                messageDao.updateMessages(message);
            }
        });
    }

    /**
     * The newest message of each conversation, most recent conversation first.
     */
    public LiveData<List<Message>> getLatestMessages() {
        return messageDao.getLatestMessages();
    }

    public LiveData<List<Message>> getMessagesByFriend(Sender friend) {
        return messageDao.getMessagesByFriend(friend);
    }
}
