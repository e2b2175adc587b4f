/*
 * Fixed RGB palettes that `WomanBody.randomise` picks from for clothing, skirts, boots and
 * umbrellas.
 */
package yo.lib.gl.town.man;

public class WomanColor {

	public WomanColor() {
	}


	public static final int[] DRESS = new int[] {
		0x555555, 
		0xffffff, 0x222222,
		0xB64545, 0xBB3D20,
		0x5F925D, 0x425042,
		0x525C99,
		0x2F3E70,
		0x7AA4BE,
		0x2C5E7C,
		0xF1A328,
		0xBFA6AD,
		0xADA18E,
		0xEEE785,
	}; 
	
	/**
	 * Repeated entries weight the pick: dark gray fills 4 of 7 skirt slots, and 0x222222 fills 7
	 * of 13 boot slots.
	 */
	public static final int[] SKIRT = new int[] {
		0x303030, 0x303030, 0x303030, 0x303030, 0xB64545, 0x2F3E70, 0xADA18E
	}; 


    public static final int[] BOOT = new int[] {0x222222, 0x222222, 0x222222, 0x222222, 0x222222, 0x222222, 0x222222, 0x4C2F07, 0x4C2F07, 0x7A0B0B, 0x630909, 0xDDDDDD, 0xDDDDDD};


    public static final int[] UMBRELLA = new int[] {0xffffff, 0xEA4F4F, 0x5BA059, 0x6B9E7A, 0xCF611F, 0x795628, 0x906B93, 0xF1D019};

    
}
