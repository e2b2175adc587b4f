/*
 * Lays out a temperature indicator pinned at the top right and, while open, the inspector to its
 * left, and switches between open and closed on tap. Every change that can move things (open
 * state, margin, rotation) only invalidates the folder. doLayout then measures the indicator
 * first, because both positions and the inspector's width are derived from the indicator's size.
 * Last, the folder sets its own height to what its visible children need.
 */
package yo.lib.gl.ui.inspector;

import app.event.Event;
import app.event.Listener;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.util.TapListener;
import yo.lib.gl.ui.TemperatureIndicator;

/**
 * The temperature indicator (the folder's view, at the right) over the inspector (its full
 * view), which shows while the folder is open. A tap on an expandable indicator opens or closes
 * the folder.
 */
public class InspectorFolder extends UiControl {
    private final Inspector fullView;
    private final TemperatureIndicator view;
    private final TapListener tapListener = new TapListener();
    /**
     * Starts open, so the inspector shows until something closes it.
     */
    private boolean open = true;
    private int stageHorizontalMargin;

    public InspectorFolder(Inspector fullView, TemperatureIndicator view) {
        this.fullView = fullView;
        this.view = view;
        addChild(fullView);
        addChild(view);
        tapListener.add(view, e -> {
            if (view.isExpandable()) setOpen(!open);
        });
    }

    public Inspector getFullView() {
        return fullView;
    }

    public TemperatureIndicator getView() {
        return view;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // An unchanged value returns early and costs no relayout.
        if (open == value) return;
        open = value;
        invalidateAll();
    }

    public void setStageHorizontalMargin(int value) {
        stageHorizontalMargin = value;
        invalidateAll();
    }

    /**
     * The screen turned: the folder lays out anew.
     */
    public void wasRotated() {
        // Invalidates the inspector as well as the folder, so both lay out again.
        fullView.invalidateAll();
        invalidateAll();
    }

    @Override
    protected void doLayout() {
        view.validate();
        // Example: width 1000, margin 20 and an indicator 200 wide put the indicator at x 780.
        view.setX(getWidth() - stageHorizontalMargin - view.getWidth());
        view.setY(0);
        fullView.setVisible(open);
        float height = view.getHeight();
        if (open) {
            // With the same numbers the inspector gets 1000 - 40 - 200 = 760 and sits at x 20, so
            // it ends where the indicator begins.
            fullView.setWidth(getWidth() - 2 * stageHorizontalMargin - view.getWidth());
            fullView.validate();
            fullView.setX(stageHorizontalMargin);
            fullView.setY(0);
            height = Math.max(height, fullView.getHeight());
        }
        // Closed, the height is the indicator's alone; open, it is the taller of the two.
        setSizeInternal(getWidth(), height, false);
    }
}
