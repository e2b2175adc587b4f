/*
 * Saves an edited landscape photo as a plain file. Three lazy values supply the landscape's
 * current local file, a sibling path with ".old" appended, and an emptied temp file from the
 * helper. save() creates the needed directories and deletes the old thumbnail. It writes the photo
 * to the temp file, renames the current file to its ".old" backup and renames the temp file onto
 * the target from getAuthorLandscapeDir(). On success it deletes the backup and returns the
 * target's absolute path; any failed step returns null.
 */
package yo.valdero.core.q;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import support.core.CrashReporter;
import support.core.DebugFlags;

import app.valdero.util.DebugLog;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.r.PhotoResourceSource;
import yo.valdero.core.r.PhotoSource;
import yo.valdero.core.r.ZipPhotoSource;

final public class FileStorageSaver extends BaseStorageSaver {
    // Property metadata of the lazily initialized values below
    static final KProperty[] delegates;
    private final Lazy previousLandscapeFile$delegate;
    private final Lazy landscapeFileBackup$delegate;
    private final Lazy newTempFile$delegate;

    public FileStorageSaver(final EraserPhotoData photoData) {
        super(photoData, "FileStorageSaver");

        // Yields null when the landscape has no local path. That null then makes the backup path
        // null too.
        this.previousLandscapeFile$delegate = LazyKt.lazy(new Function0() {
            public final File invoke() {
                LandscapeInfo info = FileStorageSaver.this.getLandscapeInfo();
                String localPath = info.getLocalPath();
                return localPath != null ? new File(localPath) : null;
            }
        });
        // For example "/dir/land" gives "/dir/land.old".
        this.landscapeFileBackup$delegate = LazyKt.lazy(new Function0() {
            public final File invoke() {
                File previousFile = FileStorageSaver.this.getPreviousLandscapeFile();
                return previousFile != null ? new File(previousFile.getAbsolutePath() + ".old") : null;
            }
        });
        // An existing temp file is deleted so the write starts empty. If the delete fails,
        // IllegalStateException escapes from the getter into save()'s catch.
        this.newTempFile$delegate = LazyKt.lazy(new Function0() {
            public final File invoke() {
                File file = FileStorageSaver.this.getPhotoLandscapeHelper()
                        .getFile(FileStorageSaver.this.getLandscapeInfo(), 5);
                if (file.exists()) {
                    DebugLog.i("FileStorageSaver", "save: removing previous temp file");
                    if (!file.delete()) {
                        throw new IllegalStateException("Check failed.");
                    }
                }

                return file;
            }
        });
    }

