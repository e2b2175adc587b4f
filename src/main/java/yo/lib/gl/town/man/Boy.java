/*
 * Creates a townsperson aged 16 from the "boy" armature factory with a BoyBody, and scales and
 * paces it for that age when randomised.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.gl.town.creature.CreatureContext;

public class Boy extends Man {

	private static int ROLE_COUNT = 1;

    public Boy(CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().getFactory("boy");
		this.setBody(new BoyBody(this, factory));
		this.age = 16;
    }
    
	@Override
	public void randomise() {
		animationXSpeed = 15.6f/vectorScale;
		animationZSpeed = 40f/vectorScale;
		// At age 16 the factor is (16-12)*0.4/8+1 = 1.2; it is applied before super.randomise().
		setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));
		super.randomise();
	}

}
