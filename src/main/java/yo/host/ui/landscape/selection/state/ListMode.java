/*
 * Wraps an int mode fixed by three factories: none is 0, single is 1 and grid is 2. The none mode
 * answers false to both isGrid and isSingle.
 */
package yo.host.ui.landscape.selection.state;

public class ListMode {
    private int mode = 0;

    private ListMode(int mode) {
        this.mode = mode;
    }

    public boolean isGrid() {
        return mode == 2;
    }

    public boolean isSingle() {
        return mode == 1;
    }

    public static ListMode createSingle() {
        return new ListMode(1);
    }

    public static ListMode createNone() {
        return new ListMode(0);
    }

    public static ListMode createGrid() {
        return new ListMode(2);
    }
}
