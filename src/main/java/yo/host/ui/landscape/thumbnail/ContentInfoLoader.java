/*
 * Reads a content URI's display name and mime type through the ContentResolver and classifies the
 * content as a landscape (.yla) file, an image, or neither. loadInfoSafe wraps loadInfo, turning a
 * SecurityException into a logged null result; other exceptions pass through. loadInfo itself
 * returns null when the content is rejected.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.core.AppConfig;
import app.core.io.db.CursorUtil;

import rs.lib.util.FileUtils;

public class ContentInfoLoader {

    public static ContentInfo loadInfoSafe(Context context, Uri uri) {
        try {
            ContentInfo info = loadInfo(context, uri);
            return info;
        }
        catch (SecurityException e) {
            AppConfig.warn("getInfoSafe " + uri);
            AppConfig.error(e);
            return null;
        }
    }

    private static ContentInfo loadInfo(Context context, Uri uri) {
        boolean accepted = true;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String displayName = "";
        ContentInfo info = new ContentInfo();

        // A null or empty cursor leaves both flags false and the content accepted.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                displayName = CursorUtil.getString(cursor, OpenableColumns.DISPLAY_NAME);
                String mimeType = CursorUtil.getString(cursor, "mime_type");

                // A name with an unknown extension is rejected unless the mime type is supported
                boolean supported = true;
                if (!TextUtils.isEmpty(displayName)) {
                    String lowerCase = displayName.toLowerCase();
                    if (lowerCase.endsWith(".yla")) {
                        info.isYlaFile = true;
                    } else if (lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".png")) {
                        info.isImage = true;
                    } else {
                        supported = false;
                    }
                }

                // Examples: "photo.PNG" matches by extension after lowercasing and is an image.
                // "notes.txt" with "text/plain" is rejected unless FileUtils.isImageType accepts
                // that type. Any name with mime "application/yowindow" becomes a landscape file
                // and is accepted.
                if ("application/yowindow".equals(mimeType)) {
                    info.isYlaFile = true;
                    supported = true;
                }

                if (FileUtils.isImageType(mimeType)) {
                    info.isImage = true;
                } else {
                    accepted = supported;
                }
            }
            cursor.close();
        }
        if (!accepted) return null;

        info.displayName = displayName;
        return info;
    }

    public static class ContentInfo {
        public boolean isYlaFile;
        public boolean isImage;
        public String displayName;
    }
}
