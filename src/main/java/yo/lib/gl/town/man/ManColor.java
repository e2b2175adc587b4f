/*
 * Palettes of RGB colours for adults' skin tones, hair, sneakers, ushankas, coats, pants and
 * shirts. ManBody tints DEFAULT_SKIN_COLOR with a SKIN tone.
 */
package yo.lib.gl.town.man;

/**
 * The colours of grown-up people's looks, picked at random.
 */
public class ManColor {
	/**
	 * Skin tones, multiplied with DEFAULT_SKIN_COLOR; 0x555555 is the darkest, which goes with
	 * black hair.
	 */
	public static final int[] SKIN = {0xffffff, 0xffffff, 0xffffff, 0xf0e0d0, 0xd8b898, 0xa07858, 0x555555};
	/**
	 * The base skin colour; ManBody uses it as it is until randomiseSkin tints it.
	 */
	public static final int DEFAULT_SKIN_COLOR = 0xf5c9a6;
	public static final int[] HAIR = {0x222222, 0x3b2a1a, 0x5a3a1e, 0x8a5a2b, 0xc8a060, 0xe0c890, 0x909090};
	public static final int[] SNEAKERS = {0xeeeeee, 0x222222, 0x3b5188, 0x9a2423, 0x4f7c4c, 0xd38a56};
	public static final int[] USHANKA = {0x505050, 0x705943, 0x8e7a57, 0x222222};
	public static final int[] COAT = {0x505050, 0x222222, 0x705943, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b, 0x818080};
	public static final int[] PANTS = {0x303030, 0x222222, 0x3b5188, 0x505050, 0x705943, 0xadA18e};
	public static final int[] SHIRT = {0xffffff, 0xdddddd, 0x7aa4be, 0xeee785, 0xb64545, 0x5f925d};
}
