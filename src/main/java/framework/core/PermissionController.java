/*
 * Keeps a callback per request code and a set of codes still waiting for an answer.
 * requestPermissions marks a code as pending and asks the fragment; the fragment's
 * onRequestPermissionsResult must be forwarded here, which clears the pending mark and calls the
 * callback with the grant results. Callbacks stay registered after a result, so a later request
 * with the same code reaches the same callback.
 */
package framework.core;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

import app.core.platform.util.PermissionSettings;
import app.core2.PermissionCallback;

/**
 * Runtime permission requests of a fragment: a callback per request code, called with the grant
 * results that the fragment's onRequestPermissionsResult hands on.
 */
public class PermissionController {
    private Fragment fragment;
    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    private final Set<Integer> pending = new HashSet<>();

    public PermissionController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void addCallback(int requestCode, PermissionCallback callback) {
        // A second callback for the same code replaces the first.
        callbacks.put(requestCode, callback);
    }

    public boolean hasCallback(int requestCode) {
        return callbacks.get(requestCode) != null;
    }

    public boolean isRequestPending(int requestCode) {
        return pending.contains(requestCode);
    }

    public void requestPermissions(int requestCode, String[] permissions) {
        // The code is marked pending before the request, so isRequestPending is true from the
        // moment of the request until the result arrives.
        pending.add(requestCode);
        fragment.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending mark is cleared even when no callback is registered for the code.
        pending.remove(requestCode);
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(grantResults);
        }
    }

    public void dispose() {
        // Clears the callbacks, the pending codes and the fragment reference; calls that use the
        // fragment need it to be set.
        callbacks.clear();
        pending.clear();
        fragment = null;
    }

    public android.app.Activity getActivity() {
        return fragment.getActivity();
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
        // The callback is registered before the request is sent, so the result always finds it.
        addCallback(requestCode, callback);
        PermissionSettings.markAsked(permissions);
        requestPermissions(requestCode, permissions);
    }
}
