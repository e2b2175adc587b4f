/*
 * Abstract unit of work: execute takes a callback, and isDone reports completion.
 */
package app.core;



public abstract class Task2 {
	public abstract void execute(support.core.Task2 callback);
	public abstract boolean isDone();
}
