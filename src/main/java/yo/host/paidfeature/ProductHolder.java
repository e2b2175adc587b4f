/*
 * Mutable holder for one string value that stays null until setValue is called.
 */
package yo.host.paidfeature;

public final class ProductHolder {
    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
