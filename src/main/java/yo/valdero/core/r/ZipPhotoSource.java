/*
 * Serves the photo from an already opened ZipFile and owns that archive. close closes the whole
 * ZipFile, so streams from open cannot be read after it.
 */
package yo.valdero.core.r;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The photo entry of a landscape file. A missing entry fails on open.
 */
public class ZipPhotoSource implements PhotoSource {
    private final ZipEntry entry;
    private final ZipFile zip;

    public ZipPhotoSource(ZipEntry entry, ZipFile zip) {
        this.entry = entry;
        this.zip = zip;
    }

    @Override
    public InputStream open() throws IOException {
        // A null entry is accepted by the constructor and only fails here, with the archive's name
        // in the message.
        if (entry == null) {
            throw new IOException("No photo in " + zip.getName());
        }
        return zip.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
