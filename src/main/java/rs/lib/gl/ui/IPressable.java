/*
 * Declares the single call that switches a pressed look on or off.
 */
package rs.lib.gl.ui;

/**
 * A control or skin that shows whether it is pressed.
 */
public interface IPressable {
    void setPressed(boolean value);
}
