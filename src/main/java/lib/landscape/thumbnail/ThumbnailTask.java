/*
 * The info and cache folder setters must be called before execute, because the target file name
 * comes from both. execute parses its arguments on the caller's thread, does all file work on a
 * background thread, and posts the outcome to the main handler.
 */
package lib.landscape.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.RsSystemContext;
import app.signal.Signal;
import app.task.BackgroundTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.LandscapeFileLocator;

/**
 * Makes the thumbnail of a landscape file from the photo inside it: execute(uri, width, height)
 * reads the .yla on a background thread, crops the photo's middle to the width/height ratio,
 * scales it and writes it as a JPEG into the cache folder. onFileReady (the file) or onError
 * (the exception) is dispatched on the main thread.
 */
public class ThumbnailTask {
    public final Signal<File> onFileReady = new Signal<>();
    public final Signal<Exception> onError = new Signal<>();
    private LandscapeInfo landscapeInfo;
    private File cacheDir;

    public void setLandscapeInfo(LandscapeInfo info) {
        landscapeInfo = info;
    }

    public void setCacheDir(File dir) {
        cacheDir = dir;
    }

    public void execute(String[] args) {
        // The arguments are the uri, the width and the height as strings; a bad number throws here
        // to the caller rather than going to onError.
        Uri uri = Uri.parse(args[0]);
        int width = Integer.parseInt(args[1]);
        int height = Integer.parseInt(args[2]);
        // The file name comes from the landscape info, not from the uri.
        File file = new File(cacheDir, LandscapeFileLocator.getFileName(landscapeInfo) + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
        BackgroundTask.execute(() -> {
            try {
                writeThumbnail(uri, width, height, file);
                RsSystemContext.getInstance().getHandler().post(() -> onFileReady.dispatch(file));
            } catch (IOException | RuntimeException e) {
                // Both I/O and runtime failures end up on onError, on the main thread.
                RsSystemContext.getInstance().getHandler().post(() -> onError.dispatch(e));
            }
        });
    }

    private static void writeThumbnail(Uri uri, int width, int height, File file) throws IOException {
        Bitmap photo = null;
        InputStream in = RsSystemContext.getInstance().getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't open " + uri);
        }
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            // Entries are scanned in order until the photo entry; decodeStream reads only the
            // current entry's bytes.
            while ((entry = zip.getNextEntry()) != null) {
                if (LandscapeInfo.PHOTO_FILE_NAME.equals(entry.getName())) {
                    photo = BitmapFactory.decodeStream(zip);
                    break;
                }
            }
        }
        // A missing photo entry and an undecodable photo both leave photo null and are reported
        // the same way.
        if (photo == null) {
            throw new IOException("No photo in " + uri);
        }
        // The larger factor makes the crop fill the thumbnail. For example, a 1000×500 photo for
        // 200×200 gives scale max(0.2, 0.4) = 0.4, so w = min(1000, 500) = 500 and h = min(500,
        // 500) = 500.
        float scale = Math.max(width / (float) photo.getWidth(), height / (float) photo.getHeight());
        // min keeps rounding from reaching past the photo's edge.
        int w = Math.min(photo.getWidth(), Math.round(width / scale));
        int h = Math.min(photo.getHeight(), Math.round(height / scale));
        // Centred crop: in the example above the left edge is (1000 - 500) / 2 = 250 and the top
        // is 0.
        Bitmap crop = Bitmap.createBitmap(photo, (photo.getWidth() - w) / 2, (photo.getHeight() - h) / 2, w, h);
        Bitmap thumb = Bitmap.createScaledBitmap(crop, width, height, true);
        // Creates the cache folder if it is missing, so the output stream can open the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; an existing file is overwritten.
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
