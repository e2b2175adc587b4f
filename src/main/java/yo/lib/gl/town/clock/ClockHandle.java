/*
 * Turns one clock hand to match the host's moment: 30 degrees per hour, 6 per minute or second.
 * When the moment changes, the hand jumps to its angle. In live mode liveSecond may instead start
 * a ticker-driven motion: a 200 ms sweep from the previous unit to the new one, then a 400 ms
 * damped wobble. myLastValue holds the target value that both paths share.
 */
package yo.lib.gl.town.clock;

import java.util.HashMap;
import java.util.Map;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import engine.display.DisplayObject;

public class ClockHandle {
	private DisplayObject myDob;
	private String myType;
	private Clock myHost;
	/**
	 * NaN means nothing shown yet, so the first instantMotion always sets the rotation.
	 */
	private float myLastValue = Float.NaN;
	public static final String TYPE_HOUR = "hours";
	public static final String TYPE_MINUTE = "minutes";
	public static final String TYPE_SECOND = "seconds";
	private boolean myIsMotionRunning = false;
	private static final int MOTION_PERIOD = 200;
	private static final int MOTION_EASING_TIME = 400;
	private static final int MOTION_EASING_ITERATIONS = 4;
	private static final int MOTION_EASING_AMP = 2;
	private long myMotionStart;
	private static final Map<String, Integer> DEGREES_IN_TYPE;
	static {
		DEGREES_IN_TYPE = new HashMap<>();
		DEGREES_IN_TYPE.put(TYPE_MINUTE, 6);
		DEGREES_IN_TYPE.put(TYPE_HOUR, 30);
		DEGREES_IN_TYPE.put(TYPE_SECOND, 6);
	}
	
	public ClockHandle(Clock host, String type, DisplayObject dob){
		myHost = host;
		myType = type;
		myDob = dob;
		host.getMoment().onChange.add(onMomentChange);
		instantMotion(myHost.getMoment().getLocalTimeMs());
	}
	
	private float getRealValue(long millis){
		// The hour hand adds the fraction of the hour, e.g. hour 3 and minute 30 give 3.5, which
		// becomes 105 degrees; unknown types give 0.
		if(Utils.equalsNullSafe(myType, TYPE_HOUR)) return DateUtils.getHours(millis) + DateUtils.getMinuteOfHour(millis) / 60f;
		else if(Utils.equalsNullSafe(myType, TYPE_MINUTE)) return (int) DateUtils.getMinuteOfHour(millis);
		else if(Utils.equalsNullSafe(myType, TYPE_SECOND)) return (int) DateUtils.getSecond(millis);
		else return 0;
	}
	
	private void instantMotion(long millis){
		float v = getRealValue(millis);
		if(!Float.isNaN(myLastValue) && v == myLastValue) return;
		myLastValue = v;
		float degree = v * DEGREES_IN_TYPE.get(myType);
		// Rotation is set in radians.
		myDob.setRotation((float) (degree * Math.PI / 180));
	}
	
	private void startMotion(){
		// Prevents adding the tick listener twice.
		if(myIsMotionRunning){
			AppConfig.logError("ClockHandle.startMotion(), alread running");
			return;
		}
		myIsMotionRunning = true;
		myMotionStart = System.currentTimeMillis();
		myHost.getTicker().onTick.add(tick);
	}
	
	public void dispose(){
		myHost.getMoment().onChange.remove(onMomentChange);
		if(myIsMotionRunning){
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
		}
		myDob = null;
	}
	
	private Listener onMomentChange = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			long millis = myHost.getMoment().getLocalTimeMs();
			instantMotion(millis);
		}
	};

	private Listener tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			long t = System.currentTimeMillis() - myMotionStart;
			float degree;
			if(t > MOTION_PERIOD){
				long ti = t - MOTION_PERIOD;
				// damped swing around the target angle after the step
				float progress = (float)ti / MOTION_EASING_TIME;
				degree = (float) (myLastValue * DEGREES_IN_TYPE.get(myType) + Math.sin(progress * Math.PI * MOTION_EASING_ITERATIONS) * (1 - progress) * MOTION_EASING_AMP);
				myDob.setRotation((float) (degree * Math.PI / 180));
				if(ti >= MOTION_EASING_TIME) {
					myIsMotionRunning = false;
					myHost.getTicker().onTick.remove(tick);
				}
			} else {
				// Sweeps from one unit behind the target, e.g. a minute hand moving to 15 is at 84
				// + 6 × 100/200 = 87 degrees when t is 100.
				degree = (myLastValue - 1) * DEGREES_IN_TYPE.get(myType) + DEGREES_IN_TYPE.get(myType) * ((float)t / MOTION_PERIOD);
				myDob.setRotation((float) (degree * Math.PI / 180));
			}
		}
	};
	
	/**
	 * A new minute that arrives during a motion cancels it and snaps to the new angle. The hour
	 * hand always snaps, because its fractional value changes every minute.
	 */
	public void liveSecond(long millis){
		if(myIsMotionRunning){
			myIsMotionRunning = false;
			myHost.getTicker().onTick.remove(tick);
			instantMotion(millis);
			return;
		}
		if(myType == TYPE_HOUR) {
			instantMotion(millis);
			return;
		}
		
		float v = getRealValue(millis);
		if(!Float.isNaN(myLastValue) && v == myLastValue) return;
		myLastValue = v;
		
		startMotion();
	}
}
