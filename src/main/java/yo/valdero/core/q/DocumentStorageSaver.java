/*
 * Saves an edited landscape photo as a document in the "my" document directory. Four lazily built
 * values hold the state shared across one save: the existing document with the same name as the
 * photo's uri, a local file copy of that uri, the "my" directory, and a new temp document with a
 * timestamped name. save() writes the photo into the temp document, reading it from an app
 * resource or from the local copy. It then moves the old document aside under a timestamped name,
 * renames the temp document to the landscape's file name and deletes the old document. Each value
 * is computed once and reused, so every step sees the same documents.
 */
package yo.valdero.core.q;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import support.core.CrashReporter;
import support.core.DebugFlags;

import app.valdero.util.DebugLog;
import common.io.util.StreamUtil;

import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;
import yo.valdero.core.r.PhotoResourceSource;
import yo.valdero.core.r.PhotoSource;
import yo.valdero.core.r.ZipPhotoSource;

final public class DocumentStorageSaver extends BaseStorageSaver {
    // Property metadata of the lazily initialized values below
    static final KProperty[] delegates;
    /**
     * Each Lazy runs its initializer on the first call to its getter below and returns the cached
     * result afterwards. A thrown initializer leaves the value uncomputed.
     */
    private final Lazy previousLandscapeDocument$delegate;
    private final Lazy landscapeBackupFile$delegate;
    private final Lazy myDir$delegate;
    private final Lazy newTempDocument$delegate;

