/*
 * Swings a container's rotation about the value it had when the animator was built. Each timer
 * tick calls tick with a fixed 0.025 s step, which pulls the angle toward the force's target
 * angle, decays the speed by the damping, and then moves the angle. setPlay starts and stops the
 * timer. dispose must be called to detach the listener from the timer.
 */
package rs.lib.gl.animation;

import app.event.Event;
import app.event.Listener;
import engine.display.DisplayContainer;
import s.a.i0.time.IdleTimer;

/**
 * Sways a display object about its pivot like a damped spring: the force (in degrees) bends it,
 * it swings back and forth with the period (in seconds), and each second keeps the damping's
 * share of its swing speed. Runs every 25 ms while it plays.
 */
public class SwayAnimator {
    private static final long TICK_MS = 25;
    private final DisplayContainer dob;
    private final float baseRotation;
    private final IdleTimer timer = new IdleTimer(TICK_MS);
    private String name;
    private float period = 1;
    private float damping = 1;
    private float force;
    private float angle;
    private float speed;

    /**
     * Every tick advances the simulation by exactly 25 ms whatever time really passed, so a late
     * timer slows the sway rather than making it skip.
     */
    private final Listener<Event> onTick = e -> tick(TICK_MS / 1000f);

    public SwayAnimator(DisplayContainer dob) {
        this.dob = dob;
        // The rest rotation is read once here. Rotation changes made by others later are
        // overwritten on the next tick.
        baseRotation = dob.getRotation();
        timer.getTickSignal().add(onTick);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void setPeriod(float value) {
        period = value;
    }

    public void setDamping(float value) {
        damping = value;
    }

    public void setForce(float value) {
        force = value;
    }

    public void setPlay(boolean value) {
        if (value) timer.start();
        else timer.stop();
    }

    public void dispose() {
        timer.stop();
        timer.getTickSignal().remove(onTick);
    }

    private void tick(float dt) {
        // With the default period of 1, omega is 2π ≈ 6.283 and omega² ≈ 39.48. A force of 10
        // gives a target of about 0.1745 rad. From rest, the first step makes speed ≈ 39.48 ×
        // 0.1745 × 0.025 ≈ 0.172 and the angle ≈ 0.0043.
        float omega = (float) (2 * Math.PI / period);
        float target = (float) (force * Math.PI / 180);
        speed += omega * omega * (target - angle) * dt;
        // The damping is the share of speed kept per second, spread over the step. Damping 1 keeps
        // all of it. Damping 0.5 multiplies the speed by 0.5^0.025 ≈ 0.983 each tick.
        speed *= (float) Math.pow(damping, dt);
        // The angle moves with the speed already updated in this step, so the new speed is used at
        // once.
        angle += speed * dt;
        dob.setRotation(baseRotation + angle);
    }
}
