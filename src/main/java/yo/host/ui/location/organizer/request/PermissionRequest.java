/*
 * An Event of type "permissionRequest" that holds the permission names to ask for and the callback
 * that gets the outcome; both are fixed at construction.
 */
package yo.host.ui.location.organizer.request;

import app.core2.PermissionCallback;
import app.event.Event;

/**
 * The search panel asks its host for permissions; the callback gets the grant results.
 */
public class PermissionRequest extends Event {
    public final String[] permissions;
    public final PermissionCallback callback;

    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        super("permissionRequest");
        this.permissions = permissions;
        this.callback = callback;
    }
}
