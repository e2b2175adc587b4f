package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which cannot be had here: events are written to the Android
 * log and sent nowhere; the events logged, the user properties and the current screen are kept
 * in memory.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * One logged event: its name and parameters (null when none were given).
     */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Nothing is checked here; the real logEvent drops events with invalid names.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
        synchronized (events) {
            events.add(new Event(name, params == null ? null : new Bundle(params)));
        }
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", name + "=" + value);
        synchronized (userProperties) {
            userProperties.put(name, value);
        }
    }

    /**
     * Only logs here, keeping no screen; the real call sets the current screen.
     */
    public void setCurrentScreen(android.app.Activity activity, String screenName, String screenClassOverride) {
        android.util.Log.d("FirebaseAnalytics", "screen " + screenName);
    }
}
