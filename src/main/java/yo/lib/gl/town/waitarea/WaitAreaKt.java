/*
 * A private boolean SHOW_PINS fixed at false, and a PIN_COLOR integer constant.
 */
package yo.lib.gl.town.waitarea;

public final class WaitAreaKt {
    private static final boolean SHOW_PINS = false;
    public static final int PIN_COLOR = 3313633;
}
