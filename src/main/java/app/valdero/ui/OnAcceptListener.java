/*
 * Lets the editor tell its activity to finish, through one callback.
 */
package app.valdero.ui;

/**
 * The editor's activity: told when the user is done with the editor.
 */
public interface OnAcceptListener {
    void onFinish();
}
