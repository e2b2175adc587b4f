/*
 * Walks a man toward or away from the viewer along Z, sliding X in step so he reaches both targets
 * together. doStart picks the Back or Front armature by whether the Z target lies ahead, records
 * the start point and subscribes to the armature's loopComplete event. doTick then moves Z by
 * speed and derives X from the share of the Z distance covered. Arrival is checked either each
 * tick or each completed walk loop; the position is then clamped to the target and the script
 * finishes.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import app.event.Event;
import app.event.Listener;

import rs.lib.gl.actor.Actor;

import app.core.AppConfig;

public class ManVerticalWalkScript extends ManScript {
    private Armature myArmature;
    /**
     * Runs once per finished walk cycle: controlPoint is called even after the script has stopped
     * running, but the target check runs only while it is running.
     */
    private Listener<Event> onLoopComplete = event -> {
        ManVerticalWalkScript.this.myMan.controlPoint();
        if(!ManVerticalWalkScript.this.myIsRunning) return;
        ManVerticalWalkScript.this.onStep();
        if(ManVerticalWalkScript.this.myIsRunning) return;
    };

     /**
     * if 'true' then the target position is checked on every tick, after the movement is applied,
     * if 'false' then the target position is checked when the walk animation loop completes
     */
    public boolean checkTargetOnTick = false;
    private float myStartZ = Float.NaN;

    private float myTargetZ = Float.NaN;

    private float myStartX = Float.NaN;

    private float myTargetX = Float.NaN;

    public ManVerticalWalkScript(Man man) {
        super(man);

    }

    public void setTargetX(float value) {
        this.myTargetX = value;
    }

    public void setTargetZ(float value) {
        this.myTargetZ = value;
    }

    private void checkTargetZ() {
        if(Float.isNaN(this.myTargetZ)) {
            AppConfig.log("myTargetZ is Float.NaN");
            return;
        }
        // doStart sets direction 4 when the target Z is not greater than the start, so that walk
        // is done once Z drops below the target; the other branch waits for Z to pass above it.
        // Any overshoot is clamped back to the exact target before finishing.
        if(this.myMan.getDirection() == 4) {
            if(this.myMan.getWorldZ() < this.myTargetZ) {
                this.myMan.setWorldZ(this.myTargetZ);
                finish();
            }
        } else {

            if (this.myMan.getWorldZ() > this.myTargetZ) {
                this.myMan.setWorldZ(this.myTargetZ);
                finish();
            }
        }
    }

    private void onStep() {
        if(!checkTargetOnTick) checkTargetZ();
    }

    @Override
    protected void doFinish() {
        if(this.myIsCancelled) {
            return;
        }
        myArmature.removeEventListener("loopComplete", onLoopComplete);
    }

    @Override
    protected void doPlay(boolean isPlaying) {
        this.myMan.getBody().setPlay(isPlaying);
    }

    @Override
    protected void doStart() {
        Man man = this.myMan;
        man.setDirection(myTargetZ > this.myMan.getWorldZ() ? 3 : 4);
        String name = this.myMan.getDirection() == 3 ? "Back": "Front";
        this.myMan.setPreviousMan(null);
        this.myMan.getBody().setAnimationName("walk");
        this.myArmature = this.myMan.getBody().selectArmature(name);
        this.myStartX = this.myMan.getWorldX();
        // With no X target set, the walk stays purely along Z.
        if(Float.isNaN(this.myTargetX)) {
            this.myTargetX = this.myStartX;
        }
        this.myStartZ = this.myMan.getWorldZ();
        this.myMan.getBody().startAnimation();
        this.myMan.getBody().setPlay(this.myIsPlay);
        this.myArmature.addEventListener("loopComplete", this.onLoopComplete);
    }

    @Override
    protected void doTick(long timeMs) {
        Actor actor = this.myMan;
        actor.setWorldZ(actor.getWorldZ() + timeMs * actor.vz);
        float dz = this.myTargetZ - this.myStartZ;
        // k is the share of the Z distance covered: start 0, target 10 and current 5 give k 0.5,
        // so X sits halfway between the start and target X. With no Z distance, k is 1 and X jumps
        // straight to its target.
        float k = dz == 0 ? 1 : (this.myMan.getWorldZ() - this.myStartZ) / dz;
        Actor actor2 = this.myMan;
        actor2.setWorldX(this.myStartX + (this.myTargetX - this.myStartX) * k);
        if(this.checkTargetOnTick) this.checkTargetZ();

    }
}
