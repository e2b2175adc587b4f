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

import m.b0.d.k_2;
import m.h0.n_2;
import m.w.j_2;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.io.file.DocumentFileUtil;

import common.io.stream.StreamUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;

/**
 * Searches a user-picked document tree for landscape files and copies them into app storage;
 * cancel() stops a running import at the next per-file check.
 */
public final class LandscapeDirImportHelper {
    private final Context appContext;
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        RsSystemContext systemContext = RsSystemContext.getInstance();
        k_2.a(systemContext, "RsSystemContext.geti()");
        this.appContext = systemContext.getContext();
    }

    public final List<LandscapeImportEntry> importLandscapesFromUri(Uri uri) {
        k_2.b(uri, "uri");
        // Once cancel() has been called the flag is never reset here, so every later call on this
        // instance returns an empty list at once.
        if (this.cancelled) {
            return j_2.a();
        }
        this.cancelled = false;
        LandscapeStorage landscapeManager = Host.getInstance().getModel().getLandscapeManager();
        ArrayList<LandscapeImportEntry> arrayList = new ArrayList<>();
        d.j.a.a b2 = d.j.a.a.b(this.appContext, uri);
        if (b2 == null) {
            return j_2.a();
        }
        LinkedList linkedList = new LinkedList();
        linkedList.add(b2);
        d.j.a.a dir = landscapeManager.getDir("YoWindow");
        if (dir == null) {
            return j_2.a();
        }
        k_2.a(dir, "storage.findOrCreateDir(\u2026IR) ?: return emptyList()");
        // Counts directories whose children were listed, for the log only.
        int i2 = 0;
        boolean z = false;
        // Walks the picked tree level by level until a folder with landscapes is found
        while (!linkedList.isEmpty() && !z) {
            i2++;
            // Pops from the front and appends new folders to the back, so shallower folders are
            // examined before deeper ones.
            d.j.a.a[] h2 = ((d.j.a.a) linkedList.pop()).h();
            k_2.a(h2, "curDir.listFiles()");
            for (d.j.a.a aVar2 : h2) {
                if (this.cancelled) {
                    return j_2.a();
                }
                k_2.a(aVar2, "file");
                // Only directories are walked; plain files at these levels are ignored.
                if (!aVar2.f()) {
                    // A folder with the same uri as the app's own storage directory holds only a
                    // "landscape" subfolder worth reading.
                    if (k_2.a(dir.d(), aVar2.d())) {
                        z = findLandscapesInDir(aVar2, "landscape", arrayList);
                        if (z) {
                            break;
                        }
                    } else if (k_2.a((Object) aVar2.c(), (Object) "YoWindow")
                            || k_2.a((Object) aVar2.c(), (Object) "YoWindowWeather")) {
                        AppConfig.logDebug("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", aVar2.d());
                        // The non-short-circuit | makes both "landscape" and "my" subfolders get
                        // scanned even when the first already finds files.
                        z = findLandscapesInDir(aVar2, "landscape", arrayList) | findLandscapesInDir(aVar2, "my", arrayList);
                        if (z) {
                            break;
                        }
                    } else {
                        // Any other folder is queued for a later level; the walk ends at the first
                        // folder that yields landscapes or when the queue runs dry.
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
                return j_2.a();
            }
            Object obj = arrayList.get(i3);
            k_2.a(obj, "importDataList[i]");
            LandscapeImportEntry landscapeImportEntry = (LandscapeImportEntry) obj;
            d.j.a.a dir2 = landscapeManager.getDir(landscapeImportEntry.targetDir);
            // A missing target directory stops the whole copy loop, not just this entry, and
            // entries copied so far are still returned.
            if (dir2 == null) {
                break;
            }
            k_2.a(dir2, "storage.findOrCreateDir(\u2026tData.targetDir) ?: break");
            String c2 = landscapeImportEntry.file.c();
            // On a name clash the time in milliseconds is appended, e.g. "a.yla" becomes
            // "a_1700000000000.yla", so an existing landscape is never overwritten.
            if (DocumentFileUtil.findFile(dir2, c2) != null) {
                c2 = (c2 != null ? n_2.a(c2, ".yla", "", false, 4, (Object) null) : null) + "_" + System.currentTimeMillis() + ".yla";
            }
            AppConfig.logInfo("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", landscapeImportEntry.file.d());
            if (c2 == null) {
                k_2.a();
                throw null;
            }
            d.j.a.a c3 = dir2.a("application/yowindow", c2);
            try {
                ContentResolver contentResolver = this.appContext.getContentResolver();
                if (c3 != null) {
                    OutputStream openOutputStream = contentResolver.openOutputStream(c3.d(), "w");
                    InputStream openInputStream = this.appContext.getContentResolver().openInputStream(landscapeImportEntry.file.d());
                    if (openInputStream != null) {
                        StreamUtils.copy(openInputStream, openOutputStream);
                        IoUtils.closeSilently(openOutputStream);
                        // An entry counts as imported only after its bytes were copied; the source
                        // file is then deleted.
                        arrayList2.add(landscapeImportEntry);
                        landscapeImportEntry.file.a();
                    } else {
                        k_2.a();
                        throw null;
                    }
                } else {
                    k_2.a();
                    throw null;
                }
            } catch (IOException e2) {
                AppConfig.logError("importLandscapesFromUri", e2);
            }
        }
        AppConfig.logInfo("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", Integer.valueOf(arrayList2.size()));
        return arrayList2;
    }

    /**
     * Adds every .yla file in the named subfolder as an entry bound for "my"; returns true only if
     * at least one was found.
     */
    private final boolean findLandscapesInDir(d.j.a.a aVar, String str, List<LandscapeImportEntry> list) {
        d.j.a.a a2 = DocumentFileUtil.findDir(aVar, str);
        if (a2 == null) {
            return false;
        }
        k_2.a(a2, "DocumentFileUtil.findDir\u2026bDirName) ?: return false");
        List<d.j.a.a> c2 = DocumentFileUtil.listFiles(a2, "yla");
        k_2.a(c2, "DocumentFileUtil.listFil\u2026scapeInfo.FILE_EXTENTION)");
        for (d.j.a.a aVar2 : c2) {
            k_2.a(aVar2, "f");
            list.add(new LandscapeImportEntry(aVar2, "my"));
        }
        return !c2.isEmpty();
    }

    public final void cancel() {
        AppConfig.logWarning("LandscapeDirImportHelper", "cancel");
        this.cancelled = true;
    }

    public static final class LandscapeImportEntry {
        public final d.j.a.a file;
        public final String targetDir;

        public LandscapeImportEntry(d.j.a.a file, String targetDir) {
            k_2.b(file, "file");
            k_2.b(targetDir, "targetDir");
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
