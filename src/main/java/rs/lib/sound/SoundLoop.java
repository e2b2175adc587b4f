package rs.lib.sound;

import app.sound.SoundPlayer;

/**
 * A sound played in a loop (an engine's), started by update while it plays.
 */
public class SoundLoop {
	private final SoundPlayer.Sound mySound;
	private boolean myIsPlay;
	private boolean myIsStarted;

	public SoundLoop(SoundPlayer.Sound sound) {
		mySound = sound;
		sound.loop = -1;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		if (!value && myIsStarted) {
			myIsStarted = false;
			mySound.stop();
		}
	}

	public void update(boolean now) {
		if (!myIsPlay || myIsStarted) return;
		myIsStarted = true;
		mySound.play();
	}

	public void dispose() {
		setPlay(false);
	}
}