    public DocumentStorageSaver(final EraserPhotoData photoData) {
        super(photoData, "DocumentStorageSaver");

        // Yields null for resource photos. Otherwise it takes the name of the document at the
        // photo's uri and looks for a file with that name in the "my" directory, which is null if
        // none matches. IOExceptions escape unchecked through sneakyThrow and end in save()'s
        // catch.
        this.previousLandscapeDocument$delegate = LazyKt.lazy(new Function0() {
            public final DocumentFile invoke() {
                try {
                    if (photoData.isResource()) {
                        return null;
                    }
                    DocumentFile file = DocumentFile.fromSingleUri(DocumentStorageSaver.this.getContext(), photoData.getUri());
                    if (file == null) {
                        throw new IOException("Failed to open document");
                    } else {
                        String documentPath = file.getName();
                        if (documentPath == null) {
                            throw new IOException("Failed get document name");
                        } else {
                            return DocumentStorageSaver.this.getMyDir().findFile(documentPath);
                        }
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
        // Copies the bytes at the photo's uri, opened read-only, into the helper's local file of
        // kind 5. Parent directories are created, and any earlier file is deleted before the copy
        // is written.
        this.landscapeBackupFile$delegate = LazyKt.lazy(new Function0() {
            public final File invoke() {
                try {
                    File file = DocumentStorageSaver.this.getPhotoLandscapeHelper().getFile(photoData.landscapeId, 5);
                    File parentDir = file.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }

                    file.delete();
                    FileOutputStream fos = new FileOutputStream(file);
                    Context context = DocumentStorageSaver.this.getContext();
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(photoData.getUri(), "r");
                    if (pfd == null) {
                        throw new IOException("Failed to open FD");
                    } else {
                        FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                        DebugLog.i("DocumentStorageSaver", "backupPreviousDocument: to %s", new Object[]{file.getAbsolutePath()});
                        StreamUtil.copy(fis, fos);
                        fis.close();
                        fos.close();
                        return file;
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
        // Resolved through MyDirectoryProvider, which throws when the directory is unavailable.
        this.myDir$delegate = LazyKt.lazy(MyDirectoryProvider.INSTANCE);
        // The name is the landscape's file name plus "." and the current millis, so "land" becomes
        // "land.123". A same-named document is deleted first, and a null result from createFile
        // becomes an IOException.
        this.newTempDocument$delegate = LazyKt.lazy(new Function0() {
            public final DocumentFile invoke() {
                try {
                    String currentPath = LandscapeFileLocator.getFileName(DocumentStorageSaver.this.getLandscapeInfo());
                    String tempPath = currentPath + "." + System.currentTimeMillis();
                    DocumentFile oldTempFile = DocumentStorageSaver.this.getMyDir().findFile(tempPath);
                    if (oldTempFile != null) {
                        oldTempFile.delete();
                    }

                    DocumentFile newTmpPath = DocumentStorageSaver.this.getMyDir().createFile("application/yowindow", tempPath);
                    if (newTmpPath == null) {
                        throw new IOException("Failed to create document " + currentPath);
                    } else {
                        return newTmpPath;
                    }
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }

    /** Rethrows a checked exception from a lazy initializer that cannot declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception is thrown unchanged.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * A resource photo is read from app resources. Otherwise the "photo.jpg" entry is read from
     * the local copy, and the first call here triggers that copy.
     */
    private final PhotoSource openPhotoSource() throws IOException {
        PhotoSource src;
        if (this.getPhotoData().isResource()) {
            src = new PhotoResourceSource(this.getContext(), this.getPhotoData().resourceId);
        } else {
            File oldFile = this.getLandscapeBackupFile();
            ZipFile zip = new ZipFile(oldFile.getAbsolutePath());
            ZipEntry photoEntry = zip.getEntry("photo.jpg");
            src = new ZipPhotoSource(photoEntry, zip);
        }

        return src;
    }

    /**
     * Appends "." and the current millis to the old document's name so the landscape's name
     * becomes free for the temp document. It returns Unit when a previous document exists and null
     * otherwise, and the result of renameTo is not checked.
     */
    private final Unit renameCurrentDocument() {
        Unit localUnitValue;
        DocumentFile previousDoc = this.getPreviousLandscapeDocument();
        if (previousDoc != null) {
            String oldName = previousDoc.getName();
            if (oldName != null) {
                String newName = oldName + "." + System.currentTimeMillis();
                DebugLog.i("DocumentStorageSaver", "renameCurrentDocument: -> %s", new Object[]{newName});
                previousDoc.renameTo(newName);
            }
            localUnitValue = Unit.INSTANCE;
        } else {
            localUnitValue = null;
        }

        return localUnitValue;
    }

    /**
     * A failed rename throws IllegalStateException, which save() catches to restore the old name.
     * On success the photo data's landscape path is set to the temp document's uri.
     */
    private final void promoteTempDocument() {
        String currentPath = LandscapeFileLocator.getFileName(this.getLandscapeInfo());
        if (!this.getNewTempDocument().renameTo(currentPath)) {
            throw new IllegalStateException("Check failed.");
        } else {
            DebugLog.i(this.getTag(), "renameTempDocumentToCurrent: -> %s", new Object[]{this.getNewTempDocument().getUri()});
            this.getPhotoData().setLandscapePath(this.getNewTempDocument().getUri());
        }
    }

    /**
     * Writing to the temp document comes first, so a failure during writing happens before the
     * existing document is renamed.
     */
    @Override
    public Object save() {
        DocumentFile doc;
        DebugLog.i("DocumentStorageSaver", "save");

        try {
            doc = this.getNewTempDocument();
            DebugLog.i("DocumentStorageSaver", "save: writing to %s", new Object[]{doc.getUri()});
            Context context = this.getContext();
            // Opened in "w" mode on the same temp document returned just above, because the lazy
            // value is cached.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(this.getNewTempDocument().getUri(), "w");
            if (pfd == null) {
                throw new IOException("Failed to open FD");
            }

            this.writePhoto(new FileOutputStream(pfd.getFileDescriptor()), this.openPhotoSource());

            // The old name is captured before renameCurrentDocument() changes it, so it can be
            // restored if promotion fails.
            DocumentFile previousDoc = this.getPreviousLandscapeDocument();
            String previousName = previousDoc != null ? previousDoc.getName() : null;
            this.renameCurrentDocument();
            try {
                this.promoteTempDocument();
            } catch (IllegalStateException e) {
                // The renamed document gets its name back, so the landscape is not lost.
                if (previousName != null) previousDoc.renameTo(previousName);
                throw e;
            }
            // This is the same cached DocumentFile that was renamed aside, not the newly promoted
            // temp document.
            if (this.getPreviousLandscapeDocument() != null) {
                DebugLog.i("DocumentStorageSaver", "save: removing previous file");
                this.getPreviousLandscapeDocument().delete();
            }

            this.notifySaved();
            this.saved = true;
        } catch (Exception e) {
            DebugLog.i("DocumentStorageSaver", "save: error - %s", new Object[]{e.getMessage()});
            e.printStackTrace();
            RuntimeException error = new RuntimeException("Error saving landscape", e);
            if (!DebugFlags.enabled) {
                CrashReporter.companion.setStringKey("photoData", this.getPhotoData().toString());
                CrashReporter.companion.logException(error);
            }

            if (DebugFlags.enabled) {
                throw new Error(error);
            }
        }

        // Returns null on success as well as on failure.
        return null;
    }

    private final File getLandscapeBackupFile() {
        Lazy delegate = this.landscapeBackupFile$delegate;
        KProperty property = delegates[1];
        return (File) delegate.getValue();
    }

    private final DocumentFile getMyDir() {
        Lazy delegate = this.myDir$delegate;
        KProperty property = delegates[2];
        return (DocumentFile) delegate.getValue();
    }

    private final DocumentFile getNewTempDocument() {
        Lazy delegate = this.newTempDocument$delegate;
        KProperty property = delegates[3];
        return (DocumentFile) delegate.getValue();
    }

    private final DocumentFile getPreviousLandscapeDocument() {
        Lazy delegate = this.previousLandscapeDocument$delegate;
        KProperty property = delegates[0];
        return (DocumentFile) delegate.getValue();
    }

    static {
        // The order here sets the indexes the getters use: 0 previous document, 1 backup file, 2
        // my dir, 3 temp document.
        KProperty[] properties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DocumentStorageSaver.class), "previousLandscapeDocument", "getPreviousLandscapeDocument()Landroidx/documentfile/provider/DocumentFile;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DocumentStorageSaver.class), "landscapeBackupFile", "getLandscapeBackupFile()Ljava/io/File;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DocumentStorageSaver.class), "myDir", "getMyDir()Landroidx/documentfile/provider/DocumentFile;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DocumentStorageSaver.class), "newTempDocument", "getNewTempDocument()Landroidx/documentfile/provider/DocumentFile;"))};
        delegates = properties;
    }
}
