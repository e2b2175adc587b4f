/*
 * A landscape part for a house. On init it creates the House and has the subclass add rooms; on
 * attach and on relevant stage-model changes it recolours its art. Each update fills two colour
 * matrices from the stage model at the part's distance, a plain one and a "light" one. Body art
 * takes the plain one, windows take one or the other through their rooms, and doUpdateLight hands
 * both to subclasses for any other lit art.
 */
package yo.lib.gl.town.house;

import app.color.ColorMatrix;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A house of the landscape art: its rooms (doAddRooms) own the windows and doors found by name in
 * the house's content. The body takes the colour of the light at the house's distance; a window
 * shows the inner light while its room is lit, else the outer colour.
 */
public abstract class SimpleHousePart extends LandscapePart {
	protected House myHouse;
	/**
	 * Reused on every update instead of allocating new matrices.
	 */
	private final float[] inner = ColorMatrix.newIdentity();
	private final float[] outer = ColorMatrix.newIdentity();

	public SimpleHousePart(String path, float distance) {
		super(path);
		myDistance = distance;
	}

	protected abstract void doAddRooms();

	/**
	 * For the houses that light more than their windows; inner is the lit colour, outer the
	 * daylight colour at the house's distance.
	 */
	protected void doUpdateLight(float[] inner, float[] outer, boolean isDayOutside) {
	}

	public House getHouse() {
		return myHouse;
	}

	/**
	 * The rooms and their doors are there from the part's init (the street life reads the doors
	 * as it starts); the windows find their art when the house shows.
	 */
	@Override
	protected void doInit() {
		myHouse = new House(this);
		// The House is created before doAddRooms so that subclasses have a house to make rooms on.
		doAddRooms();
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Recolours on a full change, a light change or any moment change, because the hour
		// decides which rooms are lit.
		if (delta.all || delta.light || delta.momentModelDelta != null) updateLight();
	}

	private void updateLight() {
		stageModel.findColorTransform(outer, myDistance);
		stageModel.findColorTransform(inner, myDistance, "light");
		DisplayContainer c = getContentContainer();
		for (int i = 0; i < c.getChildren().size(); i++) {
			DisplayObject child = c.getChildAt(i);
			// Windows are skipped here because House.updateLight colours them right after, room by
			// room.
			if (!myHouse.isWindow(child)) child.setColorTransform(outer);
		}
		boolean dark = stageModel.light.isDarkForHuman();
		// Milliseconds into the local day, turned into hours: 81000000 ms gives 22.5.
		float hour = (stageModel.moment.getLocalTimeMs() % 86400000L) / 3600000f;
		myHouse.updateLight(inner, outer, dark, hour);
		// Subclasses get a day flag, the inverse of the dark flag the rooms were given.
		doUpdateLight(inner, outer, !dark);
	}
}
