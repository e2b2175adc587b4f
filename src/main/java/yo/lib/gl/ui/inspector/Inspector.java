/*
 * Lays out the moment's weather as a vertical stack of text lines, with the weather state panel at
 * the bottom. While on stage, moment and location changes invalidate everything. Each layout pass
 * first rewrites all texts in update and then stacks the visible lines. Subclasses supply only the
 * detail strings, and formatDetails is called only when the moment has weather.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.UiControl;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The weather of the moment, line by line: the crumb bar (the location's name), the temperature,
 * the sky, the subclass's detail lines, then the weather state panel (updates, errors and the
 * reload button).
 */
public abstract class Inspector extends UiControl {
    private static final float LINE_HEIGHT = 24;
    /**
     * Only stored here.
     */
    public boolean allowClip;
    protected final MomentModel momentModel;
    private final TextField nameText = new TextField();
    private final TextField temperatureText = new TextField();
    private final TextField skyText = new TextField();
    /**
     * Grows to the most detail lines ever shown and never shrinks; unused fields are hidden.
     */
    private final ArrayList<TextField> detailTexts = new ArrayList<>();
    private final WeatherStatePanel weatherStatePanel;
    private boolean crumbBarVisible = true;

    private final Listener<Event> onChange = e -> invalidateAll();

    public Inspector(MomentModel momentModel) {
        this.momentModel = momentModel;
        nameText.name = "name";
        temperatureText.name = "temperature";
        skyText.name = "sky";
        addChild(nameText);
        addChild(temperatureText);
        addChild(skyText);
        weatherStatePanel = new WeatherStatePanel(momentModel);
        addChild(weatherStatePanel);
    }

    /**
     * The detail lines of the moment's weather, which has weather.
     */
    protected abstract ArrayList<String> formatDetails(MomentWeather weather);

    public TextField getNameText() {
        return nameText;
    }

    public TextField getTemperatureText() {
        return temperatureText;
    }

    public TextField getSkyText() {
        return skyText;
    }

    public ArrayList<TextField> getDetailTexts() {
        return detailTexts;
    }

    public WeatherStatePanel getWeatherStatePanel() {
        return weatherStatePanel;
    }

    public void setCrumbBarVisible(boolean value) {
        if (crumbBarVisible == value) return;
        crumbBarVisible = value;
        invalidateAll();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        momentModel.onChange.add(onChange);
        momentModel.location.onChange.add(onChange);
    }

    @Override
    protected void doStageRemoved() {
        momentModel.onChange.remove(onChange);
        momentModel.location.onChange.remove(onChange);
        super.doStageRemoved();
    }

    private void update() {
        LocationInfo info = momentModel.location.getInfo();
        // Without location info the crumb bar line is blank.
        nameText.setText(info == null ? "" : info.getName());
        MomentWeather weather = momentModel.weather;
        ArrayList<String> details = new ArrayList<>();
        if (weather.have) {
            temperatureText.setText(WeatherUtil.formatTemperature(weather, false));
            skyText.setText(WeatherUtil.formatDescription(weather));
            details = formatDetails(weather);
        } else {
            temperatureText.setText("");
            skyText.setText("");
        }
        while (detailTexts.size() < details.size()) {
            TextField text = new TextField();
            detailTexts.add(text);
            // Inserted just before the state panel so the panel stays the last child.
            addChildAt(text, getChildren().indexOf(weatherStatePanel));
        }
        for (int i = 0; i < detailTexts.size(); i++) {
            // Without weather, details is empty and every detail line is hidden and cleared.
            detailTexts.get(i).setVisible(i < details.size());
            detailTexts.get(i).setText(i < details.size() ? details.get(i) : "");
        }
    }

    @Override
    protected void doLayout() {
        update();
        float scale = getStage().getCamera().getScale();
        float lineHeight = LINE_HEIGHT * scale;
        float y = 0;
        nameText.setVisible(crumbBarVisible);
        // A hidden crumb bar moves the temperature up to the top.
        if (crumbBarVisible) y += lineHeight;
        temperatureText.setY(y);
        y += lineHeight;
        skyText.setY(y);
        y += lineHeight;
        // Hidden detail lines take no space, e.g. at scale 1 with the crumb bar and two details:
        // temperature at 24, sky at 48, details at 72 and 96, panel at 120.
        for (TextField text : detailTexts) {
            if (!text.isVisible()) continue;
            text.setY(y);
            y += lineHeight;
        }
        // Validated before its height is read so the total includes its current size.
        weatherStatePanel.validate();
        weatherStatePanel.setY(y);
        if (weatherStatePanel.isVisible()) y += weatherStatePanel.getHeight();
        // An explicit width is kept; otherwise the width is 240 scaled, and the height is the
        // stacked total.
        setSizeInternal(Float.isNaN(explicitWidth) ? 240 * scale : explicitWidth, y, false);
    }
}
