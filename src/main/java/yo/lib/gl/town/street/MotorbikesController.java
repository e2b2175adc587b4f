package yo.lib.gl.town.street;

/**
 * The motorbikes of a street life's car streets; a scene without them creates none
 * (StreetLife.doCreateMotorbikesController).
 */
public class MotorbikesController {
}
