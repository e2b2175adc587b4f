/*
 * Keeps a static current context that each create replaces. dispose clears it and the UiAssets
 * atlas only when called on the current context, so disposing an older context leaves the newer
 * one and its atlas alone.
 */
package app.lib.gl;

import app.res.ui.UiAssets;

/**
 * The app's GL thread while it lives: the context made last is the current one. Its end (dispose) drops
 * the UI atlas loaded for it (UiAssets).
 */
public class GlThreadContext {
    private static GlThreadContext instance;

    public final Thread thread;

    private GlThreadContext(Thread thread) {
        this.thread = thread;
    }

    public static synchronized GlThreadContext create(Thread thread) {
        instance = new GlThreadContext(thread);
        return instance;
    }

    public synchronized void dispose() {
        if (instance != this) return;
        instance = null;
        UiAssets.getInstance().atlas = null;
    }
}
