/*
 * A coloured line that the time bar sizes and places. The cursor itself only keeps its alpha
 * within 0 to 1.
 */
package yo.lib.gl.ui.timeBar;

import app.sprite.RootContainer;
import engine.display.DisplayContainer;

/**
 * The time bar's mark of its moment. Its alpha follows the HUD's slide phase.
 */
public class TimeBarCursor extends DisplayContainer {
    private static final int COLOR = 0xffd040;
    final RootContainer line = new RootContainer();

    public TimeBarCursor() {
        line.setColor(COLOR);
        addChild(line);
    }

    public void setAlphaPhase(float phase) {
        // Example: a phase of 1.4 gives alpha 1, and -0.2 gives 0.
        setAlpha(Math.max(0, Math.min(1, phase)));
    }
}
