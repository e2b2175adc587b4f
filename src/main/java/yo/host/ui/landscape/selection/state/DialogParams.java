/*
 * Mutable holder of enabled, title, items, selection index and cancelable; the no-argument
 * constructor leaves all of them at defaults.
 */
package yo.host.ui.landscape.selection.state;

public class DialogParams {
    public boolean enabled;
    public String title;
    public CharSequence[] items;
    public int selection;
    public boolean cancelable;

    public DialogParams(boolean enabled) {
        this.enabled = enabled;
    }

    public DialogParams() {
    }
}
