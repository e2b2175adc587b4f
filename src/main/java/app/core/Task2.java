package app.core;

import app.core.support.Callback;

public abstract class Task2 {
	/**
	 * The callback is passed so completion can be reported; isDone reports whether execute has
	 * finished.
	 */
	public abstract void execute(Callback callback);
	public abstract boolean isDone();
}
