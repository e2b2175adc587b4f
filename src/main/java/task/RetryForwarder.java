/*
 * Forwards a retry decision, both flags unchanged, to the child event's retry callback, which is
 * looked up when the decision arrives.
 */
package task;

public final class RetryForwarder implements TaskEvent.RetryCallback {
	final TaskEvent childEvent;
	
	RetryForwarder(TaskEvent childEvent) {
		this.childEvent = childEvent;
	}
	
	@Override
	public void onDecision(boolean isRetryRequest, boolean isTaskStarted) {
		TaskEvent.RetryCallback callback = childEvent.getRetryCallback();
        callback.onDecision(isRetryRequest, isTaskStarted);
	}

}
