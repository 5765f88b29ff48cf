package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, a cloud crash-reporting service that needs a Firebase project
 * this app does not have. It keeps what it is told (custom keys, user id, log lines, recorded
 * exceptions) in memory and writes it to the Android log; nothing leaves the device.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    public final Map<String, String> customKeys = new LinkedHashMap<>();
    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public String userId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "recorded " + throwable);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, key + "=" + value);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user " + identifier);
    }
}
