/*
 * Holds one screen height, -1 until set, that one side stores and another reads; it has no other
 * behaviour.
 */
package rs.lib.gl.ui;

/**
 * The height on the screen below which the landscape's land lies under the HUD, -1 for none
 * (ForecastBox measures it from the landscape's manifest).
 */
public class HudReadConflict {
    private int level = -1;

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }
}
