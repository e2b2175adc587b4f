/*
 * Holds an enabled flag with an optional label and animated flag, plus two shared instances for on
 * and off.
 */
package yo.host.ui.landscape.selection.state;

public class ToggleOption {

    public boolean enabled = true;
    public CharSequence label;
    public boolean animated;
    /**
     * Shared instances with public mutable fields, so changing one changes it for every user.
     */
    public static ToggleOption on = new ToggleOption(true);
    public static ToggleOption off = new ToggleOption(false);

    public ToggleOption(boolean enabled) {
        this.enabled = enabled;
    }

    public ToggleOption(boolean enabled, String label, boolean animated) {
        this(enabled, label);
        this.animated = animated;
    }

    public ToggleOption(boolean enabled, String label) {
        this.enabled = enabled;
        this.label = label;
    }
}
