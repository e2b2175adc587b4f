/*
 * A load task that gives a base texture its pixel buffer, first from ImageCache and otherwise by
 * starting an ImageLoadTask and waiting for its finish signal. Constructors either create the base
 * texture through the renderer, which requires the GL thread, or take an existing one, as Factory
 * does. doStart finishes at once when a buffer is already present. loadListener checks the
 * renderer, cancellation, errors and the result before applyPixelBuffer, and doCancel detaches the
 * listener and cancels the loader.
 */
package app.sprite;

import android.content.Context;
import app.core.AppConfig;
import app.core.AppException;
import app.event.Event;
import app.event.Listener;
import support.core.CrashReporter;
import task.TaskEvent;
import app.image.ImageCache;
import app.image.ImageLoadTask;
import app.image.PixelBuffer;

public class TextureLoadTask extends LoadTask {

	/**
	 * Each create call builds a new task for the same base texture.
	 */
	public static class Factory extends LoadTask.TaskFactory {

		private final BaseTexture baseTexture;

		public Factory(final BaseTexture baseTexture) {
			this.baseTexture = baseTexture;
		}

		@Override
		public LoadTask create() {
			return new TextureLoadTask(baseTexture);
		}

	}

	/**
	 * Non-null only while an image load is running; doCancel and loadListener set it back to null.
	 */
	private ImageLoadTask loader;
	private Renderer renderer;

	/**
	 * Constructor
	 * @param renderer
	 */
	public TextureLoadTask(final Renderer renderer, final String path) {
		this(renderer, path, true);
	}

	/**
	 * Constructor
	 * @param renderer
	 */
	public TextureLoadTask(final Renderer renderer, final String path, final boolean isAssetsPath) {
		// The base texture is created before the GL-thread check runs.
		super(renderer.createBaseTexture(path, isAssetsPath));
		setName(path);
		this.renderer = renderer;
		if (!getThreadController().isGlThread())
			throw new RuntimeException("main thread, path=" + path);
	}

	/**
	 * Constructor
	 * @param renderer
	 */
	public TextureLoadTask(final Renderer renderer, final Context context, final int resourceId, final int pixelCount) {
		super(renderer.createResourceTexture(context, resourceId, pixelCount));
		setName("resource:"+resourceId);
		this.renderer = renderer;
		if (!getThreadController().isGlThread())
			throw new RuntimeException("main thread, resourceId=" + resourceId);
	}

	/**
	 * Constructor
	 * @param baseTexture
	 */
	public TextureLoadTask(final BaseTexture baseTexture) {
		super(baseTexture);
		setName(baseTexture.getPath());
		// No GL-thread check here; the renderer comes from the texture's manager.
		renderer = baseTexture.getTextureManager().getRenderer();
	}

	@Override
	protected void doFinish(TaskEvent event) {
		// do nothing
	}

	@Override
	protected void doCancel() {
		// The listener is removed before cancelling, so the cancelled loader's finish does not
		// reach this task.
		if (loader != null) {
			loader.onFinishSignal.remove(loadListener);
			loader.cancel();
			loader = null;
		}
	}

	@Override
	protected void doStart() {
		if (!getThreadController().isGlThread())
			throw new RuntimeException("main thread, expecting GL thread");

		if (AppConfig.verbose) {
			AppConfig.logDebug("SimpleTextureLoadTask.doStart(), path=" + myBaseTexture.getPath() + ", resourceId=" + myBaseTexture.getResourceId());
		}

		// Check for early exit
		if (myBaseTexture.getPixelBuffer() != null) {
			done();
			return;
		}

		// Check image cache
		final String path = myBaseTexture.getPath();
		final boolean isAssetsPath = myBaseTexture.isAssetsPath();
		final Context context = myBaseTexture.getContext();
		final int resourceId = myBaseTexture.getResourceId();
		if (path != null) {
			// A cache hit is applied right away, taking its own reference, and the task finishes.
			final PixelBuffer pixelBuffer = ImageCache.getInstance().getByPath(path, isAssetsPath);
			if (pixelBuffer != null) {
				applyPixelBuffer(pixelBuffer);
				done();
				return;
			}
			loader = new ImageLoadTask(path, isAssetsPath, renderer.pixelCount);
		} else if (context != null && resourceId != -1) {
			final PixelBuffer pixelBuffer = ImageCache.getInstance().getByResource(context, resourceId);
			if (pixelBuffer != null) {
				applyPixelBuffer(pixelBuffer);
				done();
				return;
			}
			loader = new ImageLoadTask(context, resourceId, renderer.pixelCount);
		} else {
			// Neither a path nor a context with a resource id is set.
			throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);
		}

		// Load image
		loader.onFinishSignal.add(loadListener);
		loader.start();
	}

	private void applyPixelBuffer(final PixelBuffer pixelBuffer) {
		// Add cache references
		pixelBuffer.addReference();

		// Assign
		myBaseTexture.setPixelBuffer(pixelBuffer);
	}

	private final Listener<Event> loadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {

			// Detach
			loader = null;

			// Indicate the cancellation of this task
			if (isCancelled()) {
				// Only logged; the checks below still decide how the task ends.
				AppConfig.logError("onBitmapLoadFinish, this task cancelled");
			}

			// Collect task
			final ImageLoadTask task = (ImageLoadTask)((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);

			// Check renderer
			final Renderer renderer = myBaseTexture.getTextureManager().getRenderer();
			// The renderer is read again from the texture manager; null or disposed ends the task
			// with an error.
			if (renderer == null) {
				CrashReporter.companion.setStringKey("key", "name=" + getName());
				CrashReporter.companion.setBooleanKey("myIsCancelled", isCancelled());
				CrashReporter.companion.setBooleanKey("myIsDisposed", getMyIsDisposed());
				CrashReporter.companion.logException(new IllegalStateException("PixiRenderer is null, skipped"));
				errorFinish(new AppException("error", "renderer is null"));
				return;
			}

			if (renderer.isDisposed()) {
				CrashReporter.companion.setStringKey("key", "name=" + getName());
				CrashReporter.companion.setBooleanKey("myIsCancelled", isCancelled());
				CrashReporter.companion.setBooleanKey("myIsDisposed", getMyIsDisposed());
				CrashReporter.companion.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
				errorFinish(new AppException("error", "renderer is null"));
				return;
			}

			// If cancelled
			if (task.isCancelled()) {
				// A cancelled image load cancels this task as well.
				cancel();
				return;
			}

			// If failed
			if (task.getError() != null) {
				errorFinish(task.getError());
				return;
			}

			// If failed
			final PixelBuffer pixelBuffer = task.getPixelBuffer();
			if (pixelBuffer == null) {
				final String error = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null" +
						", path=" + myBaseTexture.getPath() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
				AppConfig.logError(error);
				// The loader task is released before the error finish.
				task.release();
				errorFinish(new AppException("error", error));
				return;
			}

			// Discard the result if the texture is disposed or already loaded
			if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
				task.release();
				done();
				return;
			}

			// Assert
			if (getThreadController() == null) {
				CrashReporter.companion.setStringKey("name", getName());
				CrashReporter.companion.setStringKey("label", getMyLabel());
				// A missing thread controller throws here instead of finishing the task.
				throw new IllegalStateException("glThreadController is null");
			}

			// Apply
			applyPixelBuffer(pixelBuffer);

			done();
		}
	};

}
