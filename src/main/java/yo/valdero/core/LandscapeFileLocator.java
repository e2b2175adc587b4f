package yo.valdero.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import yo.host.model.HostModel;

/**
 * Where the landscape files (.yla) are on the device's shared storage, in the app's folder
 * (SkyPane, or SkyPanePro for the unlimited edition): folder 1 holds the user's own landscapes,
 * folder 4 the imported ones.
 */
public class LandscapeFileLocator {
    public static final int DIR_MY = 1;
    public static final int DIR_IMPORTED = 4;

    private final Context context;

    public LandscapeFileLocator(Context context) {
        this.context = context;
    }

    public String getDirPath(int dir) {
        File appDir = new File(Environment.getExternalStorageDirectory(), HostModel.getAppName());
        switch (dir) {
            case DIR_MY:
                return new File(appDir, "my").getAbsolutePath();
            case DIR_IMPORTED:
                return new File(appDir, "imported").getAbsolutePath();
            default:
                throw new IllegalArgumentException("Unknown landscape dir " + dir);
        }
    }
}
