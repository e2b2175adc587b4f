/*
 * Builds the landscape's view in doInit: a LandscapeView at 5 pixels per meter with one land part
 * named "land". On that land it adds the sprite-tree art part, the pumpkin and the new-year tree,
 * in that order. The VillagePart is a child of the art part, not of the land, so it is added with
 * the art's content. The pumpkin gets identityScale 1 before it joins the land.
 */
package village.landscape;

import engine.display.DisplayContainer;
import rs.lib.gl.sprite.SpriteTree;
import village.landscape.parts.VillagePart;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

/**
 * The village, the app's default landscape (LandscapeRepository.DEFAULT_LANDSCAPE_ID): its land
 * holds the village art of the "landscape/village" sprite tree, with the VillagePart on it, the
 * Halloween pumpkin and the new-year tree.
 */
public class VillageLandscape extends Landscape {
	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		view.setPixelsPerMeter(5);
		setView(view);
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		// The anonymous part always asks for content and builds it from the tree's "Village"
		// symbol. The cast requires that symbol to build a DisplayContainer, or a
		// ClassCastException is thrown. Its remove and add hooks do nothing.
		SpriteTreePart art = new SpriteTreePart("landscape/village", "villageArt", null) {
			@Override
			protected boolean doNeedContent() {
				return true;
			}

			@Override
			protected DisplayContainer doCreateContent(SpriteTree tree) {
				return (DisplayContainer) tree.build("Village");
			}

			@Override
			protected void doBeforeRemoveContent() {
			}

			@Override
			protected void doAfterAddContent() {
			}
		};
		land.add(art);
		art.add(new VillagePart());
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(60);
		pumpkin.identityScale = 1;
		land.add(pumpkin);
		land.add(new NewyearTreePart(50, "newyearTree", null));
	}
}
