/*
 * Drives one house's window light. A sun clock built on the stage moment gets a sleep event at the
 * spec's offset and a wake event at its distance, and each clock change or relevant stage change
 * re-evaluates the light clip. The light is on only when it is dark for a human and the current
 * clock event is wake; a tower house also limits it to two days of the week. A new clock is built
 * on each attach and disposed on detach.
 */
package village.landscape.parts;

import java.util.ArrayList;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import app.event.Event;
import app.event.Listener;
import rs.lib.time.Clock;
import rs.lib.time.ClockEvent;
import rs.lib.util.Utils;
import s.a.i0.time.DateUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.moment.MomentModelDelta;

public class HouseLightPart extends LandscapePart {
	private Clock sunClock;
	private Listener<Event> lightListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			HouseLightPart.this.updateLightVisibility();
		}
	};
	private HouseSpec info;
	private GarlandPart garland;

	public HouseLightPart(String str, HouseSpec houseSpec) {
		super(str);
		this.info = houseSpec;
		// The garland is a child part, created only for specs flagged with one.
		if (houseSpec.hasGarland) {
			this.garland = new GarlandPart("garland_mc");
			add(this.garland);
		}
	}

	private void updateLight() {
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), 200.0f);
		updateLightVisibility();
	}

	@Override
	protected void doAttach() {
		this.sunClock = new Clock(this.stageModel.moment);
		this.sunClock.onChange.add(this.lightListener);
		ArrayList<ClockEvent> events = new ArrayList();
		// Sleep is keyed to offset and wake to distance; the first spec in HouseRow (distance 7,
		// offset 22) puts wake at 7 and sleep at 22.
		events.add(new ClockEvent(this.info.offset, "sleep"));
		events.add(new ClockEvent(this.info.distance, "wake"));
		this.sunClock.setEvents(events);
		updateLight();
	}

	@Override
	protected void doDetach() {
		this.sunClock.onChange.remove(this.lightListener);
		this.sunClock.dispose();
	}

	@Override
	protected void doPlay(boolean play) {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		MomentModelDelta mmd;
		// Skip unless everything changed, the light changed, or the moment changed; other deltas
		// leave the light as is.
		if ((!delta.all && !delta.light) && ((mmd = delta.momentModelDelta) == null || !mmd.moment)) {
			return;
		}
		updateLight();
	}

	private void updateLightVisibility() {
		DisplayContainer c = getContentContainer();
		DisplayObject lightMc = c.getChildByName("light_mc");
		if (lightMc != null) {
			boolean darkForHuman = this.stageModel.light.isDarkForHuman();
			// equalsNullSafe lets a null current event name count as not wake instead of throwing.
			boolean wakeEvent = Utils.equalsNullSafe(this.sunClock.getCurrentEventName(), "wake");
			boolean on = false;
			if (darkForHuman && wakeEvent) {
				on = true;
			}
			if ("tower".equals(this.info.doorType)) {
				// the tower is lit only on days 1 and 7 of the week
				boolean on2;
				int day = DateUtils.dayOfWeek(this.stageModel.moment.getLocalTimeMs());
				if (day == 7 || day == 1) {
					on2 = true;
				} else {
					on2 = false;
				}
				on = on && on2;
			}
			lightMc.setVisible(on);
			// The light tint is refreshed only while the clip is visible.
			if (on) {
				setDistanceColorTransform(lightMc, 200.0f, "light");
			}
		}
	}
}
