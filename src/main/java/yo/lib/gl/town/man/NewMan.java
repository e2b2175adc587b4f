/*
 * A man variant whose role is drawn at random, with weights tied to the current temperature, plus
 * a bear role that speeds up when tapped. Roles are small integer ids set in the static block.
 * randomise either fixes the bear's traits or scales height, then calls randomiseRole if no role
 * is set yet, and then runs the base randomisation.
 */
package yo.lib.gl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.IndexFormatter;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtils;

import app.core.AppConfig;
import app.sprite.MotionEventWrapper;

import yo.lib.gl.town.cafe.ManCafeScript;
import yo.lib.gl.town.creature.CreatureContext;

public class NewMan extends Man {
    public static final int CAPITALIST;
    private static int ROLE_COUNT;
    public static final int BUBBA;
    public static final int SUMMER_COSTUME;
    public static final int SOLDIER;
    public static final int BIKER;
    private static int DEFAULT_ROLE_COUNT;
    public static final int BEAR;
    public static final int MOROZ;
    public static final int CLAUS;

    public NewMan(CreatureContext creatureContext) {
        super(creatureContext);
        // Body armatures come from the shared "new_man" factory, and the six tap sounds are
        // numbered 1 to 6.
        ArmatureFactory armatureFactory = creatureContext.getArmatureFactoryCollection().get("new_man");
        this.setBody(new NewManBody(this, armatureFactory));
        this.tapSoundNames = new String[6];
        for(int i = 0; i < 6; ++i) {
            this.tapSoundNames[i] = "man_laugh-" + IndexFormatter.DEFAULT.format(i + 1);
        }
        this.canSitFront = true;
    }

    @Override
    protected void doTap(MotionEventWrapper touchEvent) {
        if(role == BEAR) {
            makeTapSound();
            // Each tap doubles the current speed, so repeated taps compound. updateXSpeed applies
            // the new speed, and the base tap handling is skipped.
            setSpeed(2 * getSpeed());
            updateXSpeed();
            return;
        }
        super.doTap(touchEvent);
    }

    @Override
    protected void doToast() {
        if(!(this.script instanceof ManCafeScript)) {
            AppConfig.log("Man.doToast(), myScript is not ManCafeScript, skipped");
            return;
        }
        ((ManCafeScript)this.script).requestToast();
    }

    @Override
    public void randomise() {
        if(role == BEAR) {
            randomHeight = false;
            profileProjection = true;
            canHoldUmbrella = false;
            tapSoundNames = new String[]{"kalinka"};
            super.randomise();
            return;
        }
        if(this.randomHeight) {
            // Multiplies the identity scale by a factor from 1.0 up to just under 1.1.
            double d = (double)this.getIdentityScale() * (1.0D + Math.random() * (double)0.1F);
            this.setIdentityScale((float)d);
        }
        float temp = getWeather().temperature.getValue();
        if(Float.isNaN(temp)) {
            AppConfig.log("NewMan temperature is NaN");
        }
        // A role set before randomise is kept; only an unset role is drawn, and a NaN temperature
        // is still passed on after logging.
        if(this.role == Man.NO) {
            randomiseRole(temp);
        }
        super.randomise();
    }

    public void randomiseRole(float temperature) {
        // The array is sized DEFAULT_ROLE_COUNT, so BEAR, MOROZ and CLAUS are never drawn here.
        // With requireSit set, CAPITALIST and SOLDIER get zero, which leaves the NO slot at 0.9,
        // against the temperature-driven BUBBA and SUMMER_COSTUME weights and BIKER at 0.05.
        float[] weights = new float[DEFAULT_ROLE_COUNT];
        weights[CAPITALIST] = !this.requireSit?0.5F * MathUtil.mapLinear(temperature, 15.0F, 22.0F, 1.0F, 0.0F):0.0F;
        weights[Man.NO] = 1.0F - 0.1F - weights[CAPITALIST];
        weights[SOLDIER] = !this.requireSit?0.1F:0.0F;
        weights[BUBBA] = 0.1F * MathUtil.mapLinear(temperature, 20.0F, 25.0F, 0.0F, 1.0F);
        weights[SUMMER_COSTUME] = 0.1F * MathUtil.mapLinear(temperature, 20.0F, 25.0F, 0.0F, 1.0F);
        weights[BIKER] = 0.05F;
        this.role = RandomUtils.weightedIndex(weights);
    }

    static  {
        // Resulting ids: CAPITALIST 1, BUBBA 2, SUMMER_COSTUME 3, SOLDIER 4, BIKER 5, BEAR 6,
        // MOROZ 7, CLAUS 8. DEFAULT_ROLE_COUNT stops at 6, before the special roles, and
        // ROLE_COUNT ends at 9.
        CAPITALIST = 1;
        int i = 1;
        ++i;
        ROLE_COUNT = i;
        ++ROLE_COUNT;
        BUBBA = i;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        SUMMER_COSTUME = i;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        SOLDIER = i;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        BIKER = i;
        DEFAULT_ROLE_COUNT = ROLE_COUNT;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        BEAR = i;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        MOROZ = i;
        i = ROLE_COUNT;
        ++ROLE_COUNT;
        CLAUS = i;
    }
}
