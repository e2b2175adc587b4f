package rs.lib.gl.ui.layout;

/**
 * A row of boxes, gap apart; align as HorizontalLayout's vertical align.
 */
public class BoxLayout extends HorizontalLayout {
    public void setAlign(int value) {
        setVerticalAlign(value);
    }
}
