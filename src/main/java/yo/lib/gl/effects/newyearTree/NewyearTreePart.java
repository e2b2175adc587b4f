/*
 * Landscape part that loads the "stage/newyearTree" sprite tree and builds a NewyearTree from its
 * NewyearTreeSymbol. Content is wanted only while the new-year monitor says garlands should show.
 * Garland visibility changes and day deltas call updateContent to re-check that. The tree is
 * disposed before its content is removed.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.gl.sprite.SpriteTree;

import engine.display.DisplayContainer;
import app.event.Event;
import app.event.Listener;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;
	
	/**
	 * d is kept as myDistance and handed to the tree when content is built.
	 */
	public NewyearTreePart(float d, String placement, String seasonCode) {
		super("stage/newyearTree", placement, seasonCode);
		myDistance = d;
	}
	
	@Override
	protected void doAttach() {
		super.doAttach();
		// Subscribed only while attached; doDetach removes it before calling super.
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);		
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);		
		super.doDetach();
	}

	@Override
	protected void doBeforeRemoveContent() {
		// Removes the tree's stage model and stage listeners before its container goes away.
		myTree.dispose();
		myTree = null;
	}

	@Override
	protected DisplayContainer doCreateContent(SpriteTree content) {
		content.getTexture().setFiltering(2);
		DisplayContainer result = (DisplayContainer)content.build("NewyearTreeSymbol");
		// A null build yields no content and no tree.
		if (result == null) return null;
		myTree = new NewyearTree(getView(), result);
		result.setScaleX(scale);
		result.setScaleY(scale);
		// Set right after construction; the constructor does not relight, so the first relight on
		// add to stage already uses this distance.
		myTree.distance = myDistance;
		myTree.setPlay(isPlay());
		return result;
	}

	@Override
	protected void doAfterAddContent() {
	}

	@Override
	protected boolean doNeedContent() {
		return getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected void doPlay(boolean val) {
		// Play changes before content exists are skipped; doCreateContent applies isPlay() later.
		if (myTree == null) return;
		myTree.setPlay(val);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can flip toShowGarlands, so content is re-checked.
		if (delta.all || delta.day) {
			updateContent();
		}
	}
	
	private Listener onGarlandsVisibleChange = (Listener<Event>) (e) -> {
		updateContent();
	};
}
