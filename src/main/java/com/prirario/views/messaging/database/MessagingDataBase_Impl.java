/*
 * Supplies the concrete Room database behind MessagingDataBase: schema version 1 with a single
 * Message table. createOpenHelper gives Room a delegate that creates, drops and validates that
 * table and runs registered callbacks. The invalidation tracker watches Message for change
 * notifications, and messageDao lazily builds one MessageDaoImpl shared by all callers of this
 * instance.
 */
package com.prirario.views.messaging.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.messaging.MessageDao;
import app.messaging.MessageDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessagingDataBase_Impl extends MessagingDataBase {
    private volatile MessageDao _messageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 1 is the schema version that the open helper compares with the version stored in the
        // database file.
        final RoomOpenHelper openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // mId is the text primary key and created_at the only other NOT NULL column;
                // message, friend, sentByYou and ack accept null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`mId` TEXT NOT NULL, `message` TEXT, `friend` TEXT, `sentByYou` INTEGER, `created_at` INTEGER NOT NULL, `ack` TEXT, PRIMARY KEY(`mId`))");
                // room_master_table holds one row, id 42, with the identity string that the open
                // helper compares on open with the one passed below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5bf4cc6e195ffbf09bd3d4c0b54578cd')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs on the destructive migration path; registered callbacks are told after the
                // table is gone.
                db.execSQL("DROP TABLE IF EXISTS `Message`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database handle and invalidation tracker are set up before user callbacks
                // run, so a callback's queries and observers already work in onOpen.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text-search sync triggers before migration; this schema declares no
                // such tables, so none are expected.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column arguments are name, type, not-null, primary key position, default value
                // and creation source; only mId has a key position, 1. The expected table is
                // compared with what TableInfo.read finds, and any difference yields a failed
                // result listing both.
                final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<>(6);
                _columnsMessage.put("mId", new TableInfo.Column("mId", "TEXT", true, 1, null, 1));
                _columnsMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
                _columnsMessage.put("friend", new TableInfo.Column("friend", "TEXT", false, 0, null, 1));
                _columnsMessage.put("sentByYou", new TableInfo.Column("sentByYou", "INTEGER", false, 0, null, 1));
                _columnsMessage.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                _columnsMessage.put("ack", new TableInfo.Column("ack", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesMessage = new HashSet<>(0);
                final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                final TableInfo _existingMessage = TableInfo.read(db, "Message");
                if (!_infoMessage.equals(_existingMessage)) {
                    return new RoomOpenHelper.ValidationResult(false, "Message(com.prirario.views.messaging.entity.Message).\n"
                            + " Expected:\n" + _infoMessage + "\n"
                            + " Found:\n" + _existingMessage);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5bf4cc6e195ffbf09bd3d4c0b54578cd", "b62d3a37c34acd3ab3f88f18402fdf96");
        // The helper opens the file named in config, which for this app is the per-user name
        // chosen in getInstance.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Message is the only table observed, with no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Message");
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread; the delete runs in a transaction, and endTransaction
        // in finally rolls it back if execSQL throws.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Message`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Type converters required by the DAO are registered under MessageDao so Room can check
        // they were supplied.
        _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // This database declares no auto migration specs and, below, no auto migrations.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public MessageDao messageDao() {
        // Lazy double-checked creation on the volatile field: the first call builds the DAO under
        // this instance's lock, and later calls return it without locking.
        if (_messageDao != null) {
            return _messageDao;
        } else {
            synchronized(this) {
                if(_messageDao == null) {
                    _messageDao = new MessageDaoImpl(this);
                }
                return _messageDao;
            }
        }
    }
}
