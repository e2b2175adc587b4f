/*
 * Base of the queue's requests: subclasses implement execute. success, completed and finished
 * start false and change only through their setters, and signal is what listeners, such as
 * TileSource's, add to in order to learn that the request has ended.
 */
package app.radar.model.requests;

import app.event.Signal;

/**
 * A network request that the request queue runs on one of its threads. execute() sets the result
 * and success, then dispatches signal.
 */
public abstract class Request {
    public final Signal<Boolean> signal = new Signal<>();
    private boolean success;
    private boolean completed;
    private boolean finished;

    public abstract void execute();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
