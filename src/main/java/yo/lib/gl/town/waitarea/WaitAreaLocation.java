/*
 * A StreetLocation tied to a WaitArea. Its road is the area's street, and reserve and release pass
 * through to the area. Its enter script runs a ManWaitAreaScript for the arriving man.
 * ManWaitAreaScript.exit also builds one as the starting point of a route.
 */
package yo.lib.gl.town.waitarea;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.StreetLocation;

public final class WaitAreaLocation extends StreetLocation {

    private final WaitArea area;

    public final WaitArea getArea() {
        return this.area;
    }

    public WaitAreaLocation(WaitArea area) {
        super();
        this.area = area;
        this.road = this.area.getStreet();
    }

    @Override
    public Script createEnterScript(Man man) {
        ManScript script = new ManScript(man) {
            @Override
            protected void doStart() {
                // The ManWaitAreaScript is created only when the wrapper starts, so each enter
                // script gets a fresh one bound to this location's area.
                this.runSubScript((Script)(new ManWaitAreaScript(WaitAreaLocation.this.getArea(), man)));
            }
        };
        return (Script)script;
    }

    @Override
    public void reserve() {
        this.area.reserveLocation(this);
    }

    @Override
    public void release() {
        this.area.releaseLocation(this);
    }
}
