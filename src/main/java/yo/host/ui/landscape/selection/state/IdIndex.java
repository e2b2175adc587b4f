/*
 * Pairs a mutable String id with an int index, both set at construction.
 */
package yo.host.ui.landscape.selection.state;

public class IdIndex {

    public String id;
    public int index;

    public IdIndex(String id, int index) {
        this.id = id;
        this.index = index;
    }
}
