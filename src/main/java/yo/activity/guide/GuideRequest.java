/*
 * A mutable holder whose flags all start false and are set after construction. Of these flags,
 * GuideController.start reads only forced.
 */
package yo.activity.guide;

/**
 * What start asks for: forced shows a guide now; interactive and testMode come from the debug
 * menu.
 */
public class GuideRequest {
    public final GuideController controller;
    public boolean forced;
    public boolean interactive;
    public boolean testMode;

    public GuideRequest(GuideController controller) {
        this.controller = controller;
    }
}
