/*
 * A horizontal layout that only changes the default vertical alignment to centre.
 */
package rs.lib.gl.ui.layout;

/**
 * A row of buttons, gap apart, centred on one line.
 */
public class RowLayout extends HorizontalLayout {
    public RowLayout() {
        setVerticalAlign(ALIGN_CENTER);
    }
}
