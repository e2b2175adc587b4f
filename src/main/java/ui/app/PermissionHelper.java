/*
 * Keeps one PermissionCallback per request code in a SparseArray and fires the platform permission
 * dialog. The activity's result for that code is later routed to its callback once. Call
 * handlesRequest first to tell whether a code belongs to this helper.
 */
package ui.app;

import android.app.Activity;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import app.core2.PermissionCallback;

/**
 * Runtime permission requests of an activity: the callback of each request code gets the grant
 * results that the activity's onRequestPermissionsResult hands on.
 */
public class PermissionHelper {
    private final Activity activity;
    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
        // A second request with the same code replaces the earlier callback, which then never
        // hears its result.
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public boolean handlesRequest(int requestCode) {
        return callbacks.get(requestCode) != null;
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        // The entry is removed before the callback runs, so each request is answered once and an
        // unknown or repeated code does nothing.
        callbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(grantResults);
        }
    }
}
