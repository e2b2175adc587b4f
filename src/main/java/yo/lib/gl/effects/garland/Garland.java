/*
 * Drives a garland of lamps that are the children of one display container, showing that container
 * only while the light says it is dark and a NewYearMonitor allows garlands. Lamps are built
 * lazily from the container's children on the first tickAll and are kept from then on. The ticker
 * listener is subscribed only while the garland is visible, playing and in a dynamic style. Each
 * tick writes the shared time field, and every lamp reads it along with period, offPhase and the
 * alpha fields to compute its brightness. setNewYearMonitor needs a live ticker, so dispose
 * detaches the monitor before dropping the ticker.
 */
package yo.lib.gl.effects.garland;

import java.util.ArrayList;

import rs.lib.time.Ticker;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;

public class Garland {
	private DisplayContainer myParent;

	/**
	 * Palette for the colored styles; white styles ignore it and keep 0xffffff.
	 */
	static final int[] LIGHT_COLORS = {0xffffff, 0xfff600, 0x91ff, 0x42ff61, 0xffa422, 0xff3434};
	public static final int STYLE_DYNAMIC_COLOR = 1;
	public static final int STYLE_STATIC_COLOR = 3;
	public static final int STYLE_STATIC_WHITE = 2;
	public static final int STYLE_DYNAMIC_WHITE = 4;
	private boolean myDarkForHuman;
	private NewYearMonitor myNewYearMonitor;

	/**
	 * Re-evaluates visibility whenever the monitor's garland permission changes.
	 */
	private Listener<Event> onGarlandsVisibleChange = event->{
		validateContentVisible();
	};

	private Ticker myTicker;
	private Listener<Event> tick = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// setStyle does not unsubscribe this listener, so a switch to a static style after
			// subscribing is caught here.
			if(myStyle == STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE)
				return;
			// Converts wall-clock milliseconds into AppConfig time units minus myTimeShift; lamps
			// divide this by period, so period is in the same units.
			time = (long)((double)System.currentTimeMillis()/AppConfig.timeUnitMs - myTimeShift);
			tickAll();
		}
	};
	protected long myTimeShift;
	public float period = 3500;
	public float maxBulbAlpha = 1;
	public float frameFraction = 1;
	public float lampScale = 1;
	public float offPhase = 0.5f;
	public float maxGlowAlpha = 0.6f;
	/**
	 * Copied from maxGlowAlpha once at construction, giving 0.6; changing maxGlowAlpha later does
	 * not update it.
	 */
	public float glowAlpha = maxGlowAlpha;
	private ArrayList<GarlandLamp> myLamps;
	private boolean myIsPlay = false;
	private boolean myIsContentVisible = false;
	private boolean myIsContentPlay = false;
	private int myStyle = STYLE_DYNAMIC_COLOR;
	public long time = 0;

	/**
	 * Starts hidden and non-interactive; a null ticker is rejected because validateContentPlay and
	 * dispose add and remove the listener on it.
	 */
	public Garland(DisplayContainer parent, Ticker ticker) {
		this.myParent = parent;
		if(ticker==null)
			throw new RuntimeException("ticker is null");
		this.myTicker = ticker;
		myTimeShift = 0;
		parent.setVisible(false);
		parent.setInteractive(false);
	}
	private GarlandLamp createLamp(DisplayObject dob) {
		int color = pickNewLampColor();
		GarlandLamp lamp = new GarlandLamp(this, dob, color);	
		lamp.setScale(this.lampScale);
		dob.setVisible(true);
		return lamp;
	}
	private int pickNewLampColor() {
		// Math.random() is below 1, so floor(6 * r) always falls in 0..5 and stays inside
		// LIGHT_COLORS.
		int colorIndex = (int)Math.floor(LIGHT_COLORS.length*Math.random());
		int color = 0xffffff;
		switch(myStyle) {
			case STYLE_DYNAMIC_COLOR:
			case STYLE_STATIC_COLOR:
				color = LIGHT_COLORS[colorIndex];
				break;
			case STYLE_DYNAMIC_WHITE:
			case STYLE_STATIC_WHITE:
				break;
			default:
				AppConfig.log("unexpected style value, style=" + myStyle);
				break;
		}
		return color;
	}
	
	private void tickAll() {
		// Static styles pin time to 0, which GarlandLamp treats as full phase, so every bulb stays
		// at maxBulbAlpha.
		if(myStyle==STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE) {
			time = 0;
		}
		
		if(!(myParent instanceof DisplayContainer))
			return;
		// Lamps are created once from the children present now; children added later get no lamp,
		// and each child must be a DisplayContainer or the cast throws.
		if(myLamps == null) {
			myLamps = new ArrayList<GarlandLamp>();
			int n = myParent.getChildren().size();
			for(int i = 0; i < n; i++) {
				DisplayContainer dob = (DisplayContainer)myParent.getChildAt(i);
				dob.setVisible(true);
				GarlandLamp lamp = createLamp(dob);
				myLamps.add(lamp);
			}
		}
		
		int n = myLamps.size();
		for(int i = 0; i < n; i++) {
			GarlandLamp lamp = myLamps.get(i);
			lamp.tick();
		}	
	}
	private void validateContentPlay() {

		if(myTicker==null) return;

		// Subscribes only when visible, playing and dynamic; comparing with myIsContentPlay keeps
		// the listener from being added or removed twice.
		boolean isPlay = myIsContentVisible && myIsPlay && (myStyle == STYLE_DYNAMIC_COLOR || myStyle == STYLE_DYNAMIC_WHITE);
		if(myIsContentPlay == isPlay) return;
		myIsContentPlay = isPlay;
		if(isPlay) {
			myTicker.onTick.add(tick);
		}
		else {
			myTicker.onTick.remove(tick);
		}
	}
	private void validateContentVisible() {
		// All three must hold: the dark flag from updateLight, a monitor, and that monitor's
		// permission.
		boolean v = myDarkForHuman && myNewYearMonitor != null && myNewYearMonitor.toShowGarlands();
		if(myIsContentVisible == v) return;
		myIsContentVisible = v;
		myParent.setVisible(v);
		// Ticks once on becoming visible so lamps exist and get a state even in static styles,
		// which never subscribe.
		if(v)tickAll();
		validateContentPlay();
	}

	public void dispose() {
		if(myTicker==null){
			AppConfig.log("Garland is already disposed");
			return;
		}
		// Runs before myTicker is cleared, because setNewYearMonitor throws without a ticker.
		setNewYearMonitor(null);
		myTicker.onTick.remove(tick);
		myTicker = null;
	}

	/**
	 * Moves the listener from the old monitor to the new one; passing null only detaches.
	 */
	public void setNewYearMonitor(NewYearMonitor monitor) {
		if(myTicker==null)
			throw new RuntimeException("myTicker is null");
		if(myNewYearMonitor!=null){
			myNewYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		}
		myNewYearMonitor = monitor;
		if(monitor!=null){
			monitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		}
		validateContentVisible();

	}

	public void setPlay(boolean play) {
		if(myIsPlay == play) return;
		myIsPlay = play;
		validateContentPlay();
	}

	/**
	 * Does not recolor existing lamps or re-evaluate play; colors apply to lamps created
	 * afterwards.
	 */
	public void setStyle(int value) {
		myStyle = value;
	}

	/**
	 * The color matrix tints the whole garland, and the flag feeds the dark condition used by
	 * validateContentVisible.
	 */
	public void updateLight(float[] colorMatrix, boolean toShowGarlands) {
		myParent.setColorTransform(colorMatrix);
		myDarkForHuman = toShowGarlands;
		validateContentVisible();
	}
}
