/*
 * Three mutable flags; one constructor sets enabled, and the other leaves all three false.
 */
package yo.host.ui.landscape.selection.state.extras;

public class StateFlags {
    public boolean enabled;
    public boolean active;
    public boolean locked;

    public StateFlags(boolean enabled) {
        this.enabled = enabled;
    }

    public StateFlags() {
    }
}
