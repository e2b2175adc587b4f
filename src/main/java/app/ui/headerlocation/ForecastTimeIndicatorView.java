/*
 * Builds the header's TimeIndicator on demand and keeps its time label in step with the moment
 * model, the header swipe state and the forecast range. ensureTimeIndicator() creates it and
 * subscribes to moment changes, indicator resizes and swipe state changes. dispose() removes those
 * subscriptions and does nothing if the indicator was never made. refresh() and each subscribed
 * event recompute the label through updateLabel(), which needs the indicator to exist.
 */
package app.ui.headerlocation;

import rs.lib.gl.util.BoundsWatcher;
import rs.lib.gl.ui.SwipeController;

import app.event.Event;
import app.event.Listener;
import s.a.i0.time.DateUtils;
import support.core.util.time.TimeRange;
import app.location.LocationSession;

import yo.host.settings.UiSettings2;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.model.location.moment.MomentModel;

public class ForecastTimeIndicatorView {
	private BoundsWatcher indicatorLayout;
	private TimeIndicator timeIndicator;
	private ForecastBox screen;

	public ForecastTimeIndicatorView(ForecastBox screen) {
		this.screen = screen;
	}
	
	/**
	 * Runs on each bounds change of the indicator. It hides the header when the HUD setting is off
	 * and never shows it again.
	 */
	private void updateHudVisibility() {
        if (!UiSettings2.isHudVisible()) {
            HudLayer header = screen.getHeaderPanel();
            header.hide();
        }
	}
	
	private BoundsWatcher.Callback layoutListener = (item) -> updateHudVisibility();
	
	public TimeIndicator getTimeIndicator() {
		return timeIndicator;
	}
	
	public void refresh() {
		updateLabel();
	}
	
	public TimeIndicator ensureTimeIndicator() {
        if (timeIndicator == null) timeIndicator = createTimeIndicator();
        return timeIndicator;
	}
	
	public void dispose() {
        if (timeIndicator == null) return;
		indicatorLayout.stop();
		indicatorLayout = null;
		screen.getContext().getModel().getMomentModel().onChange.remove(modelListener);
		timeIndicator.onResize.remove(invalidateListener);
		screen.getHeaderPanel().getSwipeController().onStateChange.remove(swipeListener);
	}
	
	private TimeIndicator createTimeIndicator() {
		LocationSession locationSession = screen.getContext().getModel();
		timeIndicator = new TimeIndicator(locationSession.getMomentModel().moment);
		// The same HudReadConflict object that ForecastBox updates when the landscape changes or
		// resizes.
		timeIndicator.setHudReadConflict(screen.getHudOffset());
		timeIndicator.setInteractive(true);
		indicatorLayout = new BoundsWatcher();
		indicatorLayout.start(timeIndicator, layoutListener);
        screen.getContext().getModel().getMomentModel().onChange.add(modelListener);
		// A change in the indicator's size invalidates the owning box so it lays out again.
		timeIndicator.onResize.add(invalidateListener);
		screen.getHeaderPanel().getSwipeController().onStateChange.add(swipeListener);
		return timeIndicator;
	}
	
	private Listener invalidateListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			screen.invalidate();
		}
	};
	
	private Listener<Event> modelListener = (event) -> {
		updateLabel();
	};
	
	private Listener swipeListener = (Object event) -> {
		updateLabel();
	};
	
	/**
	 * The date shows in layout mode 2, for a non-live moment while the swipe state is 1, or when
	 * the moment is at or past the end of the long-term forecast range converted to local time.
	 * isCurrent is false when no range exists. Column animation is on only in layout mode 0.
	 */
	private void updateLabel() {
		MomentModel momentModel = screen.getContext().getModel().getMomentModel();
		SwipeController swipeController = screen.getHeaderPanel().getSwipeController();
		TimeRange longTermGmtRange = screen.getContext().getModel().getLocation().weather.forecast.getLongTermGmtRange();

        boolean isCurrent = longTermGmtRange != null
                && momentModel.moment.getLocalTimeMs() >= DateUtils.gmtToLocal(longTermGmtRange.end, momentModel.moment.getTimeZone());

		TimeLabel timeLabel = timeIndicator.getTimeLabel();
		timeLabel.setDateVisible(screen.getLayoutMode() == 2 || !momentModel.moment.isLive() && swipeController.getState() == 1 || isCurrent);
		timeLabel.setAnimateColumn(screen.getLayoutMode() == 0);
	}
}
