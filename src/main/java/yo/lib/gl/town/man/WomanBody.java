/*
 * Dresses a female town character: `randomise` picks clothing, hair, accessories and their colors
 * from the current weather's feels-like temperature and cloud cover, and `buildArmature` applies
 * those choices to a freshly built armature. The choices live in instance fields, and the update
 * methods read them to show, hide and tint named children of the head, body, hand and leg bones.
 * Variant indices are small integer constants, and the parallel float arrays hold the relative
 * weights for each weighted pick. `randomiseHat` shares the superclass's hat fields, and the shoe,
 * glove and bag colors are derived from colors chosen earlier in `randomise`, so their order
 * matters.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtils;
import rs.lib.util.Utils;

import engine.core.color.ColorUtil;
import engine.core.color.Hsl;
import engine.display.DisplayObject;
import engine.display.DisplayContainer;

import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class WomanBody extends ManBody {

	
	/**
	 * Copied into the inherited `sitFrontPostureCount` by the constructor.
	 */
	public static final int SIT_FRONT_POSTURE_COUNT = 8;
	
	private static final int BOOT = 0;
		
	private static final int COLLAR = 1;
	
	private static final int HAT = 1;

	private static final int SHORT = 0;
	private static final int SKIRT = 1;

	/**
	 * Each non-final counter starts one past its first base index and is incremented once per
	 * added variant, so it ends as the array length: hair 5 (SHORT 0 to HAIR3 4), hat 4, shoe 2,
	 * neck garment 3, skirt 3.
	 */
	private static int HAIR_COUNT = SHORT + 1;
	private static final int LONG = HAIR_COUNT++;	
	private static final int HAIR1 = HAIR_COUNT++;	
	private static final int HAIR2 = HAIR_COUNT++;	
	private static final int HAIR3 = HAIR_COUNT++;	

	private static int HAT_COUNT = HAT + 1;
	private static final int CAP = HAT_COUNT++;
	private static final int BERET = HAT_COUNT++;
	
	private static int SHOE_COUNT = BOOT + 1;
	private static final int SHOE = SHOE_COUNT++;
	
	private static int NECK_GARMENT_COUNT = COLLAR + 1;
	private static final int SCARF = NECK_GARMENT_COUNT++;

	private static int SKIRT_COUNT = SKIRT + 1;
	private static final int MINI_SKIRT = SKIRT_COUNT++;

	/**
	 * Takes the next value of the inherited hand-behavior counter, extending the set of hand
	 * behaviors with one used only here.
	 */
	public static final int HAND_BABY_CARRIAGE = HAND_BEHAVIOR_COUNT++;
	
	/**
	 * Index 0 means no bag, so HAND_BAG is 1, BIG_BAG is 2 and the weight array has 3 slots.
	 */
	private static int BAG_COUNT = 1;
	private static final int HAND_BAG = BAG_COUNT++;
	private static final int BIG_BAG = BAG_COUNT++;
		
	@SuppressWarnings("unused")
	private Woman myWoman;

	private int hairIndex = SHORT;
	
	/**
	 * Static initialisers finish before any instance exists, so these arrays get the final counter
	 * values.
	 */
	private float[] pHair = new float[HAIR_COUNT];

	private float[] pShoe = new float[SHOE_COUNT];
	private int shoeIndex = SHOE;

	private float[] pNeckGarments = new float[NECK_GARMENT_COUNT];

	private boolean sunglasses = false;
	
	private boolean collar = false;
	private boolean scarf = false;

	private boolean coat = false;

	private boolean jacket = false;
	private int jacketColor = 0xffffff;

	private boolean blouse = false;
	private int blouseColor = 0xffffff;

	private boolean strap = false;
	private int strapColor = 0xffffff;

	private float[] pSkirt = new float[SKIRT_COUNT];
	private int skirt = 0;
	private int skirtColor = 0x303030;

	private boolean sleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xffffff;

	private float[] pBag = new float[BAG_COUNT];
	private int bag = 0;
	private int bagColor = 0xffffff;

	public WomanBody(Woman man, ArmatureFactory factory) {
		super(man, factory);
		myWoman = man;
		sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT;
	}

	/**
	 * The chance of hat index 0 (no headwear shown by `updateHat`) rises with temperature. For
	 * example, 20° maps to 0.5 on the 15–25 scale.
	 */
	private void randomiseHat() {
		MomentWeather mw = myMan.getWeather();
		WeatherSky s = mw.sky;
		float Tfl = mw.feelsLikeTemperature.safeValue;
        float pr = 0;
        if (Tfl < 15) pr = MathUtil.mapLinear(Tfl, -2, 10, 0, 0.2f);
        else pr = MathUtil.mapLinear(Tfl, 15, 25, 0.2f, 0.8f);	
		
		if (Math.random() < pr) hatIndex = 0;
		else hatIndex = 1 + (int)(Math.random() * (double)(HAT_COUNT-1));
		// -1 marks an unset hat color. An already chosen color is kept.
		if (hatColor == -1) {
            hatColor = RandomUtils.pickRandomInt(WomanColor.DRESS);   
		}
		
	}
	
	/**
	 * Each garment child of the `CoatBody` display is passed its own flag and color. Skirt and
	 * mini skirt share one index field, so at most one of them is on.
	 */
	private void updateBody(Armature arm) {
		Bone b = arm.findBone("CoatBody");
        DisplayContainer c = (DisplayContainer)b.getDisplay();
        ArmatureBody.childWithLight(collar, c, "collar", coatColor);
        ArmatureBody.childWithLight(scarf, c, "scarf", coatColor);
        ArmatureBody.childWithLight(jacket, c, "jacket", jacketColor);
        ArmatureBody.childWithLight(coat, c, "coat", coatColor);
        ArmatureBody.childWithLight(blouse, c, "blouse", blouseColor);
        ArmatureBody.childWithLight(skirt == SKIRT, c, "skirt", skirtColor);
        ArmatureBody.childWithLight(skirt == MINI_SKIRT, c, "miniSkirt", skirtColor);
        ArmatureBody.childWithLight(strap, c, "strap", strapColor);
        DisplayObject buttons = c.getChildByName("buttons");
        if (buttons != null) {
        	// Buttons stay only for a coat worn without a jacket.
        	if (!coat || jacket) c.removeChild(buttons);
        }
	}

	/**
	 * Finds the limb either as one `Hand`+side bone, whose display may hold `shoulder`/`forearm`
	 * parts, or as separate `Shoulder`/`Forearm` bones. It then tints sleeves, skin and gloves.
	 * Sleeves take the jacket color when a jacket is worn, otherwise the coat color.
	 */
	private void updateHand(Armature arm, String side) {
		int useColor = coatColor;
		if (jacket) useColor = jacketColor;
		Bone hand = arm.findBone("Hand" + side);
		DisplayContainer shoulder = null, forearm = null, c = null;
		if (hand != null) {
			// A hand taken over by a non-motion primary behavior, or the right hand while pushing
			// a baby carriage, is drawn by a dedicated bone elsewhere, so this one is hidden.
			if ((primaryHandBehavior != HAND_MOTION && Utils.equalsNullSafe(myPrimaryHandSide, side)) || (primaryHandBehavior == HAND_BABY_CARRIAGE && Utils.equalsNullSafe(side, "Right"))) {
				hand.setVisible(false);
				return;
			}
        	c = (DisplayContainer)hand.getDisplay();
        	shoulder = (DisplayContainer)c.getChildByName("shoulder");
        	// `forearm` is looked up only when a `shoulder` child exists, which is what the
        	// split-limb branch below relies on.
        	if (shoulder != null) forearm = (DisplayContainer)c.getChildByName("forearm");
        	ArmatureBody.childWithLight(bag == HAND_BAG, c, "handBag", bagColor);
        	ArmatureBody.childWithLight(bag == BIG_BAG, c, "bigBag", bagColor);
		}
		else {
			// With no `Hand` bone, `hand` is reassigned to the `Forearm` bone. It stays null when
			// no `Shoulder` bone exists, which ends the method at the null check.
			hand = arm.findBone("Shoulder" + side);
			if (hand != null) {
				shoulder = (DisplayContainer)hand.getDisplay();
				hand = arm.findBone("Forearm" + side);
				forearm = (DisplayContainer)hand.getDisplay();
			}
		}
		if (hand == null) return;

		if (shoulder != null) {
			ArmatureBody.childWithLight(sleeves, shoulder, "sleeve", useColor);
			// Skin is hidden only when gloves and sleeves together cover the whole arm.
			ArmatureBody.childWithLight(!(gloves && sleeves), shoulder, "skin", skinTone);
			ArmatureBody.childWithLight(sleeves, forearm, "sleeve", useColor);
			ArmatureBody.childWithLight(!(gloves && sleeves), forearm, "skin", skinTone);
			ArmatureBody.childWithLight(gloves, forearm, "glove", glovesColor);
		}
		else {
			ArmatureBody.childWithLight(sleeves, c, "sleeve", useColor);
			ArmatureBody.childWithLight(!(gloves && sleeves), c, "skin", skinTone);
			ArmatureBody.childWithLight(gloves, c, "glove", glovesColor);
		}

	}

	/**
	 * The special hand bones are visible only for their matching behavior and are tinted only
	 * then. The three side bones always go through `updateHand`, which may hide them.
	 */
	private void updateHands(Armature arm) {
		Bone b = arm.findBone("HandDown");
		if (b != null) {
			b.setVisible(primaryHandBehavior == HAND_DOWN);
			if (b.isVisible()) updateHand(arm, "Down");
		}

		b = arm.findBone("HandBabyCarriage");
		if (b != null) {
			b.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE);
			if (b.isVisible()) updateHand(arm, "BabyCarriage");
		}

		updateHand(arm, "Left");
		updateHand(arm, "Right");
		updateHand(arm, "Umbrella");
	}

	private void updateHead(Armature arm) {
        Bone head = arm.findBone("Head");
        DisplayContainer c = (DisplayContainer)head.getDisplay();
        DisplayObject skin = c.getChildByName("skin");
        // Some head displays name the skin child `face` instead of `skin`.
        if (skin == null) skin = c.getChildByName("face");
        skin.setColorLight(skinTone);
        DisplayObject gb = c.getChildByName("brow");
        if (gb != null) gb.setColor(hairColor);
        gb = c.getChildByName("sunglasses");
        if (gb != null) {
            if (!sunglasses) c.removeChild(gb);
        }
        updateHair(c);
        updateHat(c);
	}

	
	private void updateLeg(Armature arm, String side) {
        Bone b = arm.findBone("Leg" + side);
        DisplayContainer c = (DisplayContainer)b.getDisplay();
        DisplayObject skin = c.getChildByName("skin");
        skin.setColorLight(skinTone);
        // Legs use `childWithColor` for footwear, while skin uses light tinting. Only the variant
        // matching `shoeIndex` is on.
        ArmatureBody.childWithColor(shoeIndex == BOOT, c, "boot", shoeColor);
        ArmatureBody.childWithColor(shoeIndex == SHOE, c, "shoe", shoeColor);
	}
	private void updateLegs(Armature arm) {
		updateThigh(arm, "Left");
		updateThigh(arm, "Right");
		updateLeg(arm, "Left");
		updateLeg(arm, "Right");
	}

	private void updateThigh(Armature arm, String side) {
        Bone b = arm.findBone("Thigh" + side);
        DisplayObject brefore = (DisplayObject)b.getDisplay();
        brefore.setColorLight(skinTone);
	}
	
    /**
     * Applies the currently stored choices in the order head, body, hands, legs to the armature
     * the superclass built.
     */
    @Override
    public Armature buildArmature(String skeletonName) {
        Armature arm = super.buildArmature(skeletonName);
        
        updateHead(arm);
        updateBody(arm);
        updateHands(arm);
        updateLegs(arm);
        
        return arm;
    }
    
	@Override
	protected String getPrimaryHandName(Armature arm) {
        if (primaryHandBehavior == HAND_DOWN) return "HandDown";
        if (primaryHandBehavior == HAND_BABY_CARRIAGE) return "HandBabyCarriage";
		return "Hand" + getPrimaryHandSide(arm);
	}
	

    /**
     * Runs the superclass pick first, then derives every female-specific choice below from the
     * same weather snapshot.
     */
    @Override
    public void randomise() {
    	super.randomise();
		MomentWeather mw = myMan.getWeather();
		WeatherSky s = mw.sky;
		float temp = mw.feelsLikeTemperature.safeValue;
		randomiseHat();

		hairColor = RandomUtils.pickRandomInt(ManColor.HAIR);
		if (skinTone == 0x555555) hairColor = 0;
		// SHORT is index 0, so its assignment replaces the zero, and all five styles end with
		// weight 0.5, which makes the pick even among them.
		pHair[0] = 0;
		pHair[LONG] = 0.5f;
		pHair[SHORT] = 0.5f;
		pHair[HAIR1] = 0.5f;
		pHair[HAIR2] = 0.5f;
		pHair[HAIR3] = 0.5f;
		hairIndex = RandomUtils.weightedIndex(pHair);
		
		// Clearer skies raise the sunglasses chance from 0.05 up to 0.3 for `clear`.
		float sunglassesProb = 0.05f;
		if (Utils.equalsNullSafe(s.clouds.getValue(), "clear")) sunglassesProb = 0.3f;
		else if (Utils.equalsNullSafe(s.clouds.getValue(), "fair")) sunglassesProb = 0.2f;
		else if (Utils.equalsNullSafe(s.clouds.getValue(), "partlyCloudy")) sunglassesProb = 0.1f;
		sunglasses = Math.random() < sunglassesProb;
		
		// temp coat
		float coatPr = MathUtil.mapLinear(temp, 0, 20, 1, 0);
		if (temp < 20) coatPr += 0;
		else coatPr += 0.3f;
		coat = Math.random() < coatPr;
		coatColor = RandomUtils.pickRandomInt(WomanColor.DRESS);
		
		jacket = Math.random() < 0.5;
		jacketColor = RandomUtils.pickRandomInt(WomanColor.DRESS);
		// A strap appears only over a coat without a jacket, half the time. Its color is the coat
		// color with saturation scaled by 0.85 through the shared HSL scratch object.
		strap = coat && !jacket && Math.random() < 0.5;
		if (strap) {
			ColorUtil.rgbToHsl(coatColor, myTempHsl);
			myTempHsl.setSaturation(myTempHsl.getSaturation() * 0.85f);
			strapColor = ColorUtil.hslToRgb(myTempHsl);
		}
		if (!coat && !jacket) {
			blouse = true;
			blouseColor = RandomUtils.pickRandomInt(WomanColor.DRESS);
		}
		// Skirts are drawn only without a coat: index 0 has weight 0, so it is SKIRT (0.8) or
		// MINI_SKIRT (0.2).
		skirt = 0;
		if (!coat) {
			pSkirt[0] = 0.0f;
			pSkirt[SKIRT] = 0.8f;
			pSkirt[MINI_SKIRT] = 0.2f;
			skirt = RandomUtils.weightedIndex(pSkirt);
			skirtColor = RandomUtils.pickRandomInt(WomanColor.SKIRT);
		}
		
		// Sleeves need a coat or jacket. The chance falls from 1 at 15° to 0.2 at 25°, so 20°
		// gives 0.6.
		float sleevesPr = MathUtil.mapLinear(temp, 15, 25, 1, 0.2f);
		sleeves = (coat || jacket) && Math.random() < sleevesPr;
		// At 0° with sleeves the weights are collar 1, scarf 0.5, none 0.5. Without sleeves a
		// collar is never picked.
		pNeckGarments[COLLAR] = MathUtil.mapLinear(temp, 0, 10, 1, 0);
		if (!sleeves) pNeckGarments[COLLAR] = 0;
		pNeckGarments[SCARF] = MathUtil.mapLinear(temp, -10, 10, 1, 0);
		pNeckGarments[0] = MathUtil.mapLinear(temp, -10, 10, 0, 1);
		int neckGarment = RandomUtils.weightedIndex(pNeckGarments);
		collar = neckGarment == COLLAR;
		scarf = neckGarment == SCARF;
		
		// At 5° the glove chance is 0.6. Glove color bands: below 0.2 dark, below 0.5 hat, below
		// 0.7 coat, else jacket.
		float glovesPr = MathUtil.mapLinear(temp, -5, 15, 1f, 0.2f);
		gloves = Math.random() < glovesPr;
		if (gloves) {
			double pr = (float)Math.random();
			if (pr < 0.2) glovesColor = 0x222222;
			else if (pr < 0.5) glovesColor = hatColor;
			else if (pr < 0.7) glovesColor = coatColor;
			else glovesColor =  jacketColor;
		}
		
		pBag[0] = 0.8f;
		pBag[HAND_BAG] = 0.1f;
		pBag[BIG_BAG] = 0.1f;
		bag = RandomUtils.weightedIndex(pBag);
		// Only an unset behavior (-1) is chosen here. A big bag always forces HAND_DOWN, and a
		// hand bag forces it with chance 0.2.
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION;
			if (bag == BIG_BAG || bag != 0 && Math.random() < 0.2) primaryHandBehavior = HAND_DOWN;
		}
		
		// At 10° the weights are shoe 0.505 and boot 0.7.
		pShoe[SHOE] = MathUtil.mapLinear(temp, 5, 15, 0.01f, 1);
		pShoe[BOOT] = MathUtil.mapLinear(temp, 5, 20, 1, 0.1f);
		shoeIndex = RandomUtils.weightedIndex(pShoe);
		if (shoeIndex == BOOT) {
			shoeColor = RandomUtils.pickRandomInt(WomanColor.BOOT);
		}
		else {
			// random shoe color
			double pr = (float)Math.random();
			if (pr < 0.1) shoeColor = 0;
			else if (pr < 0.4) shoeColor = hatColor;
			else if (pr < 0.7) shoeColor = glovesColor;
			else shoeColor = coatColor;
			// Shoe colors are muted by capping saturation at 0.4 and lightness at 0.5.
			Hsl hsl = ColorUtil.rgbToHsl(shoeColor, myTempHsl);
			hsl.setSaturation(Math.min(hsl.getSaturation(), 0.4f));
			hsl.setLightness(Math.min(hsl.getLightness(), 0.5f));
			shoeColor = ColorUtil.hslToRgb(hsl);
		}
		
		// The bag matches either the hat or the shoes, half the time each.
		if (bag != 0) bagColor = Math.random() < 0.5 ? hatColor : shoeColor;
		
		umbrellaBackground = RandomUtils.pickRandomInt(WomanColor.UMBRELLA);
		// The foreground is the same hue made saturated (at least 0.9) and dark (at most 0.25
		// lightness).
		Hsl hsl = ColorUtil.rgbToHsl(umbrellaBackground, myTempHsl);
		hsl.setSaturation(Math.max(hsl.getSaturation(), 0.9f));
		hsl.setLightness(Math.min(hsl.getLightness(), 0.25f));
		umbrellaForeground = ColorUtil.hslToRgb(hsl);
		umbrellaStyle = "plain";
    }


	/**
	 * Exactly one hair child matches `hairIndex`. The other four are passed false.
	 */
	protected void updateHair(DisplayContainer c) {        
        ArmatureBody.childWithColor(hairIndex == SHORT, c, "hairShort", hairColor);
        ArmatureBody.childWithColor(hairIndex == LONG, c, "hairLong", hairColor);
        ArmatureBody.childWithColor(hairIndex == HAIR1, c, "hair1", hairColor);
        ArmatureBody.childWithColor(hairIndex == HAIR2, c, "hair2", hairColor);
        ArmatureBody.childWithColor(hairIndex == HAIR3, c, "hair3", hairColor);
	}

	protected void updateHat(DisplayContainer c) {
        // HAT turns on both front and back pieces. Index 0 matches no variant, so no headwear is
        // shown.
        boolean useHat = hatIndex == HAT;
        ArmatureBody.childWithColor(useHat, c, "hat", hatColor);
        ArmatureBody.childWithColor(useHat, c, "hatBack", hatColor);
        ArmatureBody.childWithColor(hatIndex == CAP, c, "cap", hatColor);
        ArmatureBody.childWithColor(hatIndex == BERET, c, "beret", hatColor);
        updateHelmet(c);
	}

}
