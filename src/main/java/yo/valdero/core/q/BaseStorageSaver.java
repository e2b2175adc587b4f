/*
 * Base of the landscape savers. It holds the editor's photo data and a log tag, plus a context
 * taken from RsSystemContext and a locator built on that context. A subclass implements save and
 * hands writePhoto an output stream and a PhotoSource to build the zip. notifySaved logs and
 * records that a photo landscape was made. The saved flag is only read here and stays false unless
 * a subclass sets it.
 */
package yo.valdero.core.q;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.RsSystemContext;
import app.valdero.util.DebugLog;
import yo.host.settings.HostPreferences;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.core.r.PhotoSource;

/**
 * Saves the landscape the editor made as a landscape file (.yla): a zip of the manifest
 * (landscape.ywlj), the photo and, when the sky was erased, the mask (mask.png, the photo with the
 * sky transparent). Subclasses decide where the file goes; save returns the saved file's path,
 * or null.
 */
public abstract class BaseStorageSaver {
    private final EraserPhotoData photoData;
    private final String tag;
    /**
     * Read from the RsSystemContext singleton at construction, so that must be set up before any
     * saver is made. Field initializers run in declaration order, so context is ready when the
     * locator's initializer uses it.
     */
    private final Context context = RsSystemContext.getInstance().getContext();
    private final LandscapeFileLocator photoLandscapeHelper = new LandscapeFileLocator(context);
    protected boolean saved;

    protected BaseStorageSaver(EraserPhotoData photoData, String tag) {
        this.photoData = photoData;
        this.tag = tag;
    }

    public abstract Object save();

    public boolean isSaved() {
        return saved;
    }

    /**
     * Writes the landscape file into out, the photo read from source; both are closed.
     */
    protected void writePhoto(OutputStream out, PhotoSource source) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(LandscapeInfo.MANIFEST_FILE_NAME));
            // The manifest goes in as UTF-8 JSON text serialized from the landscape info of
            // photoData.
            zip.write(getLandscapeInfo().getManifest().serializeToString().getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(LandscapeInfo.PHOTO_FILE_NAME));
            // The stream is closed after the copy. The source itself is closed in finally, even
            // when reading or writing throws.
            InputStream in = source.open();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream, so the loop copies the whole photo in
            // chunks of up to 8192 bytes.
            while ((n = in.read(buffer)) != -1) {
                zip.write(buffer, 0, n);
            }
            in.close();
            // The mask entry is added only when the sky was erased; otherwise the zip has two
            // entries.
            if (photoData.erasedPhoto != null) {
                zip.putNextEntry(new ZipEntry(LandscapeInfo.MASK_FILE_NAME));
                // compress writes into the open zip entry without closing the zip.
                photoData.erasedPhoto.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        } finally {
            // By now try-with-resources has closed the ZipOutputStream, which finishes the archive
            // and closes out. Closing the source then releases what backs the photo, such as the
            // zip of a ZipPhotoSource.
            source.close();
        }
    }

    /**
     * The user has made a photo landscape (the organizer's photo hints stop).
     */
    protected void notifySaved() {
        DebugLog.i(tag, "saved %s", photoData.landscapeId);
        HostPreferences.notifyPhotoLandscapeMade();
    }

    public Context getContext() {
        return context;
    }

    public EraserPhotoData getPhotoData() {
        return photoData;
    }

    public LandscapeInfo getLandscapeInfo() {
        return photoData.photoDiscovery;
    }

    public LandscapeFileLocator getPhotoLandscapeHelper() {
        return photoLandscapeHelper;
    }

    public String getTag() {
        return tag;
    }
}
