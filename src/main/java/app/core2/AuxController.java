/*
 * Holds a reference to the App it was created for and nothing else.
 */
package app.core2;

/**
 * The app's auxiliary controller, made on the first App.getAuxController().
 */
public class AuxController {
    private final App app;

    public AuxController(App app) {
        this.app = app;
    }
}
