/*
 * Moves a town clock's hour and minute hands to follow the stage model's moment. Construction
 * hooks the moment's change signal, builds one handle per named child, and sets up a tap that asks
 * the landscape host to open the alarm clock. Live mode is on only while the moment is live and
 * play is on. While it is on, a one-second idle timer and update() push the local time to the
 * handles each time a new minute begins. dispose() unhooks the listeners and stops the timer.
 */
package yo.lib.gl.town.clock;

import java.util.ArrayList;

import rs.lib.gl.util.TapListener;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;
import app.sprite.MotionEventWrapper;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.sound.town.TownClockSoundController;
import engine.display.DisplayContainer;
import support.core.DebugFlags;

public class Clock {
	private Landscape myLandscape;
	private Ticker myTicker;
	private Moment myMoment;
	private DisplayContainer myContainer;
	private ArrayList<ClockHandle> myHandles;
	private boolean myIsPlay;
	private boolean myIsLiveMode;
	private long myLastLiveMinuteCount;
	private IdleTimer myLiveTimer;
	private TownClockSoundController mySoundController;
	private TapListener myTapListener;
	public Clock(Landscape landscape, DisplayContainer container){
		myHandles = new ArrayList<ClockHandle>();
		myIsPlay = false;
		myIsLiveMode = false;
		myTapListener = new TapListener();
		myLandscape = landscape;
		YoStageModel model = landscape.getStageModel();
		myTicker = model.ticker;
		myMoment = model.moment;
		myContainer = container;
		// Ticks only while live mode is on; validateLiveMode adds the onLiveSecond listener and
		// starts it, or removes the listener and stops it.
		myLiveTimer = new IdleTimer(1000L);
		myMoment.onChange.add(onMomentChange);
		mySoundController = new TownClockSoundController(model.soundManager, model);
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_HOUR, container.getChildByName("hour_handle")));
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_MINUTE, container.getChildByName("minute_handle")));
		
		boolean analyticsEnabled = DebugFlags.analyticsEnabled;
		myContainer.setInteractive(true);
		myTapListener.add(myContainer, onTap);
		
		validateLiveMode();
	}

	private void reflectLiveTime(long millis){
		// Whole minutes since zero, e.g. 125000 ms gives 2; calls within the same minute return
		// early, so handles see one liveSecond per minute.
		long count = (long) (millis/60000.0);
		if(myLastLiveMinuteCount == count) return;
		myLastLiveMinuteCount = count;
		int n = myHandles.size();
		for(int i = 0; i < n; i++){
			ClockHandle handle = myHandles.get(i);
			handle.liveSecond(millis);
		}
	}
	
	private void validateLiveMode(){
		// Re-run on every moment change and every play change, so both conditions are always
		// checked together.
		boolean isLiveMode = myMoment.isLive() && myIsPlay;
		if(myIsLiveMode == isLiveMode) return;
		myIsLiveMode = isLiveMode;
				if(isLiveMode){
			myLiveTimer.getTickSignal().add(onLiveSecond);
			myLiveTimer.start();
			// Syncs the hands at once instead of waiting for the first timer tick.
			reflectLiveTime(getMoment().getLocalTimeMs());
		} else {
			myLiveTimer.getTickSignal().remove(onLiveSecond);
			myLiveTimer.stop();
		}
	}
	
	public void dispose(){
		myTapListener.remove();
		myMoment.onChange.remove(onMomentChange);
		int n = myHandles.size();
		for(int i = 0; i < n; i++){
			ClockHandle handle = myHandles.get(i);
			handle.dispose();
		}
		myHandles = null;
		// The listener was only added while live mode was on, so it is removed only in that case.
		if(myIsLiveMode){
			myLiveTimer.getTickSignal().remove(onLiveSecond);
			myLiveTimer.stop();
		}
		myLiveTimer = null;
		mySoundController.dispose();
		mySoundController = null;
	}
	
	private Listener onMomentChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			validateLiveMode();
		}
	};
	
	public Moment getMoment(){
		return myMoment;
	}
	
	public TownClockSoundController getSoundController(){
		return mySoundController;
	}
	
	public Ticker getTicker(){
		return myTicker;
	}
	
	public void setPlay(boolean value){
		if(myIsPlay == value) return;
		mySoundController.setPlay(value);
		myIsPlay = value;
		validateLiveMode();
	}
	
	public void update(){
		// Called by ClockPart on moment changes; outside live mode the handles follow the moment
		// on their own.
		if(myIsLiveMode) reflectLiveTime(getMoment().getLocalTimeMs());
	}
	
	private Listener onLiveSecond = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			reflectLiveTime(getMoment().getLocalTimeMs());
		}
	};
	private TapListener.Callback onTap = new TapListener.Callback() {
		
		@Override
		public void handle(MotionEventWrapper e) {
			// The tap is ignored when appRole is 4.
			if(myLandscape.getStageModel().appRole == 4) return;
			myLandscape.dispatchHostEvent(new LandscapeHostEvent("openAlarmClock"));
		}
	};
}
