/*
 * A Vehicle whose display container holds its vans, laid end to end. While in state 0, tick moves
 * the train and checks whether it has exited. In any other state, a startTimer countdown restarts
 * it. A tap starts a train whose target speed is 0; otherwise it brakes to a stop and restarts
 * after manualStopTimeout. Setting preciseStopX makes tickSpeed halt the train exactly there,
 * enter state 3, and restart after stationStopTimeout.
 */
package yo.lib.gl.town.train;

import java.util.ArrayList;
import java.util.Iterator;

import engine.display.DisplayContainer;
import app.sprite.MotionEventWrapper;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Train extends Vehicle {
    private final ArrayList<Van> vans;
    /**
     * startTimer is -1 when no restart is pending. Otherwise it holds the time left, counted down
     * in the same units as tick's delta.
     */
    private long startTimer;
    private long manualStopTimeout;
    private float endX;
    private float preciseStopX;
    private long stationStopTimeout;
    private boolean manualStopping;

    public Train(LandscapeView landscapeView) {
        super(landscapeView, new DisplayContainer());
        vans = new ArrayList();
        // NaN means no precise stop is requested. tickSpeed sets it back to NaN once the stop is
        // reached.
        preciseStopX = Float.NaN;
        startTimer = -1L;
        manualStopTimeout = 60000L;
        stationStopTimeout = 5000L;
        // Default acceleration per unit of delta. tickSpeed uses it for both speeding up and
        // slowing down.
        setAx(getVectorScale() * 0.1f / 1000);
        setMyInteractive(true);
    }

    public final float getEndX() {
        return endX;
    }

    public final long getManualStopTimeout() {
        return manualStopTimeout;
    }

    public final boolean getManualStopping() {
        return manualStopping;
    }

    public final float getPreciseStopX() {
        return preciseStopX;
    }

    public final long getStartTimer() {
        return startTimer;
    }

    @Override
    public int getState() {
        return super.getState();
    }

    public final long getStationStopTimeout() {
        return stationStopTimeout;
    }

    @Override
    protected void onTap(MotionEventWrapper e) {
        super.onTap(e);
        manualStopping = false;
        if (getTargetVx() == 0.0f) {
            start();
            return;
        }

        // The braking rate comes from v² = 2·a·d, so the train stops in r = 50·vectorScale. For
        // example, vectorScale 1 and vx 0.2 give ax 0.0004 and a stop after 50 units.
        float r = 50 * getVectorScale();
        setAx(vx * vx / r / 2.0f);
        setTargetVx(0.0f);
        manualStopping = true;
    }

    public final void setEndX(float endX) {
        this.endX = endX;
    }

    public final void setManualStopTimeout(long manualStopTimeout) {
        this.manualStopTimeout = manualStopTimeout;
    }

    public final void setManualStopping(boolean manualStopping) {
        this.manualStopping = manualStopping;
    }

    public final void setPreciseStopX(float preciseStopX) {
        this.preciseStopX = preciseStopX;
    }

    public final void setStartTimer(long startTimer) {
        this.startTimer = startTimer;
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Entering state 0 cancels any pending restart. Every state change also clears
        // manualStopping, which is why tickSpeed saves it before calling setState(1).
        if (state == 0) {
            startTimer = -1L;
        }

        manualStopping = false;
    }

    public final void setStationStopTimeout(long stationStopTimeout) {
        this.stationStopTimeout = stationStopTimeout;
    }

    @Override
    public void start() {
        super.start();
        setTargetVx(preferredSpeed);
    }



    private final void tickSpeed(long delta) {
        float ax = getAx();
        if (!Float.isNaN(preciseStopX)) {
            // d is the signed distance still ahead in the direction of travel.
            float d = (preciseStopX - getX()) * getDirectionSign();
            if (d > 0.0f) {
                // The stop happens only if braking at the current ax would overrun d. In that case
                // ax is raised for this tick alone, and the target becomes a slow crawl, so the
                // train still reaches the point.
                if (d < vx * vx / ax / 2.0f) {
                    ax = vx * vx / d / 2.0f;
                    setTargetVx(getVectorScale() * 10 / 1000);
                }
            } else {
                // Reached or passed: snap to the point and enter state 3. Because vx and targetVx
                // are now both 0, the speed step below is skipped, and state 1 never replaces
                // state 3.
                setX(preciseStopX);
                vx = 0.0f;
                setTargetVx(0.0f);
                preciseStopX = Float.NaN;
                setState(3);
                startTimer = stationStopTimeout;
            }
        }

        if (!Float.isNaN(getTargetVx()) && vx != getTargetVx()) {
            float dvx = delta * (vx < getTargetVx() ? ax : -ax);
            // The product stays positive while vx plus the step is still short of the target.
            // Example: vx 0.1, target 0, ax 0.001, delta 16 gives dvx −0.016, and the product
            // (−0.084)(−0.016) is above 0, so vx becomes 0.084. Otherwise vx snaps to the target.
            if ((getTargetVx() - (vx + dvx)) * dvx > 0.0f) {
                vx += dvx;
            } else {
                vx = getTargetVx();
                if (getTargetVx() == 0.0f) {
                    boolean wasManualStopping = manualStopping;
                    setState(1);
                    if (wasManualStopping) {
                        manualStopping = false;
                        startTimer = manualStopTimeout;
                    }
                }
            }
        }

    }

    private final void tickMotion(long delta) {
        setX(getX() + vx * delta * getDirectionSign());
    }

    @Override
    public void tick(long delta) {
        super.tick(delta);
        if (getState() == 0) {
            tickSpeed(delta);
            if (vx == 0.0f) {

            } else {
                tickMotion(delta);
                // endX is the train's total length, so it exits only once the whole train is
                // beyond the border on its side.
                if (getDirection() == 1 && getX() + endX < getLeftBorderX() || getDirection() == 2 && getX() - endX > getRightBorderX()) {
                    exited();
                }

            }
        } else if (startTimer != -1L) {
            // Only reached outside state 0, so stop countdowns and station countdowns share this
            // path.
            startTimer -= delta;
            if (startTimer < 0) {
                startTimer = -1L;
                start();
            }
        }

    }

    public final void attachVan(Van newVan) {
        // Each new van is placed at the sum of earlier vans' attachX. With vans of 100 and 80, the
        // third goes at 180, and endX becomes 180 plus its own attachX.
        float x = 0.0f;
        Iterator<Van> iterator = vans.iterator();

        while(iterator.hasNext()) {
            Van van = (Van)iterator.next();
            x += van.getAttachX();
        }

        newVan.setX(x);
        newVan.attached(this);
        this.getContainer().addChild(newVan);
        vans.add(newVan);
        endX = x + newVan.getAttachX();
    }
}
