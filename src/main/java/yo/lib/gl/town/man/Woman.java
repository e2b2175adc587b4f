/*
 * A woman figure built from the "woman" armature factory with six numbered laugh sounds. Its
 * randomise varies only height, by up to about ten percent, before deferring to the base class.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.IndexFormatter;

import yo.lib.gl.town.creature.CreatureContext;

public class Woman extends Man {
    public Woman(CreatureContext creatureContext) {
        super(creatureContext);
        ArmatureFactory armatureFactory = creatureContext.getArmatureFactoryCollection().get("woman");
        this.setBody(new WomanBody(this, armatureFactory));
        this.tapSoundNames = new String[6];
        for(int i = 0; i < 6; ++i) {
            this.tapSoundNames[i] = "woman_laugh-" + IndexFormatter.DEFAULT.format(i + 1);
        }
        this.canSitFront = true;
    }

    @Override
    public void randomise() {
        // When randomHeight is cleared, this step is skipped and the identity scale stays as set.
        if(this.randomHeight) {
            double d = (double)this.getIdentityScale() * (1.0D + Math.random() * (double)0.1F);
            this.setIdentityScale((float)d);
        }
        super.randomise();
    }
}
