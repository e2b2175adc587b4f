/*
 * Builds and drives a two-button prompt (snooze and dismiss) shown over the owning ForecastBox.
 * show() builds the container on first use, starts both button animators, fades the container in,
 * and raises the owner's shade just above the header panel so it takes touches. A button press
 * records its code in choice, then hideAll() reverses those steps and dispatches promptClosed.
 * hideAll() and reset() dereference the animators and container, so buildContainer() or show()
 * must have run first.
 */
package app.ui.headerlocation;

import rs.lib.gl.texture.ThemeAtlas;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.ControlWrapper;
import rs.lib.gl.ui.LayoutItem;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.layout.BoxLayout;

import app.core.AppConfig;
import app.core.DeviceFlags;
import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import app.signal.Signal;
import app.sprite.Sprite;
import app.res.ui.UiAssets;

public class AlarmPromptView {
	private UiControl container;
	private boolean shown = false;
	private ForecastBox owner;
	/**
	 * Read by listeners of promptClosed: -1 means none or reset, 1 snooze, 2 dismiss. It is set
	 * before hideAll(), so it is current when the signal fires.
	 */
	public int choice = -1;
	private SnoozeAnimator snoozeAnimator;
	private RotatingIconAnimator dismissAnimator;

	public AlarmPromptView(ForecastBox owner) {
		this.owner = owner;
	}

	private ActionButton createButton() {
		ActionButton result = new ActionButton();
		result.name = "alarm-prompt-button";
		return result;
	}

	/**
	 * Stops both animators, which also puts the dismiss icon back to rotation 0, fades the
	 * container out, and removes the shade. It then fires promptClosed with null.
	 */
	private void hideAll() {
		shown = false;
		snoozeAnimator.stop();
		dismissAnimator.stop();
		container.setTargetAlpha(0);
		owner.setContentVisible2(false);
		owner.setShadeInteractive(false);
		owner.invalidate();
		promptClosed.dispatch(null);	
	}
	
	private Listener snoozeListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			AppConfig.log("Snooze");
			choice = 1;
			hideAll();
		}
		
	};
	
	private Listener dismissListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			AppConfig.log("Dismiss");
			choice = 2;
			hideAll();
		}
		
	};
	
	/**
	 * Fired from hideAll(), so reset() fires it as well, even when no button was pressed.
	 */
	public Signal promptClosed = new Signal<>();

	/**
	 * Sizes follow the camera scale. At scale 2 the gap is 32, or 128 on large screens, and each
	 * button margin is 16. The layout starts at alpha 0 so that show() can fade it in.
	 */
	public UiControl buildContainer() {
		float scale = owner.getStage().getCamera().getScale();
		BoxLayout layout = new BoxLayout();
		layout.setAlign(2);
		float boxMargin = 16f * scale;
		if (DeviceFlags.isLargeScreen) {
            boxMargin *= 4;
        }
		layout.setGap(boxMargin);

		LayoutItem result = new LayoutItem(layout);
		container = result;
		result.setAlpha(0);

		float margin = 8 * scale;

		ThemeAtlas tuneAtlas = UiAssets.getInstance().atlas;
		ActionButton button = createButton();
		button.init();
		button.setMargin(margin);
		button.setIconAlign(ActionButton.ALIGN_LEFT);
		button.setIcon(new Sprite(tuneAtlas.getTexture("ic_snooze")));
		button.getLabel().setText(LocaleManager.translate("Snooze"));
		// Both animators tick on the stage model ticker and only start in show().
		snoozeAnimator  = new SnoozeAnimator(owner.stage.getStageModel().ticker, button);
		button.onAction.add(snoozeListener);
		ControlWrapper buttonWrap = new ControlWrapper(button);
		result.addChild(buttonWrap);

		ActionButton button2 = createButton();
		Listener dismissListener = this.dismissListener;
		button2.init();
		button2.setMargin(margin);
		button2.setIconAlign(ActionButton.ALIGN_LEFT);
		button2.setIcon(new Sprite(tuneAtlas.getTexture("ic_alarm_off")));
		button2.getLabel().setText(LocaleManager.translate("Dismiss"));
		dismissAnimator = new RotatingIconAnimator(owner.stage.getStageModel().ticker, button2);
		button2.onAction.add(dismissListener);
		ControlWrapper buttonWrap2 = new ControlWrapper(button2);
		result.addChild(buttonWrap2);

		return result;
	}

	public UiControl getContainer() {
		return container;
	}

	public boolean isShown() {
		return shown;
	}

	public void show() {
		if (container == null) {
			buildContainer();
		}
		snoozeAnimator.start();
		dismissAnimator.start();
		shown = true;
		container.setTargetAlpha(1);
		owner.setContentVisible2(true);
		owner.setShadeInteractive(true);
		owner.invalidate();
	}

	public void reset() {
		choice = -1;
		hideAll();
	}
}
