/*
 * Copies streams in 8192-byte chunks and closes them afterwards; copyToFile uses that to copy into
 * a named file.
 */
package common.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Copies all of input to output, then closes both (callers hand over streams they opened for
     * the copy alone).
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream; any other count, even 0, is written
            // and the loop goes on.
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            // The nested finally closes output even when closing input throws.
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }

    /**
     * Copies input into the file name in dir (both streams closed); false when it can't be written.
     */
    public static boolean copyToFile(InputStream input, java.io.File dir, String name) {
        try {
            // An IOException from opening the file or from the copy returns false.
            copy(input, new java.io.FileOutputStream(new java.io.File(dir, name)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
