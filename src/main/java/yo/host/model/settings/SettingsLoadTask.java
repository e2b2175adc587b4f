/*
 * Loads the options JSON from its file as a disk load task, and hands it to the read options only
 * when the load ends without error.
 */
package yo.host.model.settings;

import app.json.JsonDiskLoad;
import task.TaskEvent;
import yo.lib.model.repository.Options;

/**
 * Reads the options file into Options; a missing file gives empty options.
 */
public class SettingsLoadTask extends JsonDiskLoad {
    public SettingsLoadTask() {
        super(Options.getFile());
        setIgnoreMissing(true);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // On error the read options keep whatever they held before.
        if (getError() == null) {
            Options.getRead().readJson(getJson());
        }
    }
}
