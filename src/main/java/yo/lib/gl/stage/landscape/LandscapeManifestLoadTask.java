/*
 * Reads a landscape's manifest in the background and, when the task finishes, stores it in
 * LandscapeInfoCollection. doRun picks the source from the id: for a remote id LandscapeServer
 * first gives a file, local and content-url ids are parsed as uris, and any other id loads
 * nothing. doFinish touches the collection only when a manifest was read and the task was not
 * cancelled.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.IOException;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.task.BackgroundTask;
import task.TaskEvent;
import yo.lib.model.server.LandscapeServer;
import yo.valdero.core.reader.LandscapeInfoReader;

/**
 * Loads the manifest of a landscape file (a file or content uri id, or a server photo landscape's
 * file in the landscape cache, downloaded first) off the main thread and, when the landscape has
 * none yet, gives it to the landscape's info in LandscapeInfoCollection. The built-in landscapes'
 * manifests are known already: nothing is loaded for them.
 */
public class LandscapeManifestLoadTask extends BackgroundTask<LandscapeManifest> {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @Override
    protected void doRun() {
        boolean remote = LandscapeInfo.isRemote(landscapeId);
        if (!remote && !LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)) {
            // Any other id, such as a built-in one, leaves the result null, so doFinish does
            // nothing.
            return;
        }
        try {
            // The remote file is requested here on the background thread before it is read.
            Uri uri = remote ? Uri.fromFile(LandscapeServer.requestLandscapeFile(landscapeId)) : Uri.parse(landscapeId);
            LandscapeInfo info = new LandscapeInfoReader(RsSystemContext.getInstance().getContext()).read(uri);
            setResult(info.getManifest());
        } catch (IOException e) {
            // An IO failure is only logged: the result stays null and the collection is left as it
            // is.
            AppConfig.logWarning("LandscapeManifestLoadTask: " + landscapeId, String.valueOf(e));
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {
        LandscapeManifest manifest = getResult();
        // A cancelled task drops its result even if the read worked.
        if (manifest == null || isCancelled()) {
            return;
        }
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo info = collection.get(landscapeId);
        // An unknown id gets a new info holding the manifest. A known one gains the manifest only
        // when it has none, so a manifest already there is never replaced.
        if (info == null) {
            info = new LandscapeInfo(landscapeId);
            info.setManifest(manifest);
            collection.put(info);
        } else if (!info.hasManifest()) {
            info.setManifest(manifest);
        }
    }
}
