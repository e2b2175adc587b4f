/*
 * Abstract part that builds its content from a preloaded SpriteTree and keeps it present exactly
 * when updateContent finds it needed. Subclasses say when it is needed, build it from the tree,
 * and get hooks after it is added and before it is removed. Attach builds the content; detach and
 * dispose remove it.
 */
package yo.lib.gl.stage.landscape.parts;

import engine.display.DisplayContainer;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import task.Task2;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * A part whose content is built from a sprite tree (an assets folder, loaded with the landscape's
 * preload). While attached, the content stands in the part's dob whenever the part needs it
 * (doNeedContent, and in the season of seasonCode when one is given); updateContent builds or
 * removes it after a change.
 */
public abstract class SpriteTreePart extends LandscapePart {
	/**
	 * The scale of the built content.
	 */
	public float scale = 1;

	private final String spriteTreePath;
	private final String seasonCode;
	private SpriteTreeLoadTask loadTask;
	private DisplayContainer content;

	public SpriteTreePart(String spriteTreePath, String path, String seasonCode) {
		super(path);
		this.spriteTreePath = spriteTreePath;
		this.seasonCode = seasonCode;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		loadTask = new SpriteTreeLoadTask(getYostage().getRenderer(), spriteTreePath, true);
		return loadTask;
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		removeContent();
	}

	@Override
	protected void doDispose() {
		removeContent();
	}

	/**
	 * Builds or removes the content after a change of what doNeedContent says.
	 */
	protected final void updateContent() {
		// Needed only while attached, in the matching season when seasonCode is set, and when the
		// subclass agrees; a null seasonCode matches every season.
		boolean need = isAttached && (seasonCode == null || seasonCode.equals(getStageModel().day.getSeasonId())) && doNeedContent();
		// Nothing is done when the present state already matches, so repeated calls never build
		// twice.
		if (need == (content != null)) return;
		if (!need) {
			removeContent();
			return;
		}
		SpriteTree tree = loadTask == null ? null : loadTask.getSpriteTree();
		// Before the preload task exists, or when it gave no tree, nothing is built and a later
		// call can try again.
		if (tree == null) return;
		content = doCreateContent(tree);
		// A subclass may return null to show nothing; content then stays null.
		if (content == null) return;
		getContentContainer().addChild(content);
		doAfterAddContent();
	}

	private void removeContent() {
		if (content == null) return;
		// The hook runs while the content is still in its parent, before it is removed and
		// disposed.
		doBeforeRemoveContent();
		if (content.parent != null) content.parent.removeChild(content);
		content.dispose();
		content = null;
	}

	protected abstract boolean doNeedContent();

	protected abstract DisplayContainer doCreateContent(SpriteTree tree);

	protected abstract void doBeforeRemoveContent();

	protected abstract void doAfterAddContent();
}
