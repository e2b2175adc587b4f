/*
 * Close action for a forwarded error: it resolves the child event only if the forwarded event was
 * resolved, then always closes it.
 */
package task;



public final class ChildErrorHandler implements support.core.Task2 {
	final TaskEvent errorEvent;
	final TaskEvent childEvent;
	
	ChildErrorHandler(TaskEvent errorEvent, TaskEvent childEvent) {
		this.errorEvent = errorEvent;
		this.childEvent = childEvent;
	}
	
	@Override
	public void run() {
		boolean resolved = errorEvent.isResolved();
        if (resolved) this.childEvent.resolve();
        this.childEvent.close();
	}

}
