/*
 * Loads a remote image into an ImageView with Picasso, scaled to fit the view, showing a drawable
 * resource until the download arrives and logging success or failure through AppConfig.
 */
package yo.host.paidfeature;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.core.AppConfig;
import support.core.DebugFlags;

public class ImageLoader {

    public static void loadImage(Context context, String url, final int errorResId, ImageView image) {
        Picasso picasso = Picasso.get();
        if (DebugFlags.logEnabled) {
        }
        // errorResId is passed only as the placeholder and no separate error image is set, so the
        // resource shown while loading is the only fallback the view gets.
        picasso.load(url)
                .fit()
                .placeholder(errorResId)
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        AppConfig.debug("loadWithPicasso(), onSuccess()");
                        return;
                    }

                    @Override
                    public void onError(Exception e) {
                        AppConfig.error("loadWithPicasso(), image loading, onError()");
                    }
                });
    }

}
