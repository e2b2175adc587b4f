/*
 * Creates and disposes the main screen on the stage held by stageView. createScreen picks a TV,
 * phone or tablet screen controller; disposeScreen releases that screen and the stage view.
 */
package app.debug;

import app.core2.App;
import app.core2.view.StageView;
import yo.lib.gl.phone.PhoneScreenController;
import app.ui.headerlocation.ForecastBox;
import v.b.l1.tablet.AppTabletScreenController;

import app.core.DeviceFlags;
import engine.display.DisplayContainer;
import engine.display.Stage;
import app.sprite.Renderer;

import yo.lib.gl.ui.screen.wait.WaitScreen;

public class ViewController {
    private App context;
    public StageView stageView;
    public ForecastBox screen;
    public WaitScreen waitScreen;

    public ViewController(App context) {
        this.context = context;
    }

    public void createScreen() {
        if (DeviceFlags.isTv) {
            // TV is checked before phone, so a device flagged as both gets the TV screen.
            this.screen = new yo.tv.tablet.AppTabletScreenController(this.context);
        }
        else if (DeviceFlags.isPhone) {
            this.screen = new PhoneScreenController(this.context);
        }
        else {
            this.screen = new AppTabletScreenController(this.context);
        }
        // Index 0 places the screen beneath every other child of the stage.
        getRootView().addChildAt(this.screen, 0);
    }

    public void disposeScreen() {
        DisplayContainer headerContentController = this.screen;
        if (headerContentController != null) {
            headerContentController.dispose();
            this.screen = null;
        }
    
        // stageView must be set here; it is disposed and cleared even when there was no screen.
        this.stageView.dispose();
        this.stageView = null;
    }

    public Renderer getRenderer() {
        return this.stageView.renderer;
    }

    public Stage getRootView() {
        Renderer renderer = this.stageView.renderer;
        // Returns null until the stage view has a renderer.
        if (renderer == null) {
            return null;
        }
        return this.stageView.getStage();
    }
}
