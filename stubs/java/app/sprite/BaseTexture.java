/*
 * Stand-in for a GL texture (see Renderer): an image file or resource that TextureLoadTask loads
 * into a pixel buffer, which gives its size; nothing is uploaded to a GPU.
 */
package app.sprite;

import android.content.Context;

import app.image.PixelBuffer;

public class BaseTexture {
	private final TextureManager textureManager;
	private final String path;
	private final boolean isAssetsPath;
	private final Context context;
	private final int resourceId;
	private PixelBuffer pixelBuffer;

	public BaseTexture(TextureManager textureManager, String path, boolean isAssetsPath, Context context, int resourceId) {
		this.textureManager = textureManager;
		this.path = path;
		this.isAssetsPath = isAssetsPath;
		this.context = context;
		this.resourceId = resourceId;
	}

	public final TextureManager getTextureManager() {
		return textureManager;
	}

	public final String getPath() {
		return path;
	}

	public final boolean isAssetsPath() {
		return isAssetsPath;
	}

	public final Context getContext() {
		return context;
	}

	public final int getResourceId() {
		return resourceId;
	}

	public final float getHackScale() {
		return 1;
	}

	private int filtering = Sprite.FILTER_DEFAULT;

	public final int getFiltering() {
		return filtering;
	}

	public final void setFiltering(int value) {
		filtering = value;
	}

	public final PixelBuffer getPixelBuffer() {
		return pixelBuffer;
	}

	public final void setPixelBuffer(PixelBuffer pixelBuffer) {
		this.pixelBuffer = pixelBuffer;
	}

	/**
	 * -1 until the image is loaded.
	 */
	public final int getWidth() {
		return pixelBuffer == null ? -1 : pixelBuffer.getWidth();
	}

	public final int getHeight() {
		return pixelBuffer == null ? -1 : pixelBuffer.getHeight();
	}

	public final boolean isDisposed() {
		return false;
	}
}
