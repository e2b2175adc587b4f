/*
 * Creates the TimeBar on the first ensureTimeBar() call and binds it to the location's moment
 * model, the stage light, the license day count and the display options. The bar keeps its own
 * Moment: momentListener copies model changes into it, and timeListener pushes changes made on the
 * bar back through the time sync controller. dispose() removes the subscriptions made in
 * createTimeBar().
 */
package app.ui.headerlocation;

import rs.lib.time.Moment;

import app.core.AppConfig;
import app.event.Event;
import app.event.Listener;
import app.signal.DataEvent;
import app.core2.App;
import app.location.LocationSession;
import app.core2.stage.StageHolder;

import yo.host.Host;
import yo.host.model.LicenseState;
import yo.host.settings.DeviceCheck;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

public class ForecastTimeBarView {
	private App context;
	private TimeBar timeBar;

	public ForecastTimeBarView(App context) {
		this.context = context;
	}
	
	private void updateSettings() {
		timeBar.setTomrrowVisible(DeviceCheck.isTomorrowVisible());
		timeBar.setMinimalHoursToFillScreen(DeviceCheck.getMinimalHoursToFillScreen());
	}
	
	private void updateLight() {
		StageHolder stageHolder = context.getStageHolder();
		if (stageHolder == null) {
			AppConfig.error("ForecastTimeBarView.updateBarLight(), view is null");
		}
		int lightColor = stageHolder.canvas.yoStage.getStageModel().light.getAmbientLightColor();
		timeBar.setLight(lightColor);
	}
	
	/**
	 * Acts only when the stage model change covers light or everything.
	 */
	private Listener lightListener = (Listener<Event>) event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent)event).data;
		if (delta.all || delta.light) updateLight();
	};
	
	/**
	 * timeListener is detached while the model moment is copied in, so the copy is not treated as
	 * a user change and synced back.
	 */
	private Listener momentListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			timeBar.getMoment().onChange.remove(timeListener);
			LocationSession locationSession = context.getModel();
			timeBar.getMoment().assign(locationSession.getMomentModel().moment);
			timeBar.getMoment().onChange.add(timeListener);
		}
	};
	
	private Listener timeListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			App context = ForecastTimeBarView.this.context;
			// Moving the time is activity: the idle return to now starts over.
			context.startIdleTimer();
			Moment m = timeBar.getMoment();
			context.getTimeSyncController().syncTo(m);
		}
		
	};
	
	private TimeBar createTimeBar() {
		LocationSession locationSession = context.getModel();
		StageHolder stageHolder = context.getStageHolder();
		// The bar's moment is filled from the model before timeListener is attached, for the same
		// reason as in momentListener.
		timeBar = new TimeBar(locationSession.getLocation(), locationSession.getMomentModel());
		stageHolder.canvas.yoStage.getStageModel().onChange.add(lightListener);
		locationSession.getMomentModel().moment.onChange.add(momentListener);
		timeBar.getMoment().assign(locationSession.getMomentModel().moment);
		timeBar.getMoment().onChange.add(timeListener);
		updateLight();
		updateDayCount();
		Host.getInstance().getModel().getConfigStore().changeEvent.add(dayCountListener);
		updateSettings();
		Options.getRead().onChange.add(optionsListener);

        return timeBar;
	}
	
	/**
	 * -1 means no limit. Only an unlicensed state passes its remaining days to the bar.
	 */
	private void updateDayCount() {
		int value = -1;
		LicenseState licenseState = Host.getInstance().getModel().getConfigStore();
		if (licenseState.isNotLicensed()) {
			value = licenseState.getRemainingDays();
		}

		timeBar.setLimitedDayCount(value);
	}
	
	/**
	 * The update is posted to the app's thread controller rather than run inside the event.
	 * optionsListener does the same for settings.
	 */
	private Listener dayCountListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			context.getThreadController().post(() -> {
			    updateDayCount();
	            return null;
	        });
		}
		
	};
	
	private Listener optionsListener = new Listener() {

		@Override
		public void onEvent(Object event) {
			context.getThreadController().post(() -> {
			    updateSettings();
	            return null;
	        });
		}
		
	};
	
	/**
	 * The day count listener is removed in every case. The other listeners exist only once the bar
	 * has been created.
	 */
	public void dispose() {
		Host.getInstance().getModel().getConfigStore().changeEvent.remove(dayCountListener);
		if (timeBar != null) {
			timeBar.getMoment().onChange.remove(timeListener);
			context.getModel().getMomentModel().moment.onChange.remove(momentListener);
			context.getStageHolder().canvas.yoStage.getStageModel().onChange.remove(lightListener);
			Options.getRead().onChange.remove(optionsListener);
		}
	}
	
	public TimeBar getTimeBar() {
		return timeBar;
	}

	/**
	 * getTimeBar() returns null until this first creates the bar. Later calls return the same
	 * instance.
	 */
	public TimeBar ensureTimeBar() {
		if (timeBar == null) {
			timeBar = createTimeBar();
		}

		return timeBar;
	}
	
}
