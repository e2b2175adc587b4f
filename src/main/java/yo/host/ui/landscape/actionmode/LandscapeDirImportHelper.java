/*
 * Searches a user-picked document tree for landscape files and moves them into the app's landscape
 * storage. importLandscapesFromUri first walks the tree breadth-first, and findLandscapesInDir
 * collects .yla files from "landscape" and "my" subfolders as LandscapeImportEntry records. It
 * then copies each entry into its target directory and deletes the source. The cancelled flag
 * links cancel() to both loops, which return an empty list at their next check once it is set.
 */
package yo.host.ui.landscape.actionmode;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import app.core.AppConfig;
import app.core.RsSystemContext;
import androidx.documentfile.provider.DocumentFile;
import app.core.platform.util.DocumentUtil;

import common.io.util.StreamUtil;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;

public final class LandscapeDirImportHelper {
    private final Context appContext;
    /**
     * Set only by cancel() and never reset to false, so once set every later call to
     * importLandscapesFromUri returns an empty list at once.
     */
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        RsSystemContext systemContext = RsSystemContext.getInstance();
        Intrinsics.checkNotNullExpressionValue(systemContext, "RsSystemContext.geti()");
        this.appContext = systemContext.getContext();
    }

    /**
     * Returns only the entries whose copy succeeded, or an empty list when cancelled, when the
     * tree or the storage's YoWindow dir can't be opened, or when nothing is found.
     */
    public final List<LandscapeImportEntry> importLandscapesFromUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        if (this.cancelled) {
            return CollectionsKt.emptyList();
        }
        this.cancelled = false;
        LandscapeStorage landscapeManager = Host.getInstance().getModel().getLandscapeManager();
        ArrayList<LandscapeImportEntry> arrayList = new ArrayList<>();
        DocumentFile b2 = DocumentFile.fromTreeUri(this.appContext, uri);
        if (b2 == null) {
            return CollectionsKt.emptyList();
        }
        LinkedList linkedList = new LinkedList();
        linkedList.add(b2);
        // The storage's own YoWindow dir is fetched so that it can be recognized by uri if it lies
        // inside the picked tree.
        DocumentFile dir = landscapeManager.getDir("YoWindow");
        if (dir == null) {
            return CollectionsKt.emptyList();
        }
        Intrinsics.checkNotNullExpressionValue(dir, "storage.findOrCreateDir(\u2026IR) ?: return emptyList()");
        int i2 = 0;
        boolean z = false;
        // Walks the picked tree level by level until a folder with landscapes is found
        while (!linkedList.isEmpty() && !z) {
            // Counts each directory taken from the queue; the count is only logged.
            i2++;
            // pop() takes from the head while new folders go to the tail, so shallower folders are
            // examined before deeper ones.
            DocumentFile[] h2 = ((DocumentFile) linkedList.pop()).listFiles();
            Intrinsics.checkNotNullExpressionValue(h2, "curDir.listFiles()");
            for (DocumentFile aVar2 : h2) {
                if (this.cancelled) {
                    return CollectionsKt.emptyList();
                }
                Intrinsics.checkNotNullExpressionValue(aVar2, "file");
                if (!aVar2.isFile()) {
                    // Inside the app's own storage dir only its "landscape" subfolder is searched.
                    if (Intrinsics.areEqual(dir.getUri(), aVar2.getUri())) {
                        z = findLandscapesInDir(aVar2, "landscape", arrayList);
                        if (z) {
                            break;
                        }
                    } else if (Intrinsics.areEqual((Object) aVar2.getName(), (Object) "YoWindow")
                            || Intrinsics.areEqual((Object) aVar2.getName(), (Object) "YoWindowWeather")) {
                        AppConfig.logDebug("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", aVar2.getUri());
                        // The non-short-circuit | makes both "landscape" and "my" get scanned, so
                        // files from both are collected even when the first already matched.
                        z = findLandscapesInDir(aVar2, "landscape", arrayList) | findLandscapesInDir(aVar2, "my", arrayList);
                        if (z) {
                            break;
                        }
                    } else {
                        // Any other folder is queued for a later level; plain files at this level
                        // are ignored.
                        linkedList.addLast(aVar2);
                    }
                }
            }
        }
        AppConfig.logInfo("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", Integer.valueOf(i2));
        AppConfig.logDebug("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", Integer.valueOf(arrayList.size()));
        ArrayList<LandscapeImportEntry> arrayList2 = new ArrayList<>();
        int size = arrayList.size();
        for (int i3 = 0; i3 < size; i3++) {
            if (this.cancelled) {
                return CollectionsKt.emptyList();
            }
            Object obj = arrayList.get(i3);
            Intrinsics.checkNotNullExpressionValue(obj, "importDataList[i]");
            LandscapeImportEntry landscapeImportEntry = (LandscapeImportEntry) obj;
            // targetDir is always "my" here, because findLandscapesInDir sets it. If that dir
            // can't be obtained, the loop stops and the remaining entries are not copied.
            DocumentFile dir2 = landscapeManager.getDir(landscapeImportEntry.targetDir);
            if (dir2 == null) {
                break;
            }
            Intrinsics.checkNotNullExpressionValue(dir2, "storage.findOrCreateDir(\u2026tData.targetDir) ?: break");
            String c2 = landscapeImportEntry.file.getName();
            if (DocumentUtil.findFile(dir2, c2) != null) {
                // A name clash gets a timestamp suffix: "forest.yla" becomes
                // "forest_1700000000000.yla". replace removes every ".yla" in the name, not just
                // the last one.
                c2 = (c2 != null ? StringsKt.replace(c2, ".yla", "", false) : null) + "_" + System.currentTimeMillis() + ".yla";
            }
            AppConfig.logInfo("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", landscapeImportEntry.file.getUri());
            if (c2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            DocumentFile c3 = dir2.createFile("application/yowindow", c2);
            try {
                ContentResolver contentResolver = this.appContext.getContentResolver();
                if (c3 != null) {
                    // Mode "w" opens the new document for writing from its start.
                    OutputStream openOutputStream = contentResolver.openOutputStream(c3.getUri(), "w");
                    InputStream openInputStream = null;
                    try {
                        openInputStream = this.appContext.getContentResolver().openInputStream(landscapeImportEntry.file.getUri());
                        if (openInputStream != null) {
                            StreamUtil.copy(openInputStream, openOutputStream);
                            IoUtils.closeSilently(openOutputStream);
                            // The entry counts as imported only after the copy finished. The
                            // source is then deleted, so the import is a move rather than a copy.
                            arrayList2.add(landscapeImportEntry);
                            landscapeImportEntry.file.delete();
                        } else {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                    } finally {
                        IoUtils.closeSilently(openOutputStream);
                        IoUtils.closeSilently(openInputStream);
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (IOException e2) {
                // A failed copy is logged and skipped; the loop goes on with the next entry.
                AppConfig.logError("importLandscapesFromUri", e2);
            }
        }
        AppConfig.logInfo("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", Integer.valueOf(arrayList2.size()));
        return arrayList2;
    }

    /**
     * Looks for a subfolder named str directly under aVar and appends one entry per .yla file in
     * it. It returns true only if at least one file was added, and false when the subfolder is
     * missing or empty.
     */
    private final boolean findLandscapesInDir(DocumentFile aVar, String str, List<LandscapeImportEntry> list) {
        DocumentFile a2 = DocumentUtil.findDir(aVar, str);
        if (a2 == null) {
            return false;
        }
        Intrinsics.checkNotNullExpressionValue(a2, "DocumentUtil.findDir\u2026bDirName) ?: return false");
        List<DocumentFile> c2 = DocumentUtil.listFiles(a2, "yla");
        Intrinsics.checkNotNullExpressionValue(c2, "DocumentUtil.listFil\u2026scapeInfo.FILE_EXTENTION)");
        for (DocumentFile aVar2 : c2) {
            Intrinsics.checkNotNullExpressionValue(aVar2, "f");
            // Every collected file targets "my", whichever subfolder it came from.
            list.add(new LandscapeImportEntry(aVar2, "my"));
        }
        return !c2.isEmpty();
    }

    public final void cancel() {
        AppConfig.logWarning("LandscapeDirImportHelper", "cancel");
        this.cancelled = true;
    }

    /**
     * Pairs a source document with the storage directory name it is copied into.
     */
    public static final class LandscapeImportEntry {
        public final DocumentFile file;
        public final String targetDir;

        public LandscapeImportEntry(DocumentFile file, String targetDir) {
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(targetDir, "targetDir");
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
