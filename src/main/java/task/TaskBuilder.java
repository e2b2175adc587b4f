/*
 * One-method contract whose build call returns a Task2.
 */
package task;

public interface TaskBuilder {
	
	public Task2 build();

}
