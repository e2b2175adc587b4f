package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase app, which cannot be had here: initialising it keeps the context and
 * connects to nothing.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Always returns an app and keeps the first context, unlike Firebase, which returns null when
     * it finds no options in the app's resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }
}
