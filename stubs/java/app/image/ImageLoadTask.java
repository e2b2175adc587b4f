/*
 * Stand-in for the image loader (see app.sprite.Renderer): reads the size of an image from an
 * asset, a file or a resource, without decoding its pixels, into a pixel buffer that it puts in
 * the image cache.
 */
package app.image;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

import app.core.AppException;
import app.core.RsSystemContext;
import task.Task2;

public class ImageLoadTask extends Task2 {
	private final String path;
	private final boolean isAssetsPath;
	private final Context context;
	private final int resourceId;
	private PixelBuffer pixelBuffer;

	public ImageLoadTask(String path, boolean isAssetsPath, int pixelCount) {
		this.path = path;
		this.isAssetsPath = isAssetsPath;
		this.context = null;
		this.resourceId = -1;
	}

	public ImageLoadTask(Context context, int resourceId, int pixelCount) {
		this.path = null;
		this.isAssetsPath = false;
		this.context = context;
		this.resourceId = resourceId;
	}

	public final PixelBuffer getPixelBuffer() {
		return pixelBuffer;
	}

	public final void release() {
		if (pixelBuffer != null) pixelBuffer.release();
		pixelBuffer = null;
	}

	@Override
	protected void doStart() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String key;
		try {
			if (path == null) {
				BitmapFactory.decodeResource(context.getResources(), resourceId, options);
				key = ImageCache.key(resourceId);
			} else {
				try (InputStream in = isAssetsPath ? RsSystemContext.getInstance().getAssets().open(path) : new FileInputStream(path)) {
					BitmapFactory.decodeStream(in, null, options);
				}
				key = ImageCache.key(path, isAssetsPath);
			}
		} catch (Exception e) {
			errorFinish(new AppException("error", "image not loaded, path=" + path + ", " + e));
			return;
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			errorFinish(new AppException("error", "not an image, path=" + path + ", resourceId=" + resourceId));
			return;
		}
		pixelBuffer = new PixelBuffer(options.outWidth, options.outHeight);
		pixelBuffer.addReference();
		ImageCache.getInstance().put(key, pixelBuffer);
		done();
	}
}
