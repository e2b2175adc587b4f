package yo.lib.gl.effects.eggHunt;

import engine.display.DisplayContainer;

/**
 * An egg of the egg hunt, hidden in the landscape (a lantern's lamp may hold one).
 */
public class Egg extends DisplayContainer {
}
