/*
 * Two-step contract. open gives the photo bytes, and close releases whatever backs them after the
 * caller is done with the stream.
 */
package yo.valdero.core.r;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the photo of a landscape being saved comes from: the landscape's previous file or a
 * resource.
 */
public interface PhotoSource {
    InputStream open() throws IOException;

    void close() throws IOException;
}