    /**
     * Returns true when there is no previous file, since there is nothing to protect. It returns
     * false when the rename to ".old" fails. The failure log prints the target path, not the
     * backup.
     */
    private final boolean backupCurrentLandscapeFile() {
        File previousFile = this.getPreviousLandscapeFile();
        if (previousFile == null) {
            return true;
        } else {
            File file = new File(previousFile.getAbsolutePath());
            File landscapeFileBackup = this.getLandscapeFileBackup();
            if (landscapeFileBackup == null) {
                return false;
            } else {
                File backupFile = landscapeFileBackup;
                DebugLog.d("FileStorageSaver", "backupCurrentLandscapeFile: " + backupFile.getAbsolutePath());
                if (!file.renameTo(backupFile)) {
                    DebugLog.i("FileStorageSaver", "save: Can't save old file: " + this.getAuthorLandscapeDir());
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Reads "photo.jpg" straight from the previous landscape file. save() calls this before that
     * file is renamed to its backup.
     */
    private final PhotoSource openPhotoSource() throws IOException {
        PhotoSource src;
        if (this.getPhotoData().isResource()) {
            src = new PhotoResourceSource(this.getContext(), this.getPhotoData().resourceId);
        } else {
            File oldFile = this.getPreviousLandscapeFile();
            if (oldFile == null) {
                throw new IOException("Failed to open old file");
            }

            ZipFile zip = new ZipFile(oldFile.getAbsolutePath());
            ZipEntry photoEntry = zip.getEntry("photo.jpg");
            src = new ZipPhotoSource(photoEntry, zip);
        }

        return src;
    }

    /**
     * Returns the helper's kind-1 file for this landscape. save() creates its parent directory,
     * renames the temp file onto it and returns its path.
     */
    private final File getAuthorLandscapeDir() {
        File authorLandscapeDir = this.getPhotoLandscapeHelper().getFile(this.getLandscapeInfo(), 1);
        return authorLandscapeDir;
    }

    /**
     * The thumbnail is named after the previous file plus ".thumb_new2" in the helper's directory
     * 3. A failed delete is only logged, and nothing happens when there is no previous file.
     */
    private final void deleteThumbnail() {
        File previousFile = this.getPreviousLandscapeFile();
        if (previousFile != null) {
            File file = new File(this.getPhotoLandscapeHelper()
                    .getDirectory(3), previousFile.getName() + ".thumb_new2");
            if (file.exists()) {
                DebugLog.i("FileStorageSaver", "save: deleting thumb %s", file.getAbsolutePath());
                if (!file.delete()) {
                    DebugLog
                            .i("FileStorageSaver", "save: Can't delete existing thumbnail!");
                }
            }
        }
    }

    @Override
    public Object save() {
        DebugLog.i("FileStorageSaver", "save");

        String result;
        try {
            File parentDir = this.getAuthorLandscapeDir().getParentFile();
            if (parentDir == null) {
                throw new IllegalStateException("Required value was null.");
            }

            parentDir.mkdirs();
            this.deleteThumbnail();
            parentDir = this.getNewTempFile().getParentFile();
            if (parentDir == null) {
                throw new IllegalStateException("Required value was null.");
            }

            parentDir.mkdirs();
            DebugLog.i("FileStorageSaver", "save: writing to %s", new Object[]{this.getNewTempFile().getAbsolutePath()});
            // The photo is fully written to the temp file before the existing landscape file is
            // touched.
            this.writePhoto(new FileOutputStream(this.getNewTempFile()), this.openPhotoSource());

            // A failed backup returns null and leaves the current file in place. A failed move
            // renames the backup back to the original path when a backup path exists.
            if (!this.backupCurrentLandscapeFile()) {
                result = null;
            } else if (!this.getNewTempFile().renameTo(this.getAuthorLandscapeDir())) {
                DebugLog.e("FileStorageSaver", "save: moving temp new file to gallery FAILED!");
                if (this.getLandscapeFileBackup() != null) {
                    this.getLandscapeFileBackup().renameTo(this.getPreviousLandscapeFile());
                }
                result = null;
            } else {
                if (this.getLandscapeFileBackup() != null) {
                    DebugLog.i("FileStorageSaver", "save: removing previous file");
                    File backupFile = this.getLandscapeFileBackup();
                    // The backup is deleted only after the temp file has taken the target's place.
                    backupFile.delete();
                }

                this.notifySaved();
                this.saved = true;
                result = this.getAuthorLandscapeDir().getAbsolutePath();
            }
        } catch (Exception e) {
            DebugLog.i("FileStorageSaver", "save: error - %s", new Object[]{e.getMessage()});
            e.printStackTrace();
            if (!DebugFlags.enabled) {
                CrashReporter.companion.setStringKey("photoData", this.getPhotoData().toString());
                CrashReporter.companion.logException(e);
            }

            if (DebugFlags.enabled) {
                throw new Error(e);
            }

            result = null;
        }

        return result;
    }

    private final File getLandscapeFileBackup() {
        Lazy delegate = this.landscapeFileBackup$delegate;
        KProperty property = delegates[1];
        return (File) delegate.getValue();
    }

    private final File getNewTempFile() {
        Lazy delegate = this.newTempFile$delegate;
        KProperty property = delegates[2];
        return (File) delegate.getValue();
    }

    private final File getPreviousLandscapeFile() {
        Lazy delegate = this.previousLandscapeFile$delegate;
        KProperty property = delegates[0];
        return (File) delegate.getValue();
    }

    static {
        // The order here sets the indexes the getters use: 0 previous file, 1 backup, 2 temp file.
        KProperty[] properties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FileStorageSaver.class), "previousLandscapeFile", "getPreviousLandscapeFile()Ljava/io/File;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FileStorageSaver.class), "landscapeFileBackup", "getLandscapeFileBackup()Ljava/io/File;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FileStorageSaver.class), "newTempFile", "getNewTempFile()Ljava/io/File;"))};
        delegates = properties;
    }
}
