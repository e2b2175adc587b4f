package yo.lib.gl.town.vehicle;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.NamedActor;

/**
 * Event raised under the name "state", matching EVENT_STATE. It carries the vehicle and its new
 * state.
 */
public final class VehicleStateChangeEvent extends NamedActor {
    private final int state;

    public final int getState() {
        return this.state;
    }

    public VehicleStateChangeEvent( Actor vehicle, int state) {
        super("state", vehicle);
        this.state = state;
    }
}
