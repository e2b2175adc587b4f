/*
 * A Man built from the "girl" armature with a GirlBody. Her randomise sets her walking speeds and
 * scales her down for her age before the shared randomising runs.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * A girl of 6 to 12 years, scaled for her age like Boy.
 */
public class Girl extends Man {

	public Girl(CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().get("girl");
		setBody(new GirlBody(this, factory));
		// (int)(random * 7) gives 0 to 6, so the age spans 6 to 12.
		age = 6 + (int) (Math.random() * 7);
	}

	@Override
	public void randomise() {
		animationXSpeed = 15.6f / vectorScale;
		animationZSpeed = 40f / vectorScale;
		setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));
		super.randomise();
	}
}
