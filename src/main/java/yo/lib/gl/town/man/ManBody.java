/*
 * A person's body built on ArmatureBody. It holds look fields that subclasses fill in randomise,
 * and buildArmature, which runs for each armature, dresses that armature from them. Here it
 * handles the umbrella: when the man has the umbrella hand selected and can hold one, the
 * HandUmbrella bone is shown with a tinted umbrella, and the primary hand bone, "Hand" plus the
 * chosen side, is hidden. Armature changes are forwarded to the man.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import engine.display.DisplayContainer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.creature.ArmatureBody;

/**
 * A person's body: the look its subclass randomises (skin, hair, hat, coat, shoes, the hand that
 * holds things) applied to each armature as it is built. In the rain the umbrella hand takes the
 * place of the primary hand.
 */
public class ManBody extends ArmatureBody {
	public static final int HAND_MOTION = 0;
	public static final int HAND_DOWN = 1;
	public static int HAND_BEHAVIOR_COUNT = 2;

	protected Man myMan;
	protected int skinTone = 0xffffff;
	protected int skinColor = ManColor.DEFAULT_SKIN_COLOR;
	protected int hairColor;
	protected int hatIndex;
	/**
	 * -1 marks that no hat colour has been picked; randomise resets it to -1.
	 */
	protected int hatColor = -1;
	protected int coatColor;
	protected int shoeColor;
	protected boolean backpack;
	protected int umbrellaBackground = 0xffffff;
	protected int umbrellaForeground;
	protected String umbrellaStyle = "plain";
	/**
	 * -1 until a subclass picks a behaviour; reset on each randomise.
	 */
	protected int primaryHandBehavior = -1;
	protected String myPrimaryHandSide = "Right";
	protected int sitFrontPostureCount = 1;

	public ManBody(Man man, ArmatureFactory factory) {
		super(man, factory);
		myMan = man;
	}

	public void randomise() {
		randomiseSkin();
		primaryHandBehavior = -1;
		hatColor = -1;
		// Even odds of left or right; getPrimaryHandName appends the side to "Hand".
		myPrimaryHandSide = Math.random() < 0.5 ? "Left" : "Right";
	}

	/**
	 * A new skin tone; the body looks new from the next advance on.
	 */
	protected void randomiseSkin() {
		skinTone = RandomUtils.pickRandomInt(ManColor.SKIN);
		// The default skin is tinted by the tone, so a white tone keeps the default colour.
		skinColor = engine.core.color.ColorUtil.multiplyColors(ManColor.DEFAULT_SKIN_COLOR, skinTone);
		// Invalidates rather than rebuilds, so the new skin is applied only when the armature is
		// next built.
		invalidateArmature();
	}

	/**
	 * Shows the umbrella hand (or not) as the man holds one.
	 */
	public void reflectUmbrellaState() {
		// Calls rebuildArmature so that buildArmature runs again and reads the current
		// isUmbrellaShown.
		rebuildArmature();
	}

	public boolean isUmbrellaShown() {
		return myMan.isUmbrellaHandSelected() && myMan.canHoldUmbrella;
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		boolean umbrella = isUmbrellaShown();
		Bone hand = armature.findBone("HandUmbrella");
		if (hand != null) {
			hand.setVisible(umbrella);
			if (umbrella) {
				// The umbrella is tinted only when it is shown.
				ArmatureBody.childWithColor(true, (DisplayContainer) hand.getDisplay(), "umbrella", umbrellaBackground);
			}
		}
		Bone primary = armature.findBone(getPrimaryHandName(armature));
		// The primary hand is only ever hidden here; with no umbrella, it keeps the visibility the
		// built armature gave it.
		if (umbrella && primary != null) primary.setVisible(false);
		return armature;
	}

	@Override
	protected void doArmatureChange() {
		myMan.onArmatureChange();
	}

	/**
	 * The armature argument is unused here; it lets a subclass pick the side per armature.
	 */
	protected String getPrimaryHandSide(Armature armature) {
		return myPrimaryHandSide;
	}

	protected String getPrimaryHandName(Armature armature) {
		return "Hand" + getPrimaryHandSide(armature);
	}

	/**
	 * The helmet is worn by bikers only.
	 */
	protected void updateHelmet(DisplayContainer head) {
		// Shown only for the NewMan.BIKER role and tinted with hatColor, which the biker's
		// randomise sets.
		ArmatureBody.childWithColor(myMan.role == NewMan.BIKER, head, "helmet", hatColor);
	}
}
