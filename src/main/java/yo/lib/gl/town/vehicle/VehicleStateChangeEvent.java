package yo.lib.gl.town.vehicle;

import rs.lib.gl.actor.NamedActor;

/**
 * A vehicle's new state (0 running, 1 stopped, 2 exited, 3 stopped at the station).
 */
public class VehicleStateChangeEvent extends NamedActor {
	public final int state;

	public VehicleStateChangeEvent(Vehicle vehicle, int state) {
		super("stateChange", vehicle);
		this.state = state;
	}
}
