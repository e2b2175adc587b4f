/*
 * Puts a UiControl as the single content of a ContentControl.
 */
package rs.lib.gl.ui;

/**
 * Holds a control in a layout: sized as the control.
 */
public class ControlWrapper extends ContentControl {
    public ControlWrapper(UiControl control) {
        super(control);
    }
}
