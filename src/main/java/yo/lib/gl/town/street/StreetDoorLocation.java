/*
 * Turns a house door into a gate on a street, placed from the door's enter point on screen. Its
 * position is fixed once in the constructor. Its only own behaviour is the door sound on opening.
 */
package yo.lib.gl.town.street;

import app.sound.SoundPlayer;
import yo.lib.gl.town.house.Door;

/**
 * A house door on a street as a gate: people come out of it and go in at its enter point, at the
 * depth of that point's screen height; the door sounds as they pass. A man coming out steps to
 * the outside location when one is given, else onto the street in front of the door.
 */
public class StreetDoorLocation extends GateLocation {
	public final Door door;
	public final String name;
	/**
	 * May be null; then the man steps onto the street in front of the door.
	 */
	public final StreetLocation outsideLocation;

	public StreetDoorLocation(StreetLife streetLife, Door door, String name, Street street, StreetLocation outsideLocation) {
		super(streetLife);
		this.door = door;
		this.name = name;
		this.outsideLocation = outsideLocation;
		road = street;
		x = door.enterScreenPoint.x;
		// The street life's projector must already be set, since the screen y is turned into depth
		// here.
		z = streetLife.projector.solveFor(door.enterScreenPoint.y);
	}

	@Override
	protected void doOpen() {
		SoundPlayer sounds = myStreetLife.getYostage().getSoundPool();
		// Plays nothing when the stage has no sound pool or the door has no sound, and the name is
		// looked up with the "yolib/" prefix.
		if (sounds != null && door.openSoundName != null) sounds.play("yolib/" + door.openSoundName);
	}
}
