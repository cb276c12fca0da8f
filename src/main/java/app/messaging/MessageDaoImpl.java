/*
 * Implements MessageDao on a Room database with hand-written statements. The constructor builds
 * three entity adapters and one shared delete statement, each pairing SQL text with a bind step
 * that fills its placeholders in column order. Each write runs inside its own transaction on __db
 * and commits only if the write returns without throwing. The two reads return LiveData built by
 * the database's invalidation tracker on the message table. Their callables reuse one bound query,
 * map every cursor row to a Message through the same converters the writes use, and release the
 * query in finalize.
 */
package app.messaging;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.prirario.views.messaging.entity.Message;
import com.prirario.views.messaging.entity.MessageAckStatus;
import com.prirario.views.messaging.entity.Sender;

import converter.MessageAckStatusConverter;
import converter.SenderConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDaoImpl implements MessageDao {
    // Shared by every adapter and method; all transactions, statement acquisition and LiveData
    // tracking go through this one database.
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;
    private final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;
    private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByFriend;

    // Only builds statement helpers and runs no SQL, so the object is cheap to create; the
    // adapters are reused for every later call.
    public MessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint conflict throw, so insertMessages skips
                // setTransactionSuccessful and the whole batch is rolled back.
                return "INSERT OR ABORT INTO `Message` (`mId`,`message`,`friend`,`sentByYou`,`created_at`,`ack`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Message value) {
                // Parameters are 1-based and follow the column list above; a null field goes
                // through bindNull instead of bindString.
                if (value.mId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.mId);
                }
                if (value.message == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.message);
                }
                // The friend column holds SenderConverter's string form; a null string is stored
                // as NULL. Reads and deleteByFriend use the same converter, so equal senders give
                // equal strings.
                final String _tmp = SenderConverter.fromSender(value.friend);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                // sentByYou is a nullable Boolean stored as an integer: true gives 1, false gives
                // 0, and null gives NULL.
                final Integer _tmp_1;
                if (value.sentByYou == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.sentByYou ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp_1);
                }
                // createdAt is a primitive long, so this column is always bound and is never NULL
                // from this adapter.
                stmt.bindLong(5, value.createdAt);
                // The ack status is stored as the string MessageAckStatusConverter produces;
                // MessageAckStatusConverter.toStatus maps it back on read.
                final String _tmp_2 = MessageAckStatusConverter.fromStatus(value.ack);
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_2);
                }
            }
        };
        this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
            @Override
            protected String createQuery() {
                // Only mId identifies the row; other fields of the passed Message are ignored. A
                // null mId binds NULL, and in SQL a comparison with NULL never matches, so no row
                // is deleted.
                return "DELETE FROM `Message` WHERE `mId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Message value) {
                if (value.mId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.mId);
                }
            }
        };
        this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
            @Override
            protected String createQuery() {
                // All six columns are rewritten, and the row is found by the same mId that is
                // written back, so mId itself never changes through this statement.
                return "UPDATE OR ABORT `Message` SET `mId` = ?,`message` = ?,`friend` = ?,`sentByYou` = ?,`created_at` = ?,`ack` = ? WHERE `mId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, Message value) {
                // Parameters 1 to 6 are bound the same way as in the insert adapter; only
                // parameter 7 is added.
                if (value.mId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.mId);
                }
                if (value.message == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.message);
                }
                final String _tmp = SenderConverter.fromSender(value.friend);
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                final Integer _tmp_1;
                if (value.sentByYou == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.sentByYou ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp_1);
                }
                stmt.bindLong(5, value.createdAt);
                final String _tmp_2 = MessageAckStatusConverter.fromStatus(value.ack);
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmp_2);
                }
                // Parameter 7 fills the WHERE clause; it repeats the value bound to parameter 1.
                if (value.mId == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.mId);
                }
            }
        };
        // A SharedSQLiteStatement hands out one compiled statement for reuse; acquire and release
        // in deleteByFriend must stay paired.
        this.__preparedStmtOfDeleteByFriend = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The single placeholder is the converted sender string; SQLite table names ignore
                // case, so message names the same table as `Message`.
                final String _query = "DELETE FROM message WHERE friend = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertMessages(Message... messages) {
        // Order matters: assertNotSuspendingTransaction and beginTransaction run before the write,
        // setTransactionSuccessful only after the write returns without throwing, and
        // endTransaction always, in finally.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfMessage.insert(messages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateMessages(Message... messages) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple applies the update once per entity. Because all of them share one
            // transaction, a throw on any entity rolls back the ones already updated.
            __updateAdapterOfMessage.handleMultiple(messages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteMessage(Message message) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A Message whose mId has no stored row changes nothing and does not throw.
            __deletionAdapterOfMessage.handle(message);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByFriend(Sender friend) {
        __db.assertNotSuspendingTransaction();
        // The statement comes from the shared SharedSQLiteStatement and goes back through release
        // in the outer finally, whether or not the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFriend.acquire();
        // Binding happens before the transaction starts; a null converted value binds NULL and so
        // matches no row.
        final String _tmp = SenderConverter.fromSender(friend);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, _tmp);
        }
        try {
            __db.beginTransaction();
            try {
                // setTransactionSuccessful is reached only if the delete returns without throwing;
                // endTransaction runs either way.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteByFriend.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Message>> getMessagesByFriend(Sender friend) {
        final String _sql = "SELECT * FROM message WHERE friend = ?";
        // The query is acquired once with one argument slot and stays bound for the life of the
        // returned LiveData; every rerun of call() reads the same friend.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final String _tmp = SenderConverter.fromSender(friend);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _tmp);
        }
        // The tracker watches the message table; after any write to it, call() runs again and the
        // LiveData emits a fresh list. The false argument means the query runs outside a
        // transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"message"}, false, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                // Each run opens a new cursor on the shared statement; the statement itself is not
                // released here.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indexes are resolved once per run, before the loop, and throw if a column is
                    // absent from the result.
                    final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "mId");
                    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    final int _cursorIndexOfFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "friend");
                    final int _cursorIndexOfSentByYou = CursorUtil.getColumnIndexOrThrow(_cursor, "sentByYou");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    // Sized to the row count so the list does not grow during the loop; an empty
                    // result gives an empty list, not null.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmpMId;
                        if (_cursor.isNull(_cursorIndexOfMId)) {
                            _tmpMId = null;
                        } else {
                            _tmpMId = _cursor.getString(_cursorIndexOfMId);
                        }
                        final String _tmpMessage;
                        if (_cursor.isNull(_cursorIndexOfMessage)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                        }
                        final Sender _tmpFriend;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfFriend)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfFriend);
                        }
                        // NULL in the friend column reaches SenderConverter.toSender as null.
                        _tmpFriend = SenderConverter.toSender(_tmp_1);
                        final Boolean _tmpSentByYou;
                        final Integer _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfSentByYou)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getInt(_cursorIndexOfSentByYou);
                        }
                        // Reverses the write mapping: NULL gives null, 0 gives false, and any
                        // other value gives true, so a stored 2 also reads as true.
                        if (_tmp_2 == null) {
                            _tmpSentByYou = null;
                        } else {
                            _tmpSentByYou = _tmp_2 != 0;
                        }
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final MessageAckStatus _tmpAck;
                        final String _tmp_3;
                        if (_cursor.isNull(_cursorIndexOfAck)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getString(_cursorIndexOfAck);
                        }
                        _tmpAck = MessageAckStatusConverter.toStatus(_tmp_3);
                        // The Message constructor takes createdAt before sentByYou, unlike the
                        // column order, so keep this argument order if columns are added.
                        _result.add(new Message(_tmpMId, _tmpMessage,
                                _tmpFriend,
                                _tmpCreatedAt,
                                _tmpSentByYou,
                                _tmpAck));
                    }
                    return _result;
                } finally {
                    // Closes the cursor on every exit, including when a column lookup or a
                    // converter throws.
                    _cursor.close();
                }
            }

            // The bound query must outlive each call() because the LiveData reruns it. It goes
            // back to Room's pool only when this callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Message>> getLatestMessages() {
        // The inner query groups rows by friend and uses MAX(created_at); in SQLite the bare
        // message.* columns then come from the row holding that maximum. The inner query orders
        // the groups newest first, and the outer select keeps only the six entity columns for
        // mapping.
        final String _sql = "SELECT `mId`, `message`, `friend`, `sentByYou`, `created_at`, `ack` FROM (SELECT MAX(created_at), message.* FROM message GROUP BY friend ORDER BY created_at DESC)";
        // No placeholders, so zero argument slots; nothing is bound before the LiveData is built.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Same tracking as getMessagesByFriend: any write to message reruns the grouping query.
        return __db.getInvalidationTracker().createLiveData(new String[]{"message"}, false, new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfMId = CursorUtil.getColumnIndexOrThrow(_cursor, "mId");
                    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    final int _cursorIndexOfFriend = CursorUtil.getColumnIndexOrThrow(_cursor, "friend");
                    final int _cursorIndexOfSentByYou = CursorUtil.getColumnIndexOrThrow(_cursor, "sentByYou");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    // Each row maps to a Message exactly as in getMessagesByFriend, one row per
                    // friend.
                    while (_cursor.moveToNext()) {
                        final String _tmpMId;
                        if (_cursor.isNull(_cursorIndexOfMId)) {
                            _tmpMId = null;
                        } else {
                            _tmpMId = _cursor.getString(_cursorIndexOfMId);
                        }
                        final String _tmpMessage;
                        if (_cursor.isNull(_cursorIndexOfMessage)) {
                            _tmpMessage = null;
                        } else {
                            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                        }
                        final Sender _tmpFriend;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfFriend)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfFriend);
                        }
                        _tmpFriend = SenderConverter.toSender(_tmp);
                        final Boolean _tmpSentByYou;
                        final Integer _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfSentByYou)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getInt(_cursorIndexOfSentByYou);
                        }
                        if (_tmp_1 == null) {
                            _tmpSentByYou = null;
                        } else {
                            _tmpSentByYou = _tmp_1 != 0;
                        }
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final MessageAckStatus _tmpAck;
                        final String _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfAck)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getString(_cursorIndexOfAck);
                        }
                        _tmpAck = MessageAckStatusConverter.toStatus(_tmp_2);
                        _result.add(new Message(_tmpMId, _tmpMessage,
                                _tmpFriend,
                                _tmpCreatedAt,
                                _tmpSentByYou,
                                _tmpAck));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Like getMessagesByFriend, the query is released only when this callable is
                // collected.
                _statement.release();
            }
        });
    }

    // Returns an empty list because the converters here are called as static methods, so none has
    // to be supplied as an instance.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
