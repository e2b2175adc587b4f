package yo.lib.gl.stage.landscape;

/**
 * The animated scene's landscape. Only named here, as LandscapeInfo's landscape class; the scene
 * issue fills it in.
 */
public abstract class Landscape {
}
