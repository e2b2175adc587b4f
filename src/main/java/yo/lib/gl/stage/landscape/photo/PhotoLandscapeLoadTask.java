/*
 * Loads a photo landscape as a task. A local id goes straight to load; a remote one first runs a
 * background child that downloads the landscape file and leaves either its file uri or the
 * IOException as the result. load reads the manifest and copies the photo entry out of the zip at
 * uri into the photo cache. It then builds and initialises the PhotoLandscape and adds a
 * texture-load child for the cached photo. doChildFinish runs after each child, and the landscape
 * field tells the two children apart.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppException;
import app.core.RsSystemContext;
import app.sprite.TextureLoadTask;
import app.task.BackgroundTask;
import common.io.util.StreamUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.model.server.LandscapeServer;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.core.reader.LandscapeInfoReader;

/**
 * Loads a photo landscape from its landscape file (.yla at a file or content uri), on the GL
 * thread: reads the manifest, writes the photo into the photo cache and loads it as the
 * landscape's texture. A server photo landscape (the URL of its page) is read from its landscape
 * file in the landscape cache, downloaded there first in the background. A file that can't be
 * had or read, or holds no photo, fails the load.
 */
public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
    /**
     * Starts as the given uri; for a remote id it is replaced by the downloaded file's uri before
     * load runs.
     */
    private Uri uri;
    private BackgroundTask<Object> downloadTask;

    public PhotoLandscapeLoadTask(YoStage yoStage, Uri uri) {
        super(yoStage, uri.toString());
        this.uri = uri;
    }

    @Override
    protected void doInit() {
        if (!LandscapeInfo.isRemote(landscapeId)) {
            load();
            return;
        }
        downloadTask = new BackgroundTask<Object>() {
            @Override
            protected void doRun() {
                try {
                    setResult(Uri.fromFile(LandscapeServer.requestLandscapeFile(landscapeId)));
                } catch (IOException e) {
                    setResult(e);
                }
            }
        };
        add(downloadTask);
    }

    @Override
    public void doChildFinish() {
        // A landscape that is already set means the finished child was the photo texture task,
        // since load has already run.
        if (landscape != null || isCancelled()) return;
        if (downloadTask.getResult() instanceof IOException) {
            errorFinish(new AppException("error", "landscape not downloaded, id=" + landscapeId + ", " + downloadTask.getResult()));
            return;
        }
        uri = (Uri) downloadTask.getResult();
        load();
    }

    private void load() {
        Context context = RsSystemContext.getInstance().getContext();
        // The cache name comes from the id's hash in hex, so each load of one id overwrites the
        // same file.
        File photoFile = new File(new LandscapeFileLocator(context).getDirPath(LandscapeFileLocator.DIR_PHOTO_CACHE), Integer.toHexString(landscapeId.hashCode()) + ".jpg");
        LandscapeInfo info;
        try {
            info = new LandscapeInfoReader(context).read(uri);
            writePhoto(context, photoFile);
        } catch (IOException e) {
            errorFinish(new AppException("error", "landscape not read, id=" + landscapeId + ", " + e));
            return;
        }
        TextureLoadTask photoTask = new TextureLoadTask(myYoStage.getRenderer(), photoFile.getAbsolutePath(), false);
        landscape = new PhotoLandscape(photoTask.getTexture());
        // An info already in the collection is kept, and the manifest just read only fills it when
        // it has none.
        LandscapeInfo known = LandscapeInfoCollection.geti().get(landscapeId);
        if (known == null) known = new LandscapeInfo(landscapeId, RsSystemContext.getInstance().dispatcher);
        if (!known.hasManifest()) known.setManifest(info.getManifest());
        landscape.info = known;
        // The landscape is initialised before its texture has loaded; the photo task runs as a
        // child afterwards.
        landscape.init(myYoStage);
        add(photoTask);
    }

    private void writePhoto(Context context, File file) throws IOException {
        // The uri is opened again here, after LandscapeInfoReader has read it, and the stream is
        // read as a zip.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't open " + uri);
        }
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only the first entry named PHOTO_FILE_NAME is copied and the method returns
                // there; reaching the last entry without it throws.
                if (LandscapeInfo.PHOTO_FILE_NAME.equals(entry.getName())) {
                    file.getParentFile().mkdirs();
                    StreamUtil.copy(zip, new FileOutputStream(file));
                    return;
                }
            }
        }
        throw new IOException("No photo in " + uri);
    }
}
