/*
 * A TaskEvent built with the name "newTask" that carries the given task. The static initializer
 * sets eventName before any constructor can run, so super always receives it.
 */
package task;

public final class NewTaskEvent extends TaskEvent {
	
	public NewTaskEvent(Task2 task) {
        super(eventName);
        this.task = task;
    }

	private final Task2 task;

    @Override
    public Task2 getTask() {
        return this.task;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        eventName = "newTask";
        new Companion();
        eventName = "newTask";
    }
    
    private static String eventName;

}
