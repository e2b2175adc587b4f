/*
 * Turns a content uri into a LandscapeInfo. read opens the stream through the ContentResolver and
 * creates the info with the uri string as id and the system dispatcher. It then sets the manifest
 * that readManifest finds by scanning the zip's entries in order.
 */
package yo.valdero.core.reader;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.RsSystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Reads a landscape file (.yla): a zip that holds the manifest (landscape.ywlj) and the photo.
 * The landscape's id is the file's uri.
 */
public class LandscapeInfoReader {
    private final Context context;

    public LandscapeInfoReader(Context context) {
        this.context = context;
    }

    public LandscapeInfo read(Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null instead of throwing, so null is turned into an
        // IOException here.
        if (in == null) {
            throw new IOException("Can't open " + uri);
        }
        LandscapeInfo info = new LandscapeInfo(uri.toString(), RsSystemContext.getInstance().dispatcher);
        // readManifest closes the stream on every path, including errors.
        info.setManifest(readManifest(in));
        return info;
    }

    /**
     * The manifest of the landscape file in the stream, which is closed.
     */
    public static LandscapeManifest readManifest(InputStream in) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entries before the manifest are skipped unread, and the first entry whose name
                // matches exactly wins. loadJson reads from the zip stream positioned at that
                // entry's data.
                if (LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
                    return LandscapeManifest.loadJson(zip);
                }
            }
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single exception type. The zip
            // is already closed by the time this runs.
            throw new IOException("Bad manifest", e);
        }
        // Reached when no entry matches, including for a stream with no entries.
        throw new IOException("No " + LandscapeInfo.MANIFEST_FILE_NAME);
    }
}
