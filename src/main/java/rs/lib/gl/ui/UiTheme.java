/*
 * A style strategy: subclasses decide what applyTo changes on a control.
 */
package rs.lib.gl.ui;

/**
 * Styles a control when it is initialised (UiControl.init()).
 */
public abstract class UiTheme {
    public abstract void applyTo(UiControl control);
}
