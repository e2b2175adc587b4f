package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase App Indexing (not served here): the index is kept in memory, by url.
 */
public final class FirebaseAppIndex {
    private static final FirebaseAppIndex instance = new FirebaseAppIndex();
    public final Map<String, Indexable> indexed = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance() {
        return instance;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            indexed.put(indexable.url, indexable);
        }
        // Always succeeds here; the real update can fail.
        return Tasks.forResult(null);
    }
}
