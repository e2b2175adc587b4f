/*
 * Adds a typed result to Request, which the subclass's execute stores with setResult; it is null
 * until then.
 */
package app.radar.model.requests;

/**
 * Loads the radar API's capabilities; the result is null when they could not be had.
 */
public abstract class CapabilitiesRequest<T> extends Request {
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
