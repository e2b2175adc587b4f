/*
 * Makes a man wait in a WaitArea. On start, he faces front with his animation halted at "default",
 * is added to the area, and a ManWaitScript sub-script runs with a random timeout. When that
 * sub-script finishes without being cancelled, or when the man is tapped, exit removes him from
 * the area. It then sends him along a route built by the street's MenController, from his current
 * position to a random finish.
 */
package yo.lib.gl.town.waitarea;

import dragonBones.Armature;

import java.util.ArrayList;

import yo.lib.gl.town.man.ManBody;
import rs.lib.util.RandomUtils;

import app.event.Listener;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

public final class ManWaitAreaScript extends ManScript {

    private final WaitArea area;

    public ManWaitAreaScript(WaitArea area, Man man) {
        super(man);
        this.area = area;
    }

    @Override
    protected void doStart() {
        Man man = this.getMan();
        ManBody body = man.getManBody();
        body.selectArmature("Front");
        Armature armature = body.getCurrentArmature();
        armature.getAnimation().gotoAndStop("default");
        WaitArea area = this.area;
        man = this.getMan();
        area.add(man);
        man = this.getMan();
        ManWaitScript waitScript = new ManWaitScript(man);
        // Seconds are converted to a timeout; for example, 25 becomes 25000.
        long timeoutSec = RandomUtils.randomLongBetween(10L, 60L);
        waitScript.setTimeoutMs(timeoutSec * 1000L);
        waitScript.onFinishSignal.add(new Listener<Script.FinishEvent>() {
            @Override
            public void onEvent(Script.FinishEvent e) {
                if(e == null){
                    throw new IllegalStateException("Required value was null.".toString());
                } else {
                    Script s = e.script;
                    // A cancelled wait does not call exit here, so only a normal timeout leads
                    // away from this listener.
                    if (!s.isCancelled()) {
                        ManWaitAreaScript.this.exit();
                    }

                }
            }
        });
        this.runSubScript((Script)waitScript);
    }

    private final void exit() {
        MenController menController = this.area.getStreetLife().getMenController();
        WaitArea area = this.area;
        Man man = this.getMan();
        area.remove(man);
        // The route starts at the man's current world x and z, not at a fixed spot in the area.
        WaitAreaLocation start = new WaitAreaLocation(this.area);
        start.x = this.getMan().getWorldX();
        start.z = this.getMan().getWorldZ();
        StreetLocation finish = menController.randomiseRouteFinish(this.getMan(), start);
        ArrayList route = menController.getRouter().buildRoute(start, finish);
        ManRouteScript routeScript = new ManRouteScript(this.getMan(), route);
        // The route is run through the man himself rather than as a sub-script of this script.
        this.getMan().runScript((Script)routeScript);
    }

    @Override
    protected void doTap() {
        this.exit();
    }

    public final WaitArea getArea() {
        return area;
    }
}
