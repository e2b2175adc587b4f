package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

/**
 * Stand-in for Firebase App Indexing (not served here): builds indexed documents.
 */
public final class Indexables {
    private Indexables() {
    }

    public static Builder digitalDocumentBuilder() {
        return new Builder();
    }

    /**
     * Only a name and url can be set here, unlike the SDK's digital document builder, which has
     * more setters.
     */
    public static final class Builder {
        private String name;
        private String url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(name, url);
        }
    }
}
