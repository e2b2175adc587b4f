/*
 * A train car. attachX is the offset that Train.attachVan adds up to place the next car and to
 * compute the train's length. attached links the car to its train and then fixes the facing of
 * display children that still have zero horizontal scale.
 */
package yo.lib.gl.town.train;

import java.util.Iterator;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Van extends Vehicle {
    private float attachX;

    protected Train train;

    public Van(LandscapeView landscapeView, DisplayObject dob) {
        super(landscapeView, dob);
    }

    public final float getAttachX() {
        return attachX;
    }

    protected final Train getTrain() {
        return train;
    }

    public final void setAttachX(float attachX) {
        this.attachX = attachX;
    }

    protected final void setTrain(Train train) {
        this.train = train;
    }

    // Recursively sets children with zero horizontal scale to face the train's direction
    private final void deepMirror(DisplayContainer dob) {
        Iterator iterator = dob.getChildren().iterator();

        while (iterator.hasNext()) {
            DisplayObject child;
            child = (DisplayObject) iterator.next();
            if (child.getScaleX() == 0.0F) {
                child.setScaleX(-(float) train.getDirectionSign());
            }

            if (child instanceof DisplayContainer) {
                deepMirror((DisplayContainer) child);
            }
        }

    }

    public final void attached(Train train) {
        // train must be assigned first because deepMirror reads train.getDirectionSign(). Only
        // children whose scaleX is exactly 0 change, so running attached again leaves children
        // that are already set alone.
        this.train = train;
        deepMirror(this.getContainer());
    }
}
