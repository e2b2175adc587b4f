/*
 * Shows the clock on the landscape. Attaching gives the content container a hit area, builds a
 * Clock on it, and passes on the play state. Stage model changes refresh the hands and the tints:
 * the face takes the "light" transform at night, while the hands always take the plain one.
 */
package yo.lib.gl.town.clock;

import rs.lib.gl.util.DisplayUtil;

import engine.core.color.ColorTransformPool;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class ClockPart extends LandscapePart {
	private Clock myClock;
	public ClockPart(String name, float distance){
		super(name);
		myDistance = distance;
	}
	
	private void update(){
		// The hands are refreshed before the tints.
		myClock.update();
		updateLight();
	}
	
	private void updateLight(){
		boolean night = stageModel.light.isDarkForHuman();
		DisplayContainer c = getContentContainer();
		float[] trans = ColorTransformPool.instance.obtain().getValues();
		stageModel.findColorTransform(trans, myDistance);
		float[] nightTrans = ColorTransformPool.instance.obtain().getValues();
		stageModel.findColorTransform(nightTrans, myDistance, "light");
		DisplayObject face = c.getChildByName("face");
		DisplayObject hour = c.getChildByName("hour_handle");
		DisplayObject minute = c.getChildByName("minute_handle");
		face.setColorTransform(night ? nightTrans : trans);
		hour.setColorTransform(trans);
		minute.setColorTransform(trans);
	}
	
	protected void doAttach(){
		DisplayContainer c = getContentContainer();
		// A hit area is computed from the bounds only when none is set, so taps can reach the
		// clock.
		if(c.getHitRect() == null) c.setHitRect(DisplayUtil.INSTANCE.getBoundsRect(c));
		myClock = new Clock(myLandscape, c);
		// Play is set before update so live mode is decided before the first refresh.
		myClock.setPlay(isPlay());
		update();
	}
	
	protected void doDetach(){
		myClock.dispose();
	}
	
	protected void doPlay(boolean value){
		myClock.setPlay(value);
	}

	protected void doStageModelChange(YoStageModelDelta delta){
		// Moment changes need the hands refreshed too; a change that only affects light re-tints
		// alone.
		if(delta.all || delta.momentModelDelta != null){
			update();
		} else {
			if(delta.light) updateLight();
		}
	}
}
