/*
 * Shows the current moment's temperature in a fixed-size control with an optional arrow under it.
 * While on stage it listens to the moment model and rewrites the label on every change. It also
 * reads the weather once when added, so changes made while off stage are not missed. Hiding or
 * showing the arrow invalidates the layout.
 */
package yo.lib.gl.ui;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import app.sprite.RootContainer;
import rs.lib.gl.ui.UiControl;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The temperature of the moment's weather. When expandable it shows an arrow: a tap on it opens
 * or closes the inspector below (InspectorFolder).
 */
public class TemperatureIndicator extends UiControl {
    private static final int ARROW_COLOR = 0xffffff;
    private final MomentModel momentModel;
    private final TextField label = new TextField();
    private final RootContainer arrow = new RootContainer();
    private boolean expandable;

    private final Listener<Event> onMomentModelChange = e -> update();

    public TemperatureIndicator(MomentModel momentModel) {
        this.momentModel = momentModel;
        label.name = "temperature";
        addChild(label);
        arrow.name = "arrow";
        arrow.setColor(ARROW_COLOR);
        arrow.setVisible(false);
        addChild(arrow);
    }

    public TextField getLabel() {
        return label;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean value) {
        if (expandable == value) return;
        expandable = value;
        arrow.setVisible(value);
        invalidate();
    }

    private void update() {
        MomentWeather weather = momentModel.weather;
        // Without weather the label reads "?" rather than an empty or stale value.
        label.setText(weather.have ? WeatherUtil.formatTemperature(weather, false) : "?");
        invalidate();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The listener lives only while on stage and is removed in doStageRemoved.
        momentModel.onChange.add(onMomentModelChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        momentModel.onChange.remove(onMomentModelChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        float scale = getStage().getCamera().getScale();
        // Size and arrow scale with the camera, e.g. scale 2 gives 144 by 96 with the arrow at 60,
        // 80.
        setSizeInternal(72 * scale, 48 * scale, false);
        arrow.setSize(12 * scale, 6 * scale);
        // 30 plus half the arrow's 12 width is 36, half the control's 72 width, so the arrow stays
        // centred.
        arrow.setX(30 * scale);
        arrow.setY(40 * scale);
    }
}
