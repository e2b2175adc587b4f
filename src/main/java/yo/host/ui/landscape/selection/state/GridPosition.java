/*
 * Mutable row and column pair with a vertical flag, which starts true, and a middle flag.
 */
package yo.host.ui.landscape.selection.state;

public class GridPosition {
    public int row;
    public int column;
    public boolean vertical = true;
    public boolean middle;

    /**
     * Row comes first: new GridPosition(2, 5) is row 2, column 5.
     */
    public GridPosition(int y, int x) {
        row = y;
        column = x;
    }

    @Override
    public String toString() {
        return String.format("y=%d, x=%d, vertical=%b, middle=%b", row, column, vertical, middle);
    }
}
