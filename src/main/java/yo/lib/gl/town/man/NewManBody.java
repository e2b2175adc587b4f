/*
 * Randomises a NewMan's clothes from the weather and his role, then dresses each built armature by
 * showing, hiding and tinting named children of the Head, Body, hand and leg bones. Clothing
 * chances slide linearly with the feels-like temperature. The role overrides come after those
 * picks and replace them for the capitalist, soldier, Moroz, Claus and biker. randomise
 * invalidates the armature, so the new look reaches buildArmature on the next build.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import engine.core.color.ColorUtil;
import engine.display.DisplayContainer;
import rs.lib.util.MathUtil;
import rs.lib.util.Utils;

import yo.lib.gl.town.creature.ArmatureBody;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A man's look by the feels-like temperature, the clouds and his role: a coat, scarf, gloves,
 * hat (an ushanka in frost) and boots in the cold, shorts and sunglasses in warm sun; the
 * capitalist's tie and hat, the soldier's uniform, the biker's helmet, the costumes of the new
 * year's Moroz (blue) and Claus (red) with their beards.
 */
public class NewManBody extends ManBody {
	/**
	 * Hat kinds for hatIndex; 0 means a bare head with the hair shown.
	 */
	private static final int HAT = 1;
	private static final int CAP = 2;
	private static final int USHANKA = 3;

	private boolean coat;
	private int shirtColor;
	private int pantsColor;
	private boolean scarf;
	private boolean gloves;
	private boolean sunglasses;
	private boolean shorts;
	private boolean boots;
	private boolean tie;
	private boolean uniform;
	private boolean beard;

	public NewManBody(NewMan man, ArmatureFactory factory) {
		super(man, factory);
	}

