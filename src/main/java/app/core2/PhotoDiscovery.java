/*
 * Routes activity results by request code. The base ActivityResultHandler gets first pick, then a
 * listener registered for the code. Code 23, which startActivity always uses, goes to onResult
 * after that. Each result is wrapped in a ResultEvent whose success flag means RESULT_OK.
 */
package app.core2;

import android.content.Intent;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import app.event.Listener;
import app.signal.Signal;
import framework.core.ActivityResultHandler;

/**
 * The main screen's results of the screens it opens. A screen opened under a request code goes to
 * the listener of that code; one opened with startActivity goes to onResult (its listeners are
 * added once, before the start). As an ActivityResultHandler it also serves the storage wizard's
 * folder picker. args[0] of a result tells whether it came straight from onActivityResult (true),
 * not replayed once the app got ready.
 */
public class PhotoDiscovery extends ActivityResultHandler {
    /**
     * This code must differ from the handler's own code 24 and from any code given to
     * startActivityForResult, or results reach the wrong receiver.
     */
    private static final int REQUEST_CODE_ACTIVITY = 23;
    private static final int REQUEST_CODE_HANDLER = 24;

    public final Signal<ResultEvent> onResult = new Signal<>();
    private final SparseArray<Listener<ResultEvent>> listeners = new SparseArray<>();

    public PhotoDiscovery() {
        super(REQUEST_CODE_HANDLER);
    }

    public void addResultListener(int requestCode, Listener<ResultEvent> listener) {
        // One listener per code: adding another for the same code replaces the first. It stays
        // until dispose, so it hears every later result under that code.
        listeners.put(requestCode, listener);
    }

    public void startActivityForResult(int requestCode, Fragment fragment, Intent intent) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public void startActivity(Fragment fragment, Intent intent) {
        fragment.startActivityForResult(intent, REQUEST_CODE_ACTIVITY);
    }

    /**
     * @return true when the result was one of this dispatcher's
     */
    public boolean dispatch(int requestCode, int resultCode, Intent data, boolean byActivityResult) {
        // The base handler is asked first; if it claims the result, no ResultEvent is built.
        if (handleResult(requestCode, resultCode, data)) {
            return true;
        }
        ResultEvent event = new ResultEvent(new Object[]{byActivityResult}, resultCode, data);
        Listener<ResultEvent> listener = listeners.get(requestCode);
        // A listener registered for code 23 takes the result before onResult does.
        if (listener != null) {
            listener.onEvent(event);
            return true;
        }
        if (requestCode == REQUEST_CODE_ACTIVITY) {
            onResult.dispatch(event);
            return true;
        }
        // False means no receiver here took this request code.
        return false;
    }

    public void dispose() {
        listeners.clear();
        onResult.removeAll();
    }

    public static class ResultEvent {
        public final Object[] args;
        public final int resultCode;
        public final Intent data;
        public final boolean success;

        public ResultEvent(Object[] args, int resultCode, Intent data) {
            this.args = args;
            this.resultCode = resultCode;
            this.data = data;
            this.success = resultCode == android.app.Activity.RESULT_OK;
        }
    }
}
