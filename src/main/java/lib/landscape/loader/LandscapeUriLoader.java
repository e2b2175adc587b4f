/*
 * Reads one landscape's info through the given reader and turns any read failure into a logged
 * warning and a null result.
 */
package lib.landscape.loader;

import android.net.Uri;

import java.io.IOException;

import app.core.AppConfig;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.reader.LandscapeInfoReader;

/**
 * Loads the info of one landscape file by its uri; null when it can't be read.
 */
public class LandscapeUriLoader {
    public LandscapeInfo load(LandscapeInfoReader reader, Uri uri) {
        try {
            return reader.read(uri);
        } catch (IOException | RuntimeException e) {
            AppConfig.logWarning("LandscapeUriLoader: can't read " + uri, String.valueOf(e));
            return null;
        }
    }
}
