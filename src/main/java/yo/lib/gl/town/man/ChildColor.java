/*
 * Palettes of RGB colours for children's hair, coats, pants and socks, held in public arrays that
 * callers pick from.
 */
package yo.lib.gl.town.man;

/**
 * The colours of children's looks, picked at random.
 */
public class ChildColor {
	public static final int[] HAIR = {0x3b2a1a, 0x5a3a1e, 0x8a5a2b, 0xc8a060, 0xe0c890};
	public static final int[] COAT = {0xb64545, 0x5f925d, 0x525c99, 0x7aa4be, 0xf1a328, 0xeee785, 0x964b8d, 0x2c5e7c};
	public static final int[] PANTS = {0x303030, 0x3b5188, 0x505050, 0x705943, 0x2f3e70};
	public static final int[] SOCKS = {0xffffff, 0xeeeeee, 0xb64545, 0x3b5188, 0xf1a328};
}
