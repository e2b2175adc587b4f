/*
 * Serves a temporary folder through the ContentProvider calls that DocumentsContract makes, so
 * code using document and tree uris reads and writes real files. register stores the folder in the
 * static root and creates the provider. id and file map between files and ids made of root plus
 * the path below the folder. query, openFile and call all turn the uri's document id into a file
 * with file before acting. Because root is static, one folder is served at a time, and register
 * must run before any uri is used.
 */
package yo.host.ui.landscape;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * A document provider over a folder, as the system's storage provider serves the folder a user
 * picks (the DocumentsContract uris and calls that DocumentFile uses): document ids are paths
 * below the root. Tests register it with register().
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "yo.test.documents";
    /**
     * The folder being served; shared by every instance and replaced by each register call.
     */
    static File root;

    /**
     * Registers the provider over the folder and returns the tree uri of it, as the folder picker
     * hands it back.
     */
    public static Uri register(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Creating the provider with this info attaches it under AUTHORITY, so the test's content
        // resolver finds it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The tree's document id is "root", which file maps back to the folder itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    /**
     * The document uri of a file below the folder, as a file picker hands it back.
     */
    public static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id(file));
    }

    static String id(File f) {
        // Example: with root /tmp/x, the file /tmp/x/a/b.yla gets the id root/a/b.yla, and the
        // folder itself gets just root.
        return f.equals(root) ? "root" : "root" + f.getAbsolutePath().substring(root.getAbsolutePath().length());
    }

    static File file(String id) {
        // Drops the four letters of root and resolves the rest against the folder: root/a/b.yla
        // gives /tmp/x/a/b.yla, and root gives the folder, since an empty child leaves the parent
        // path.
        return new File(root, id.substring(4));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document (…/document/ID) or the children of one (…/document/ID/children), in a tree uri or
     * not.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(columns(projection));
        List<String> path = uri.getPathSegments();
        // The id is the segment after "document", in both …/document/ID and …/tree/ID/document/ID,
        // so a tree uri resolves to the document and not to the tree's root.
        File f = file(path.get(path.indexOf("document") + 1));
        // A children query gives one row per entry; a missing folder or a plain file makes
        // listFiles return null, and the cursor stays empty.
        if ("children".equals(path.get(path.size() - 1))) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) add(c, child);
            }
        } else if (f.exists()) {
            add(c, f);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as r or rw, is turned into open flags; opening a missing file for
        // reading throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * DocumentsContract's create, rename and delete calls.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uri in extras is the parent for create and the document itself for rename and
        // delete.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File f = file(DocumentsContract.getDocumentId(uri));
        File to;
        if ("android:createDocument".equals(method)) {
            to = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // A directory mime type makes a folder and any other type an empty file; if
                // creation fails, including on an existing name, null is returned and the caller
                // sees the call fail.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !to.mkdirs() : !to.createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
        } else if ("android:renameDocument".equals(method)) {
            to = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
            if (!f.renameTo(to)) return null;
        } else if ("android:deleteDocument".equals(method)) {
            f.delete();
            return new Bundle();
        } else {
            return null;
        }
        Bundle out = new Bundle();
        // The new uri keeps the caller's form: inside the same tree for a tree uri, otherwise a
        // plain document uri.
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, id(to)) : DocumentsContract.buildDocumentUri(AUTHORITY, id(to)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    }

    private static void add(MatrixCursor c, File f) {
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(f));
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        // Folders report the directory type, .yla files the app's landscape type, and every other
        // file image/jpeg whatever its content.
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                : f.getName().endsWith(".yla") ? "application/yowindow" : "image/jpeg");
        row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        row.add(Document.COLUMN_SIZE, f.length());
        // Every document can be written, deleted and renamed; only folders also accept new
        // children.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | Document.FLAG_SUPPORTS_RENAME | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }
}
