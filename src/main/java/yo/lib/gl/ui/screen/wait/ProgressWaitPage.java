/*
 * Shows one centred line of text that names a location. selectLocation resolves and formats the
 * name on the calling thread and hands only the label update to the thread the page was built on.
 */
package yo.lib.gl.ui.screen.wait;

import app.core.sprite.text.TextField;
import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import rs.lib.gl.util.RsBox;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The wait screen's page while the app loads: the name of the location that loads, centred.
 * Built on the GL thread; selectLocation is called on the main thread.
 */
public class ProgressWaitPage extends RsBox {
	private final TextField label = new TextField();
	/**
	 * Captured at construction, so posts go back to the creating thread's queue, not to whichever
	 * thread calls selectLocation.
	 */
	private final ThreadController threadController = DispatchQueueRegistry.getCurrent();

	public ProgressWaitPage() {
		name = "ProgressWaitPage";
		label.name = "location";
		addChild(label);
	}

	public String getText() {
		return label.getText();
	}

	/**
	 * Shows the name of the location (an id, "#home" allowed); nothing for an id without info.
	 */
	public void selectLocation(String locationId) {
		// A null id skips resolving and ends up as an empty label.
		String id = locationId == null ? null : Host.getInstance().getModel().getLocationManager().resolveId(locationId);
		LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
		String text = info == null ? "" : info.formatTitle();
		// The text change and the invalidation run on the captured queue, so the text field is
		// only touched there.
		threadController.post(() -> {
			label.setText(text);
			invalidate();
			return null;
		});
	}

	@Override
	protected void doLayout() {
		label.setWidth(getWidth());
		// Example: a page 800 high gives a label 80 high at y 360.
		label.setHeight(getHeight() / 10);
		label.setY((getHeight() - label.getHeight()) / 2);
	}
}
