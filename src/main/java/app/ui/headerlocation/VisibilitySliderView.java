/*
 * Slider that overrides the current weather's visibility distance between 50 and 10000, where the
 * top value means unlimited. On stage it sizes itself, starts at the model's resolved distance,
 * and follows the display option that controls whether it is visible. Each move clears the current
 * weather's visibility, writes the new value, and revalidates and reapplies the weather.
 */
package app.ui.headerlocation;

import rs.lib.gl.ui.Slider;

import app.event.Listener;
import app.i18n.LocaleManager;

import yo.host.Host;
import yo.host.settings.DeviceCheck;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.SmartVisibility;

public class VisibilitySliderView extends Slider {
	private final ForecastBox owner;

	public VisibilitySliderView(ForecastBox owner) {
		this.owner = owner;
	}

	public void doStageAdded() {
		super.doStageAdded();

		// Height is 10 scaled units, so 20 at camera scale 2.
		float scale = getStage().getCamera().getScale();
		setHeight(10 * scale);
		setMin(50);
		setMax(10000);

        MomentModel momentModel = owner.getContext().getModel().getMomentModel();
        float distance = momentModel.weather.visibility.resolveDistance();
		setValue(distance);

		onValueChange.add(distanceListener);

		// Values show as whole numbers, so 742.6 reads 743.
		setFormatter(new Formatter() {
			@Override
			public String format(float value) {
				return "" + Math.round(value);
			}
		});

		String visibility = LocaleManager.translate("Visibility");
		setLabel(visibility + " ");
		Options.getRead().onChange.add(optionListener);
		setVisible(DeviceCheck.isVisibilitySliderVisible());
	}

	public void doStageRemoved() {
		Options.getRead().onChange.remove(optionListener);
		super.doStageRemoved();
	}

	/**
	 * Showing the slider clears the current weather's visibility and reapplies the weather. Hiding
	 * it changes nothing, and so does having no current weather or visibility.
	 */
	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
        if (!value) return;

		MomentWeather momentWeather = Host.getInstance().currentWeather;
		if (momentWeather == null) return;
		SmartVisibility smartVisibility = momentWeather.visibility;
		if (smartVisibility == null) return;
		smartVisibility.clear();
		momentWeather.invalidate();
		momentWeather.apply();
	}

	/**
	 * The visibility is reapplied through the thread controller, not inside the event.
	 */
	private Listener optionListener = (event) -> getThreadController().post(() -> {
        setVisible(DeviceCheck.isVisibilitySliderVisible());
        return null;
    });

	private Listener distanceListener = (event) -> {
        float sliderValue = getValue();

        MomentWeather momentWeatherView = Host.getInstance().currentWeather;
        if (momentWeatherView == null) return;
        SmartVisibility smartVisibility = momentWeatherView.visibility;
        if (smartVisibility == null) return;

        smartVisibility.clear();
        // Only the exact maximum of 10000 sets unlimited. A value of 9999 is stored as a distance.
        if (sliderValue == 10000) {
            smartVisibility.setUnlimited(true);
        } else {
            smartVisibility.raw.setDistance(sliderValue);
        }
        smartVisibility.validate();
        momentWeatherView.invalidate();
        momentWeatherView.apply();
    };


}
