package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;

import rs.lib.util.FileUtils;

import yo.host.model.HostModel;
import yo.host.Host;
import yo.valdero.core.LandscapeFileLocator;

public class LandscapeMigrationHelper {
    private Map<String, String> migratedFiles = new HashMap<>();
    private String targetFolder = "YoWindowWeather";
    private String sourceFolder = "YoWindow";

    /**
     * When HostModel.isFree() is true, the source and target folder names are swapped.
     */
    public LandscapeMigrationHelper() {
        Host.getInstance().getModel();
        if (HostModel.isFree()) {
            targetFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }

    /**
     * Returns true when there is nothing to move, and false when listing fails or any copy throws.
     * A file that fails to copy stays in place and is left out of the map, while each copied
     * source is deleted. Names ending in "yla" are matched and the target id drops ".yla", so
     * "hill.yla" is copied to the locator's file for id "hill" in directory 1.
     */
    public boolean migrate(Context context) {
        AppConfig.log("LandscapeMigrationHelper", "migrate");
        migratedFiles.clear();
        File source = new File(folderPath(sourceFolder));
        if (!source.exists()) {
            AppConfig.log("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        }

        File[] files = source.listFiles((dir, name) -> name.endsWith("yla"));
        if (files == null) {
            AppConfig.log("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }

        AppConfig.logFormat("LandscapeMigrationHelper", "migrate: source files count %d", files.length);
        if (files.length == 0) {
            return true;
        }

        AppConfig.logFormat("LandscapeMigrationHelper", "migrate: from %s to %s", sourceFolder, targetFolder);
        File target = new File(folderPath(targetFolder));
        target.mkdirs();

        boolean ok = true;
        boolean copied;
        LandscapeFileLocator fileResolver = new LandscapeFileLocator(context);
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < files.length; i++) {
            File src = files[i];
            File targetFile = fileResolver.getFile(src.getName().replace(".yla", ""), 1);
            copied = true;
            try {
                FileUtils.copyFile(src, targetFile);
            } catch (Exception e) {
                copied = false;
                e.printStackTrace();
                AppConfig.log("LandscapeMigrationHelper", "migrate: error " + e);
                ok = false;
            }
            AppConfig.logFormat("LandscapeMigrationHelper", "migrate: %s - copied=%b", src.getName(), copied);
            if (copied) {
                src.delete();
                map.put("file://" + src.getAbsolutePath(), "file://" + targetFile.getAbsolutePath());
            }
        }
        migratedFiles = map;

        return ok;
    }

    public boolean hasLegacyFiles() {
        File source = new File(folderPath(sourceFolder));
        if (!source.exists()) {
            return false;
        }

        // Uses the same "yla" suffix filter as migrate; a folder that cannot be listed counts as
        // having no files.
        String[] list = source.list((dir, name) -> name.endsWith("yla"));
        if (list == null) {
            return false;
        }

        return list.length > 0;
    }

    private String folderPath(String name) {
        return Environment.getExternalStorageDirectory() + File.separator + name + File.separator + "landscape";
    }

    public Map<String, String> getMigratedFiles() {
        return migratedFiles;
    }
}
