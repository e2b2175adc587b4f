/*
 * Shows the location's name in a text field and lays out again when the location changes,
 * listening only while the view is on the stage.
 */
package app.ui.headerlocation;

import app.core.sprite.text.TextField;
import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.UiControl;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;

/**
 * The screen's header: the name of the session's location.
 */
public class HeaderView extends UiControl {
    private final Location location;
    private final TextField nameText = new TextField();

    private final Listener<Event> onLocationChange = e -> invalidate();

    public HeaderView(Location location) {
        this.location = location;
        nameText.name = "name";
        addChild(nameText);
    }

    public TextField getNameText() {
        return nameText;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The listener is added here and removed in doStageRemoved, so a view off the stage holds
        // no listener on the location; the two hooks must stay paired.
        location.onChange.add(onLocationChange);
    }

    @Override
    protected void doStageRemoved() {
        location.onChange.remove(onLocationChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        LocationInfo info = location.getInfo();
        // A location without info shows an empty name.
        nameText.setText(info == null ? "" : info.getName());
        // The 16 px inset is scaled by the camera: with scale 2 the name starts at x 32.
        nameText.setX(16 * getStage().getCamera().getScale());
        // Example: with a height of 80 the text sits at y 20.
        nameText.setY(getHeight() / 4);
    }
}
