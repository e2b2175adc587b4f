/*
 * An Event of type "navigation" that carries a request code and the Bundle of extras for the
 * screen to open; both are fixed at construction.
 */
package yo.host.ui.location.organizer.request;

import android.os.Bundle;

import app.event.Event;

/**
 * The search panel asks its host to open a screen: the request code and the screen's extras.
 */
public class NavigationEvent extends Event {
    public final int requestCode;
    public final Bundle extras;

    public NavigationEvent(int requestCode, Bundle extras) {
        super("navigation");
        this.requestCode = requestCode;
        this.extras = extras;
    }
}
