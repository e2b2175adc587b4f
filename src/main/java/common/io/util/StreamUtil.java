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
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }
}
