/*
 * Unchecked exception that carries only a message and adds no state.
 */
package yo.lib.model.location;

public final class DuplicateRecentLocationException extends RuntimeException {
	public DuplicateRecentLocationException(String message) {
		super(message);
	}
}
