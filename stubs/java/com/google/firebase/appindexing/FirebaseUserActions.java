package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase App Indexing (not served here): the user actions running now.
 */
public final class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();
    public final List<Action> running = new ArrayList<>();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        running.add(action);
        // Succeeds at once here; the real task can fail.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        running.remove(action);
        return Tasks.forResult(null);
    }
}
