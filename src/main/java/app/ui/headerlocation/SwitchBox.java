/*
 * Fills the box with a toggle switch. The switch marks every touch handled, flips only when the
 * touch ends, lays itself out again and tells listeners. The stage field is there for subclasses.
 */
package app.ui.headerlocation;

import app.event.Event;
import app.event.Listener;
import app.sprite.RootContainer;
import rs.lib.gl.ui.UiControl;
import yo.lib.gl.stage.YoStage;

/**
 * A box with an on/off switch for something of the scene's stage. A tap flips the switch; a
 * subclass sets it with toggleSwitch.setOn() and hears flips on toggleSwitch.onChange.
 */
public class SwitchBox extends UiControl {
	protected final YoStage stage;
	protected final ToggleSwitch toggleSwitch = new ToggleSwitch();

	public SwitchBox(YoStage stage) {
		this.stage = stage;
		addChild(toggleSwitch);
	}

	@Override
	protected void doLayout() {
		toggleSwitch.setSize(getWidth(), getHeight());
	}

	/**
	 * A track with a knob at its left (off) or right (on) end.
	 */
	public static class ToggleSwitch extends UiControl {
		public final app.signal.Signal<Event> onChange = new app.signal.Signal<>();
		private final RootContainer track = new RootContainer();
		private final RootContainer knob = new RootContainer();
		private boolean on;

		private final Listener<Event> onTouch = event -> {
			app.sprite.MotionEventWrapper e = (app.sprite.MotionEventWrapper) event;
			// Marking every phase handled means the containers above see this touch as consumed.
			e.handled = true;
			// isEnded includes a cancel, so a cancelled touch flips the switch too.
			if (!e.isEnded()) return;
			setOn(!on);
			// onChange carries a null event, so listeners read isOn instead.
			onChange.dispatch(null);
		};

		public ToggleSwitch() {
			track.setColor(0x808080);
			knob.setColor(0xffffff);
			addChild(track);
			addChild(knob);
			setInteractive(true);
			onMotion.add(onTouch);
		}

		public boolean isOn() {
			return on;
		}

		public void setOn(boolean value) {
			// setOn only re-lays out the switch; onChange fires only on a tap.
			if (on == value) return;
			on = value;
			invalidate();
		}

		@Override
		protected void doLayout() {
			float w = getWidth();
			float h = getHeight();
			track.setSize(w, h);
			track.setColor(on ? 0x4caf50 : 0x808080);
			knob.setSize(h, h);
			// The knob is a square as tall as the switch: with width 60 and height 24 it sits at x
			// 36 when on and at x 0 when off.
			knob.setX(on ? w - h : 0);
		}
	}
}
