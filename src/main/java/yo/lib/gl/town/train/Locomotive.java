/*
 * A Van that adds no behaviour; its constructor only passes both arguments on.
 */
package yo.lib.gl.town.train;

import engine.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapeView;

public class Locomotive extends Van {
    public Locomotive(LandscapeView landscapeView, DisplayObject dob) {
        super(landscapeView, dob);
    }
}
