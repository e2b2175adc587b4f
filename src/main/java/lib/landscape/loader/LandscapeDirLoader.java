/*
 * Turns every readable .yla file in a folder into an info, with its manifest read from the file.
 * Failures are logged per file, so one bad file doesn't stop the others.
 */
package lib.landscape.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.RsSystemContext;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.reader.LandscapeInfoReader;

/**
 * Loads the infos of the landscape files (.yla) in a folder; their ids are file uris. Files that
 * can't be read are left out, and a missing folder gives an empty list.
 */
public class LandscapeDirLoader {
    public List<LandscapeInfo> load(File dir) {
        List<LandscapeInfo> result = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles is null when the folder doesn't exist, isn't a directory or can't be read; all
        // three give an empty list.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            // Sub-folders and files with any other suffix are skipped.
            if (!file.isFile() || !file.getName().endsWith(LandscapeInfo.FILE_NAME_SUFFIX)) {
                continue;
            }
            try {
                LandscapeInfo info = new LandscapeInfo(LandscapeInfo.buildLocalLandscapeId(file), RsSystemContext.getInstance().dispatcher);
                info.setManifest(LandscapeInfoReader.readManifest(new FileInputStream(file)));
                result.add(info);
            } catch (IOException | RuntimeException e) {
                AppConfig.logWarning("LandscapeDirLoader: can't read " + file, String.valueOf(e));
            }
        }
        // The order follows listFiles, which the file system decides.
        return result;
    }
}
