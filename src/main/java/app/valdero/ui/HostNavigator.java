package app.valdero.ui;

/**
 * An activity that navigates between the editor's screens.
 */
public interface HostNavigator {
}
