/*
 * A single-method callback, so it can be written as a lambda that takes the results array.
 */
package app.core2;

/**
 * The answer to a permission request: the grant results, one per permission asked (empty when the
 * request was interrupted).
 */
public interface PermissionCallback {
    void onResult(int[] results);
}
