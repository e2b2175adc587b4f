package yo.activity;

/**
 * Thrown when the intent passed to the activity can not be accepted.
 */
public class ActivityInputException extends Exception {
    /**
     * The message is the reason shown or logged for rejecting the intent.
     */
    public ActivityInputException(String message) {
        super(message);
    }

}
