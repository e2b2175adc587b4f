/*
 * Starts an activity through a fragment under a fixed request code; the host passes every result
 * to handleResult, and only results with that code are dispatched to listeners.
 */
package framework.core;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.event.Signal;

/**
 * Starts an activity for a result under one request code and dispatches the result on
 * resultSignal.
 */
public class ActivityResultHandler {
    public final Signal<Result> resultSignal = new Signal<>();
    private final int requestCode;

    public ActivityResultHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public void launch(Fragment fragment, Intent intent) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * @return true when the result is this handler's.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        // Only RESULT_OK counts as success, so a cancel or any other code gives false; the
        // returned intent is passed on as it is, and may be null.
        resultSignal.dispatch(new Result(resultCode == Activity.RESULT_OK, data));
        return true;
    }

    public static class Result {
        public final boolean success;
        public final Intent intent;

        public Result(boolean success, Intent intent) {
            this.success = success;
            this.intent = intent;
        }
    }
}
