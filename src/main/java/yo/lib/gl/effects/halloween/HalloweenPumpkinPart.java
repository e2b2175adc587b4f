/*
 * Shows a single Pumpkin in this landscape part while the day's notable date 1 holds, the stage
 * model's haveFun is on, and the season is not winter. The check runs on attach and on all or day
 * changes, and only a change in the result adds or removes the pumpkin. Detaching removes any
 * pumpkin present.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class HalloweenPumpkinPart extends LandscapePart {
	public float x = 100;
	public float y = 100;
	/**
	 * Defaults to 0, which makes the pumpkin scale 0 unless the owner sets it.
	 */
	public float identityScale;
	/**
	 * Scale factor is random in [1-r, 1+r), e.g. 0.2 gives 0.8 to 1.2 before vector and identity
	 * scale.
	 */
	public float scaleRadiusPercent = 0;
	/**
	 * NaN means a random tilt is chosen on each add.
	 */
	public float rotation = Float.NaN;
	
	private Pumpkin myPumpkin;
	private float myDistance = Float.NaN;
	private boolean myHaveContent = false;
	
	public HalloweenPumpkinPart(float distance) {
		this(distance, "pumpkin", null);
	}
	
	public HalloweenPumpkinPart(float distance, String id, String groupId) {
		super(id, groupId);

		setParallaxDistance(distance);
		myDistance = distance;
	}
	
	private void addContent() {
		myPumpkin = new Pumpkin(getView());
		myPumpkin.distance = myDistance;
		float scale = getVectorScale();
		myPumpkin.setWorldX(scale*x);
		myPumpkin.setWorldY(scale*y);
		myPumpkin.setScale((float)((1 + 2*(Math.random() - 0.5)*scaleRadiusPercent)*scale*identityScale));
		float rotation = this.rotation;
		// (r - 0.5) * 10 spans -5..5 units of two degrees each, so the tilt lies within about ±10
		// degrees, expressed in radians.
		if(Float.isNaN(rotation)) rotation = (float)((Math.random() - 0.5)*10 * 2*Math.PI/180);
		myPumpkin.setRotation(rotation);
		
		getContentContainer().addChild(myPumpkin);
	}
	
	private void removeContent() {
		getContentContainer().removeChild(myPumpkin);
		myPumpkin.dispose();
	}
	
	private void updateContent() {
		
		YoStageModel stage = getStageModel();
		String season = stage.getDay().getSeasonId();
		boolean isOctober = stage.getDay().isNotableDate(1);
		
		boolean hasFun = isOctober && getStageModel().haveFun();
		
		// The null-safe compare treats a null season as not winter.
		boolean isNewContentNeeded = hasFun && !Utils.equalsNullSafe(season, SeasonMap.SEASON_WINTER);
		
		// Acting only on a change keeps pumpkins from being added twice or removed when absent.
		if(myHaveContent == isNewContentNeeded) return;
		
		myHaveContent = isNewContentNeeded;
		
		if(isNewContentNeeded) {
			addContent();
			return;
		}

		removeContent();
	}
	
	@Override
	protected void doAttach() {
		updateContent();
	}
	
	@Override
	protected void doDetach() {
		// Clearing the flag lets a later attach add a fresh pumpkin.
		if(myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.day) {
			updateContent();
		}
	}
}
