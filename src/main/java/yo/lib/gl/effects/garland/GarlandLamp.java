/*
 * Animates one garland bulb by setting a color offset in the lamp's color, with an alpha that
 * pulses on a triangle wave of host.time, shifted by a random start phase. The glow child, if
 * present, gets a white offset once at construction. Host fields are read on every tick, so
 * changes to period, offPhase or frameFraction take effect immediately.
 */
package yo.lib.gl.effects.garland;

import app.color.ColorMatrix;
import app.sprite.Sprite;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;

public class GarlandLamp {

	private DisplayObject myDob;
	private DisplayObject myBulb;
	private DisplayObject myGlow;
	private float[] colorTransform = ColorMatrix.INSTANCE.newIdentity();
	/**
	 * frame throttle accumulated value
	 */
	private float myFrameThrottle = Float.NaN;
	private int myColor = 0xffffff;
	private Garland myHost;
	
	/**
	 * lamp start phase in range [0, 1]
	 */
	public float startPhase = 0;
	
	public GarlandLamp(Garland host, DisplayObject dob, int color) {
		myHost = host;
		myDob = dob;
		myColor = color;

		// The bulb and glow children are looked up by name, and the glow's white offset is set
		// only here at host.glowAlpha.
		if(dob instanceof DisplayContainer) {
			DisplayContainer sp = (DisplayContainer)dob;
			sp.setInteractive(false);
			myBulb = sp.getChildByName("bulb");
			myGlow = sp.getChildByName("glow");
			
			if(myGlow != null) {
				float[] colorTransform = myGlow.requestColorTransform();
				ColorMatrix.INSTANCE.setColorOffset(colorTransform, 0xffffff, myHost.glowAlpha);
				myGlow.applyColorTransform();
			}
		}

		if (dob instanceof Sprite) ((Sprite)dob).setFiltering(0);

		float[] colorTransform = myDob.requestColorTransform();
		// Offset alpha 0 so the lamp shows no color until its first tick.
		ColorMatrix.INSTANCE.setColorOffset(colorTransform, this.myColor, 0);
		myDob.applyColorTransform();
		
		startPhase = (float)Math.random();
		
	}

	


	public void setScale(float scale) {
		myDob.setScaleX(scale);
		myDob.setScaleY(scale);

	}

	public void tick() {

		// NaN lets the first tick run at once; afterwards frameFraction accumulates and the lamp
		// updates when it reaches 1, e.g. 0.25 updates every fourth tick.
		if(!Float.isNaN(myFrameThrottle)) {
			myFrameThrottle += myHost.frameFraction;
			if(myFrameThrottle<1)
				return;
		}
		myFrameThrottle = 0;

		// Example: time 1750, period 3500, startPhase 0.25 gives cyclePhase 0.75 and phase |1.5-1|
		// = 0.5.
		double cyclePhase = ((double)myHost.time/myHost.period + startPhase) % 1;


		// "wrap" phase into triangular one - [0, 1, 0]
		float phase = (float)Math.abs(cyclePhase*2-1);

		// A time of 0 means a static style, so the bulb is forced fully on.
		if(myHost.time == 0) phase = 1;

		// Linear ramp above offPhase: phase 0.75, offPhase 0.5 and maxBulbAlpha 1 give alpha 0.5,
		// and phase 1 gives maxBulbAlpha.
		float alpha = phase < myHost.offPhase ? 0 : myHost.maxBulbAlpha*(phase-myHost.offPhase)/(1-myHost.offPhase);

		float[] colorTransform = myDob.requestColorTransform();
		ColorMatrix.INSTANCE.setColorOffset(colorTransform, this.myColor,alpha);
		myDob.applyColorTransform();
	}
}
