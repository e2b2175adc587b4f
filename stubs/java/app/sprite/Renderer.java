/*
 * Stand-in for the OpenGL ES renderer, which cannot draw under Robolectric. It makes no GL calls:
 * it runs the GL thread ("GLThread", as Android names the thread of a GL surface) with its thread
 * controller, and every frame there it ticks its ticker and updates the transforms of the stage
 * that was built on that thread. Textures take their size from their image files.
 */
package app.sprite;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import app.thread.HandlerThreadController;
import engine.display.Stage;
import rs.lib.time.Ticker;

public class Renderer {
	public static final long FRAME_MS = 16;

	public int pixelCount = 2048 * 2048;
	private final Context context;
	private final HandlerThread glThread = new HandlerThread("GLThread");
	private final Handler handler;
	private final ThreadController threadController;
	private final TextureManager textureManager = new TextureManager(this);
	private final Ticker ticker = new Ticker();
	private boolean disposed;
	private volatile boolean paused;
	/**
	 * Run once each, on the GL thread, after the next frame that is drawn.
	 */
	public final CopyOnWriteArrayList<Runnable> onNextFrame = new CopyOnWriteArrayList<>();

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (disposed) return;
			if (!paused) {
				ticker.tick(SystemClock.uptimeMillis());
				Stage stage = ThreadStage.Companion.currentStage();
				if (stage != null && !stage.isDisposed()) stage.updateTransform();
				ArrayList<Runnable> calls = new ArrayList<>(onNextFrame);
				onNextFrame.removeAll(calls);
				for (Runnable call : calls) call.run();
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public Renderer(Context context) {
		this.context = context;
		glThread.start();
		handler = new Handler(glThread.getLooper());
		FutureTask<ThreadController> task = new FutureTask<>(() -> {
			HandlerThreadController controller = new HandlerThreadController(handler);
			DispatchQueueRegistry.register(controller, Thread.currentThread());
			return controller;
		});
		handler.post(task);
		try {
			threadController = task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		handler.post(frame);
	}

	public final ThreadController getThreadController() {
		return threadController;
	}

	public final Ticker getTicker() {
		return ticker;
	}

	public final TextureManager getTextureManager() {
		return textureManager;
	}

	public final Context getContext() {
		return context;
	}

	public BaseTexture createBaseTexture(String path, boolean isAssetsPath) {
		return textureManager.register(new BaseTexture(textureManager, path, isAssetsPath, context, -1));
	}

	public BaseTexture createResourceTexture(Context context, int resourceId, int pixelCount) {
		return textureManager.register(new BaseTexture(textureManager, null, false, context, resourceId));
	}

	/**
	 * A paused renderer draws no frames (as a paused GL surface): the ticker stands still.
	 */
	public void setPaused(boolean value) {
		paused = value;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		handler.post(() -> {
			DispatchQueueRegistry.unregister(Thread.currentThread());
			glThread.quit();
		});
	}
}
