/*
 * Stand-in for the renderer's texture load task (see Renderer): the task that fills a base
 * texture; TextureLoadTask does the loading.
 */
package app.sprite;

import task.Task2;

public abstract class LoadTask extends Task2 {

	public static abstract class TaskFactory {
		public abstract LoadTask create();
	}

	protected final BaseTexture myBaseTexture;

	public LoadTask(BaseTexture baseTexture) {
		myBaseTexture = baseTexture;
	}

	public BaseTexture getTexture() {
		return myBaseTexture;
	}
}
