/*
 * Bundles what a creature is built from. The landscape view and armature factory collection are
 * set at construction; street life and weather are public fields that callers set later.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.dragonBones.ArmatureFactoryCollection;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What a creature is made with: the view it lives in (or the street life's), the armature
 * factories of its body and, where no stage gives one, its weather.
 */
public class CreatureContext {
	/**
	 * Left null by the constructor and set separately.
	 */
	public StreetLife streetLife;
	public LandscapeView landscapeView;
	public MomentWeather weather;
	/**
	 * Final, so the collection given to the constructor can't be swapped afterwards.
	 */
	private final ArmatureFactoryCollection myArmatureFactoryCollection;

	public CreatureContext(LandscapeView view, ArmatureFactoryCollection armatureFactoryCollection) {
		landscapeView = view;
		myArmatureFactoryCollection = armatureFactoryCollection;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}
}
