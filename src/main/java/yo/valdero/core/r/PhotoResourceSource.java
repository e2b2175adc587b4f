/*
 * Opens the raw resource with the given id as a fresh photo stream on every open call.
 */
package yo.valdero.core.r;

import android.content.Context;

import java.io.InputStream;

/**
 * A photo among the app's raw resources.
 */
public class PhotoResourceSource implements PhotoSource {
    private final Context context;
    private final int resourceId;

    public PhotoResourceSource(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public InputStream open() {
        return context.getResources().openRawResource(resourceId);
    }

    @Override
    public void close() {
    }
}
