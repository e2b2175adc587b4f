/*
 * Moves an actor along world x each tick at its vx speed, and finishes the script once the actor
 * passes a range that is widened by half the actor's width. While it moves, it can drive a scroll
 * tween: intensity fades in and out near startX and endX on screen, and position maps screen x
 * across referenceWidth. doStart must run before ticks because it computes the bounds. doPlay
 * passes the play state on to the tween, and doFinish stops and drops the tween.
 */
package rs.lib.gl.actor;

import app.core.SignalCorrection;
import app.core.tween.ScrollTween;

public class HorizontalScroller extends ActorComponent {

    private float minX = 0;
    private float maxX = 0;
    public float startX = 0,
     endX = 100;
    // fade distance
    public float fadeDistance = 0;

    public ScrollTween tween;

    // width used to map the actor's screen x to a position from -1 to 1
    public float referenceWidth = Float.NaN;

    public float intensity = 1;

    public HorizontalScroller(Actor actor) {
        super(actor);
    }

    protected void updateEffect() {
        // v starts as the distance past startX. Once that is beyond fadeDistance, v becomes the
        // distance left before endX, so the fade covers both edges. Example: startX 0,
        // fadeDistance 20 and screen x 10 give v 10, which becomes 0.5 below.
        float v = myActor.getScreenX() - startX;
        if (v > fadeDistance) {
            v = endX - myActor.getScreenX();
        }
        // Negative v, outside the bounds, gives zero intensity instead of being divided by
        // fadeDistance.
        if (v < 0) {
            v = 0;
        } else if (v < fadeDistance) {
            v /= fadeDistance;
        } else {
            v = 1;
        }
        float position = 0;
        if (!Float.isNaN(referenceWidth)) {
            // Maps screen x 0..referenceWidth to -1..1. Example: width 800 and x 200 give
            // 2*200/800-1 = -0.5.
            position = 2 * getActor().getScreenX() / referenceWidth - 1;
        }
        v *= intensity;
        tween.setPosition(position);
        tween.setIntensity(v);
    }

    @Override
    protected void doFinish() {
        if (tween != null) {
            tween.setRunning(false);
            tween.setPlay(false);
            tween = null;
        }
    }

    @Override
    protected void doPlay(boolean value) {
        super.doPlay(value);
        if (tween != null) {
            tween.setPlay(value);
        }
    }

    @Override
    protected void doStart() {
        SignalCorrection projector = myActor.getProjector();

        // Half the actor's width is added on each side, so the actor gets fully past startX or
        // endX before it stops.
        minX = startX - myActor.getWidth() / 2;
        maxX = endX + myActor.getWidth() / 2;
        if (projector != null) {
            minX = projector.correctRatio(minX, myActor.getWorldZ());
            maxX = projector.correctRatio(maxX, myActor.getWorldZ());
        }

        if (tween != null) {
            tween.setPlay(myIsPlay);
            tween.setRunning(true);
        }
    }

    @Override
    protected void doTick(long timeMs) {

        // vx is in units per second, so it is scaled by the elapsed milliseconds. Example: vx 50
        // over 40 ms gives dx 2.
        float dx = timeMs * myActor.vx / 1000;
        float x = myActor.getWorldX();
        x += dx;
        // Only the bound in the direction of travel is checked. A dx of zero takes the minX
        // branch.
        if (dx > 0) {
            if (x > maxX) {
                myActor.setWorldX(maxX);
                // Clamping to the bound before finish() leaves the actor exactly at the edge.
                // Returning skips onMove and the tween update.
                finish();
                return;
            }
        } else {
            if (x < minX) {
                myActor.setWorldX(minX);
                finish();
                return;
            }
        }

        myActor.setWorldX(x);
        onMove();

        if (tween != null) {
            updateEffect();
        }
    }

    protected void onMove() {}
}
