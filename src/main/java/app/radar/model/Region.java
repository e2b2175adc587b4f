/*
 * Regions with the short string codes that findByCode matches exactly; OTHER is the fallback.
 */
package app.radar.model;

public enum Region {
    CANADA("canada"), UNITED_STATES("usa"), EU("eu"), JAPAN("jp"), AUSTRALIA("au"), OTHER("other");

    private final String code;

    Region(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