	@Override
	public void randomise() {
		super.randomise();
		MomentWeather weather = myMan.getWeather();
		float temp = weather.feelsLikeTemperature.safeValue;
		String clouds = weather.sky.clouds.getValue();
		int role = myMan.role;
		hairColor = ColorUtil.pickRandom(ManColor.HAIR);
		// The darkest skin tone always gets hair colour 0.
		if (skinTone == 0x555555) hairColor = 0;
		// The coat chance maps 0 degrees to 1 and 20 degrees to 0; at 10 degrees it is 0.5.
		coat = Math.random() < MathUtil.mapLinear(temp, 0, 20, 1, 0);
		coatColor = ColorUtil.pickRandom(ManColor.COAT);
		shirtColor = ColorUtil.pickRandom(ManColor.SHIRT);
		pantsColor = ColorUtil.pickRandom(ManColor.PANTS);
		// The scarf chance runs from 0.9 at -5 degrees to 0 at 8 degrees; at 1.5 degrees it is
		// 0.45.
		scarf = Math.random() < MathUtil.mapLinear(temp, -5, 8, 0.9f, 0);
		// The gloves chance runs from 1 at -10 degrees to 0 at 10 degrees; at 0 degrees it is 0.5.
		gloves = Math.random() < MathUtil.mapLinear(temp, -10, 10, 1, 0);
		hatIndex = 0;
		// A head covering is worn when the roll reaches the mapped value, which is 0 at -5 degrees
		// and 0.8 at 15 degrees; at 5 degrees the chance is 0.6. Below -5 degrees it is an
		// ushanka, otherwise a hat or cap at even odds.
		if (Math.random() >= MathUtil.mapLinear(temp, -5, 15, 0, 0.8f)) hatIndex = temp < -5 ? USHANKA : Math.random() < 0.5 ? HAT : CAP;
		// Ushankas draw from their own palette and other hats from the coat palette; a bare head
		// still gets a colour, which the scarf uses.
		hatColor = hatIndex == USHANKA ? ColorUtil.pickRandom(ManColor.USHANKA) : ColorUtil.pickRandom(ManColor.COAT);
		float sunglassesChance = 0.05f;
		// Sunglasses chance by cloud cover: 0.3 when clear, 0.2 when fair, 0.05 for anything else.
		if (Utils.equalsNullSafe(clouds, "clear")) sunglassesChance = 0.3f;
		else if (Utils.equalsNullSafe(clouds, "fair")) sunglassesChance = 0.2f;
		sunglasses = Math.random() < sunglassesChance;
		// The summer costume role always wears shorts; others get a chance of up to 0.5 between 20
		// and 30 degrees.
		shorts = role == NewMan.SUMMER_COSTUME || Math.random() < MathUtil.mapLinear(temp, 20, 30, 0, 0.5f);
		// Boots below 5 degrees, and then always black.
		boots = temp < 5;
		shoeColor = boots ? 0x222222 : ColorUtil.pickRandom(ManColor.SNEAKERS);
		tie = role == NewMan.CAPITALIST;
		uniform = role == NewMan.SOLDIER;
		beard = role == NewMan.MOROZ || role == NewMan.CLAUS;
		// The role overrides run after the weather picks, so they win; the biker's override comes
		// last.
		if (tie) {
			hatIndex = HAT;
			hatColor = 0x222222;
			coatColor = 0x222222;
		}
		if (uniform) {
			hatIndex = CAP;
			// The soldier wears one green for cap, coat and pants, and buildArmature also paints
			// his shirt in the coat colour.
			hatColor = coatColor = pantsColor = 0x4f6c4e;
		}
		if (beard) {
			coat = true;
			hatIndex = HAT;
			// The beard roles always wear a coat and a hat, blue for Moroz and red for Claus.
			hatColor = coatColor = role == NewMan.MOROZ ? 0x2f3e70 : 0xb64545;
		}
		if (role == NewMan.BIKER) {
			coat = false;
			shirtColor = 0x222222;
			// No head covering here; the helmet comes from updateHelmet in this hatColor.
			hatIndex = 0;
			hatColor = 0x9a2423;
		}
		// The umbrella colour comes from WomanColor's palette.
		umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA);
		invalidateArmature();
	}

	@Override
	public Armature buildArmature(String name) {
		Armature armature = super.buildArmature(name);
		Bone head = armature.findBone("Head");
		if (head != null) {
			DisplayContainer c = (DisplayContainer) head.getDisplay();
			ArmatureBody.childWithLight(true, c, "skin", skinTone);
			// Exactly one of hair, hat, cap and ushanka shows, chosen by hatIndex.
			ArmatureBody.childWithColor(hatIndex == 0, c, "hair", hairColor);
			ArmatureBody.childWithColor(hatIndex == HAT, c, "hat", hatColor);
			ArmatureBody.childWithColor(hatIndex == CAP, c, "cap", hatColor);
			ArmatureBody.childWithColor(hatIndex == USHANKA, c, "ushanka", hatColor);
			ArmatureBody.childWithColor(beard, c, "beard", 0xffffff);
			ArmatureBody.updateChild(sunglasses, c, "sunglasses");
			updateHelmet(c);
		}
		Bone body = armature.findBone("Body");
		if (body != null) {
			DisplayContainer c = (DisplayContainer) body.getDisplay();
			ArmatureBody.childWithLight(true, c, "shirt", uniform ? coatColor : shirtColor);
			ArmatureBody.childWithLight(coat, c, "coat", coatColor);
			// The scarf shares the hat colour.
			ArmatureBody.childWithLight(scarf, c, "scarf", hatColor);
			ArmatureBody.childWithColor(tie, c, "tie", 0x9a2423);
		}
		// The umbrella hand is dressed like the others, so its sleeve and glove match.
		for (String side : new String[]{"Left", "Right", "Umbrella"}) {
			Bone hand = armature.findBone("Hand" + side);
			if (hand == null) continue;
			DisplayContainer c = (DisplayContainer) hand.getDisplay();
			ArmatureBody.childWithLight(true, c, "sleeve", coat ? coatColor : shirtColor);
			ArmatureBody.childWithLight(!gloves, c, "skin", skinTone);
			ArmatureBody.childWithColor(gloves, c, "glove", 0x222222);
		}
		for (String side : new String[]{"Left", "Right"}) {
			Bone leg = armature.findBone("Leg" + side);
			if (leg == null) continue;
			DisplayContainer c = (DisplayContainer) leg.getDisplay();
			ArmatureBody.childWithLight(!shorts, c, "pants", pantsColor);
			ArmatureBody.childWithLight(shorts, c, "shorts", pantsColor);
			// Bare leg skin shows only with shorts.
			ArmatureBody.childWithLight(shorts, c, "skin", skinTone);
			ArmatureBody.childWithColor(boots, c, "boot", shoeColor);
			// Boot or shoe, never both, each in shoeColor.
			ArmatureBody.childWithColor(!boots, c, "shoe", shoeColor);
		}
		return armature;
	}
}
