/*
 * Copies one landscape from a content uri into app storage as a background job and reports the
 * outcome on the task's thread controller. doRun calls performImport, which derives a file name
 * and then writes either into the scoped "imported" document directory or to a file path from
 * LandscapeFileLocator, recording resultUri. Results and handled errors pass through loadFinished.
 * It posts onLoadFinish, which ends the task with done() or errorFinish() unless the task was
 * cancelled.
 */
package yo.host.ui.landscape.actionmode;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import app.task.BackgroundTask;
import app.i18n.LocaleManager;

import androidx.documentfile.provider.DocumentFile;
import common.io.util.StreamUtil;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.valdero.core.LandscapeFileLocator;

/**
 * Is used to copy a landscape from a content uri to the app storage.
 */
public class LandscapeImportTask extends BackgroundTask {
    private Context appContext = RsSystemContext.getInstance().getContext();
    private final Uri sourceUri;
    private Uri resultUri;

    public LandscapeImportTask(Uri uri) {
        this.sourceUri = uri;
        setName("LandscapeImportTask, url=" + uri);
    }

    private void performImport() {
        String scheme = this.sourceUri.getScheme();
        // Only content uris are handled; any other scheme, including a null one, ends with an
        // "Unknown uri scheme" error.
        if ("content".equals(scheme)) {
            Context context = RsSystemContext.getInstance().getContext();

            try {
                InputStream openInputStream = context.getContentResolver().openInputStream(this.sourceUri);
                LandscapeFileLocator landscapeFileLocator = new LandscapeFileLocator(context);
                ContentInfoLoader.ContentInfo contentInfo = ContentInfoLoader.loadInfoSafe(this.appContext, this.sourceUri);
                String str;
                // A display name like "Lake.yla" gives the base name "Lake". A missing name, or
                // one without .yla, falls back to "land_" plus the current milliseconds.
                if (contentInfo == null || TextUtils.isEmpty(contentInfo.displayName) || !contentInfo.displayName.endsWith(".yla")) {
                    str = "land_" + System.currentTimeMillis();
                } else {
                    str = contentInfo.displayName.replace(".yla", "");
                }
                if (AppConfig.useScopedStorage) {
                    LandscapeStorage landscapeManager = Host.getInstance().getModel().getLandscapeManager();
                    DocumentFile dir = landscapeManager.getDir("imported");
                    if (dir != null) {
                        String str3 = str + ".yla";
                        // If "Lake.yla" already exists, the new file becomes "Lake_<millis>.yla"
                        // instead of overwriting it.
                        if (dir.findFile(str3) != null) {
                            str3 = str + "_" + System.currentTimeMillis() + ".yla";
                        }
                        DocumentFile c2 = dir.createFile("application/yowindow", str3);
                        StreamUtil.copy(openInputStream, context.getContentResolver().openOutputStream(c2.getUri(), "w"));
                        this.resultUri = c2.getUri();
                    } else {
                        // Reported through the IOException handler below, like any other I/O
                        // failure.
                        throw new IOException("Unable to open imported directory");
                    }
                } else {
                    File locate = landscapeFileLocator.locate(str, 4);
                    // Parent directories are created first because copyToFile is given that folder
                    // and a bare file name.
                    locate.getParentFile().mkdirs();
                    boolean a2 = StreamUtil.copyToFile(openInputStream, locate.getParentFile(), locate.getName());
                    AppConfig.logDebug("LandscapeImportTask", "performImport: ok=%b, path=%s", Boolean.valueOf(a2), locate.getAbsolutePath());
                    if (!a2) {
                        // A failed copy reports the source uri's path and returns before resultUri
                        // is set.
                        loadFinished(new AppException("error", "Problem saving file path=" + this.sourceUri.getPath()));
                        return;
                    } else {
                        this.resultUri = Uri.parse("file://" + locate.getAbsolutePath());
                    }
                }
            } catch (IOException e2) {
                // I/O failures carry the translated "Error" title with the exception message as
                // detail.
                loadFinished(new AppException("error", LocaleManager.translate("Error"), e2.getMessage()));
                return;
            } catch (SecurityException e3) {
                // A SecurityException from the content resolver is reported as a permission error
                // naming the uri.
                loadFinished(new AppException("error", "Permission denied\nurl=" + this.sourceUri));
                return;
            }
            loadFinished((AppException) null);
            return;
        }
        loadFinished(new AppException("error", "Unknown uri scheme " + scheme));
    }

    /**
     * Both branches post onLoadFinish with the given value to the thread controller, so completion
     * is handled there and not on the worker thread.
     */
    private void loadFinished(final AppException appException) {
        if (appException == null) {
            getThreadController().postTask(new support.core.Task2() {
                @Override
                public void run() {
                    LandscapeImportTask.this.onLoadFinish((AppException) null);
                }
            });
        } else {
            getThreadController().postTask(new support.core.Task2() {
                @Override
                public void run() {
                    LandscapeImportTask.this.onLoadFinish(appException);
                }
            });
        }
    }

    private void onLoadFinish(AppException appException) {
        // The global running-task counter is decremented on each finish, including a cancelled
        // one.
        AppConfig.runningTasks--;
        // A cancelled task gets neither done() nor errorFinish().
        if (!isCancelled()) {
            if (appException != null) {
                errorFinish(appException);
            } else {
                done();
            }
        }
    }

    public Uri getResultUri() {
        return this.resultUri;
    }

    @Override
    protected void doRun() {
        performImport();
    }
}
