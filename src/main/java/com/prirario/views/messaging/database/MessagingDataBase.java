/*
 * Provides a Room database of messages with one file per signed-in user, plus a shared pool of
 * four threads for running database work off the main thread. getInstance reads the current
 * username on every call and returns the cached instance only while it matches the file name in
 * use.
 */
package com.prirario.views.messaging.database;

import app.challenge.UserSession;

import app.messaging.MessageDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MessagingDataBase extends RoomDatabase {
    private static volatile MessagingDataBase instance;
    private static String currentDatabaseName = "";
    public static final ExecutorService databaseExecutor = Executors.newFixedThreadPool(4);

    // One database file per user; the instance is rebuilt when the current user changes
    public static MessagingDataBase getInstance(Context context) {
        UserSession userSession = new UserSession(context);
        String currentUser = userSession.getUsername();
        String newDatabaseName = buildDatabaseName(currentUser);

        // Double-checked locking: the volatile instance is tested without the lock for the common
        // case and again inside it, so two threads switching users open only one database.
        if (instance == null || !currentDatabaseName.equals(newDatabaseName)) {
            synchronized (MessagingDataBase.class) {
                if (instance == null || !currentDatabaseName.equals(newDatabaseName)) {
                    currentDatabaseName = newDatabaseName;
                    if (instance != null) {
                        // The previous user's database is closed, so references obtained before
                        // the switch no longer work.
                        instance.close();
                    }
                    instance = Room.databaseBuilder(
                            context.getApplicationContext(),
                            MessagingDataBase.class,
                            currentDatabaseName
                    ).build();
                }
            }
        }
        return instance;
    }

    private static String buildDatabaseName(String currentUser) {
        // For example, "ana" gives "ana_messaging.db"; a null username yields "null_messaging.db"
        // by string concatenation.
        return currentUser + "_messaging.db";
    }

    public abstract MessageDao messageDao();
}
