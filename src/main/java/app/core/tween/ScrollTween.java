/*
 * Holds the latest position, intensity, running and play values exactly as the setters give them.
 * Nothing here animates or clamps them, so a value outside -1..1 or 0..1 is kept as given.
 */
package app.core.tween;

/**
 * The effect of a scrolling actor (rs.lib.gl.actor.HorizontalScroller): its position from -1 at
 * the left to 1 at the right, and its intensity from 0 to 1 as it fades in and out at the bounds.
 */
public class ScrollTween {
    private float position;
    private float intensity;
    private boolean running;
    private boolean play;

    public void setPosition(float position) {
        this.position = position;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
