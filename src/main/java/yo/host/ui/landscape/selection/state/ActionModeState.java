/*
 * Mutable holder of action-mode flags: started comes from the constructor, dragging starts true
 * and the rest start false; toString prints all five.
 */
package yo.host.ui.landscape.selection.state;

public class ActionModeState {

    public boolean started;
    public boolean editing;
    public boolean pinned;
    public boolean selecting;
    public boolean dragging = true;

    public ActionModeState(boolean started) {
        this.started = started;
    }

    @Override
    public String toString() {
        return String.format("ActionModeState: started=%b, e=%b, p=%b, s=%b, d=%b", started, editing, pinned, selecting, dragging);
    }
}
