/*
 * Minimal callback type with a single run method that takes no arguments and returns nothing.
 */
package support.core;

public interface Task2 {

    void run();

}
