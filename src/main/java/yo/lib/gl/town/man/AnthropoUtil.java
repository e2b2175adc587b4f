package yo.lib.gl.town.man;

public class AnthropoUtil {

	// linear in age, equals 1 at age 12
	public static float getInfantHeadScaleForAge(float age) {
		// Slope 0.02 per year, so age 16 gives 1.08 and age 4 gives 0.92.
		return (age - 12) * 0.16f / 8 + 1;
	}

	// linear in age, equals 1 at age 12
	public static float getInfantScaleForAge(float age) {
		// Slope 0.05 per year, so age 16 gives 1.2 and age 4 gives 0.6.
		return (age - 12) * 0.4f / 8 + 1;
	}

}
