package com.prirario;

import android.app.Application;

import app.request.RequestManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The tests' application: it starts the manifest's FirebaseInitProvider, as Android does when the
 * app's process starts (Robolectric starts no provider); and after each test it cancels the Volley
 * requests still pending on the app's one queue, so that a late answer is not delivered to the
 * next test's main looper.
 */
public class TestApplication extends Application implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.prirario.firebaseinitprovider");
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        RequestManager.getInstance(this).getRequestQueue().cancelAll(request -> true);
    }
}
