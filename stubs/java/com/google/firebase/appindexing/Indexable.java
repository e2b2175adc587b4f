package com.google.firebase.appindexing;

/**
 * Stand-in for Firebase App Indexing (not served here): an indexed document, its name and url.
 */
public final class Indexable {
    public final String name;
    public final String url;

    public Indexable(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
