/*
 * One shared instance holds the JSON tree and the dirty flag that every caller reads and changes.
 * getRead(), getWrite() and geti() all hand back that same object, so a write through one is seen
 * through the others at once, before any save.
 */
package yo.lib.model.repository;

import org.json.JSONObject;

import java.io.File;

import app.core.RsSystemContext;
import app.event.Event;
import app.json.JsonDiskSave;
import app.signal.Signal;
import task.TaskEvent;

/**
 * The options JSON file, options.json in the app's files folder. It is read once at start; then a
 * change is written into getWrite().getJson(), marked with invalidate() and saved by apply(), which
 * dispatches onChange, lets onBeforeSave listeners write their parts and starts the save task that
 * onSaveTaskLaunch announces. Until enableModifications() apply() saves nothing; after
 * enableMainThreadProtection() it must run on the main thread.
 */
public final class Options {
    private static final Options instance = new Options();

    public final Signal<Object> onChange = new Signal<>();
    public final Signal<Object> onBeforeSave = new Signal<>();
    public final Signal<Event> onSaveTaskLaunch = new Signal<>();

    private JSONObject json = new JSONObject();
    private boolean invalid;
    private boolean modificationsEnabled;
    private boolean mainThreadProtectionEnabled;

    private Options() {
    }

    public static Options getRead() {
        return instance;
    }

    public static Options getWrite() {
        return instance;
    }

    /**
     * The options for writing when forWrite is set, else for reading.
     */
    public static Options geti(boolean forWrite) {
        return forWrite ? getWrite() : getRead();
    }

    public static File getFile() {
        return new File(RsSystemContext.getInstance().getContext().getFilesDir(), "options.json");
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Takes the JSON read from the file; null, for a missing file, starts empty options.
     */
    public void readJson(JSONObject json) {
        // The tree is replaced, not merged: a JSONObject taken from getJson() before this call
        // still points at the old tree.
        this.json = json != null ? json : new JSONObject();
    }

    public void invalidate() {
        invalid = true;
    }

    public void apply() {
        // The thread check comes before the early return, so a call from a wrong thread is caught
        // even when there is nothing to save.
        if (mainThreadProtectionEnabled) {
            RsSystemContext.getInstance().dispatcher.checkThread();
        }
        // The dirty flag is kept while modifications are off, so a change marked before
        // enableModifications() is saved by the first apply() after it.
        if (!invalid || !modificationsEnabled) return;
        // Cleared before the listeners run, so an invalidate() from inside onChange or
        // onBeforeSave marks the options dirty again for the next apply().
        invalid = false;
        onChange.dispatch(null);
        onBeforeSave.dispatch(null);
        // The task gets the live tree after onBeforeSave, so the parts the listeners just wrote
        // are in what is saved.
        JsonDiskSave task = new JsonDiskSave(getFile().getPath(), json);
        TaskEvent event = new TaskEvent(TaskEvent.companion.getStartType());
        event.setTarget(task);
        onSaveTaskLaunch.dispatch(event);
        // The task starts only after onSaveTaskLaunch, so listeners can attach to it before it
        // runs.
        task.start();
    }

    public void enableModifications() {
        modificationsEnabled = true;
    }

    public void enableMainThreadProtection() {
        mainThreadProtectionEnabled = true;
    }
}
