/*
 * Picks a boy's outfit from the weather's feels-like temperature and then applies it to a built
 * armature. randomise fills the fields for hair, hat, hood, coat, sleeves, gloves, pants, shoes
 * and their colors through randomiseAnyone and randomiseHat. buildArmature later reads those
 * fields to tint, keep or remove named child displays under the Head, Body, Hand and Leg bones.
 * randomise must therefore run before buildArmature. Scarf and unmatched hat displays are removed
 * from the built armature, not hidden.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtils;

import engine.core.color.ColorUtil;
import engine.core.color.Hsl;
import engine.display.DisplayObject;
import engine.display.DisplayContainer;
import app.sprite.Sprite;

import yo.lib.gl.town.creature.ArmatureBody;

public class BoyBody extends ManBody {

	// color schemes
	//-------------------------------------------------------
	static final int []LONG_COAT_COLORS = new int[]{0xd0d0d0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b};
	static final int []HAT_COLORS = new int[]{0xeeeeee, 0x505050, 0x818080, 0x705943, 0x4f874c, 0x6b8e47, 0x2f3e70, 0x4369a2, 0x920a10, 0xc4a56f, 0xe4d361, 0xd38a56};
	static final int []BOOT_COLORS = new int[]{0x505050, 0x7b6e56, 0x57390e, 0x3b5188, 0x4f6c4e};
	static final int []BACKPACK_COLORS = new int[] {0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3b5188, 0x3b5188, 0x4f6c4e, 0x4f6c4e, 0xd5bc91, 0x7aa4be, 0x601520, 0xd38a56};

	// feature definitions
	//------------------------------------------------
	
	private static int HAIR_COUNT = 0;
	/**
	 * Hair styles are numbered from 0, leaving HAIR_COUNT at 3; hairIndex is drawn uniformly over
	 * them.
	 */
	private static final int SHORT = HAIR_COUNT++;
	private static final int HAIR2 = HAIR_COUNT++;
	private static final int HAIR3 = HAIR_COUNT++;

	/**
	 * Hat indices start at 1 so that pHat[0] is the weight of wearing no hat; the counter ends at
	 * 8, which sizes pHat.
	 */
	private static int HAT_COUNT = 1;
	private static final int BEANIE = HAT_COUNT++;
	private static final int CUP = HAT_COUNT++;
	private static final int PEAKED_CAP = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int EDGE = HAT_COUNT++;
	private static final int SUMMER_HAT = HAT_COUNT++;
	/**
	 * HATS and HAT_NAMES are parallel: updateHat looks up HAT_NAMES[i] as the display for hat type
	 * HATS[i], so both orders must match.
	 */
	private static final int []HATS = new int[] {CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT};
	private static final String []HAT_NAMES = new String[] {"cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat"};

	/**
	 * Coat indices 0 to 3 leave COAT_COUNT at 4, which sizes pCoat; shoe indices below give BOOT
	 * 0, SHOE 1 and a count of 2.
	 */
	private static int COAT_COUNT = 0;
	
	private static final int SHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET_SHORT = COAT_COUNT++;
	private static final int JACKET_LONG = COAT_COUNT++;
	
	private static int SHOE_COUNT = 0;
	
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	
	// head
	private int head = 1;
	public int hairIndex = SHORT;
	/**
	 * Relative weights per hat index, refilled on each randomiseHat call.
	 */
	private float []pHat = new float[HAT_COUNT];
	private boolean hatEdge = false;
	private int hatEdgeColor = 0xffffff;
	/**
	 * Darker shade of an ushanka's color, painted on the "cup" display when the ushanka is worn.
	 */
	private int cupColor = 0xffffff;
	/**
	 * hoodOn replaces any hat, while hoodOff draws a lowered hood alongside whatever hat remains.
	 */
	private boolean hoodOn = false;
	private boolean hoodOff = false;
	//body
	private int body = 1;
	private boolean collar = false;
	private boolean scarf = false;
	private int scarfColor = 0xffffff;
	private float []pCoat = new float[COAT_COUNT];
	private int coatIndex = 0;
	//hands
	private int hands = 1;
	private boolean sleeves = false;
	private boolean shortSleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xffffff;
	private int backpackColor = 0x000000;
	//thighs
	private int thighs = 1;
	//legs
	private int legs = 1;
	private boolean pants = false;
	private int pantsColor = 0xffffff;
	private boolean socks = false;
	private int socksColor = 0xffffff;
	private float []pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	private Boy myBoy;
	
	//===============================================================
	// constructor
	//===============================================================	
	public BoyBody(Boy boy, ArmatureFactory factory) {
		super(boy, factory);
		this.myBoy = boy;
	}
	//===============================================================
	// randomisation
	//===============================================================
	
	private void randomiseAnyone() {
		//skin
		randomiseSkin();
		//head
		hairColor = ColorUtil.pickRandom(ChildColor.HAIR);
		// take skin color in consideration with hair color
		if (skinTone == 0x555555) {
			// For skin tone 0x555555 the hair color is forced to 0, which is black.
			hairColor = 0;
		}

		// This one temperature drives every probability and weight below.
		float feelsLike = myMan.getWeather().feelsLikeTemperature.safeValue;
		//hat
		{
			randomiseHat();
			hairIndex = (int)((double)HAIR_COUNT*Math.random());
	        // Any hat or a raised hood forces short hair, so the other styles only show
	        // bareheaded.
	        if(hatIndex != 0 || hoodOn) hairIndex = SHORT;
		}
		// body
	    {
	        // Scarf chance falls linearly from 0.9 at 0° to 0 at 8°, e.g. 0.45 at 4°.
	        float p = MathUtil.mapLinear(feelsLike, 0, 8, 0.9f, 0);
	        scarf = Math.random() < p;

	        pCoat[JACKET_SHORT] = MathUtil.blend(feelsLike, -10, 0, 15, 20, 0, 1);
	        // Long jacket weight falls from 1 at 5° to 0 at 16° while shirtP rises; e.g. at 10.5°
	        // the weights are long jacket 0.5, long shirt 0.5, short shirt 0.1.
	        pCoat[JACKET_LONG] = MathUtil.mapLinear(feelsLike, 5, 16, 1, 0);
	        float shirtP = MathUtil.mapLinear(feelsLike, 5, 16, 0, 1);
	        pCoat[SHIRT] = shirtP * 0.2f;
	        pCoat[SHIRT_LONG] = shirtP;
	        // The weights are relative, and their order follows the coat index constants.
	        coatIndex = RandomUtils.weightedIndex(pCoat);
			
	        // Long jackets draw from their own palette; every other coat uses the child coat
	        // colors.
	        coatColor = ColorUtil.pickRandom(coatIndex==JACKET_LONG ? LONG_COAT_COLORS : ChildColor.COAT);

	        p = MathUtil.mapLinear(feelsLike, 10, 30, 0, 1);
	        // p rises from 0 at 10° to 1 at 30°, so at 20° there is an even chance of bare legs.
	        pants = !(Math.random() < p);

	        backpack = Math.random() < 0.1;
	        // The color is picked even when no backpack is drawn.
	        backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS);
		}
		// hands
	    {
	        float p = MathUtil.mapLinear(feelsLike, 15, 25, 1, 0.2f);
	        // Any jacket forces sleeves; otherwise their chance falls from 1 at 15° to 0.2 at 25°.
	        sleeves =  coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < p;
	        if (!sleeves) shortSleeves = Math.random() < 0.7;
	        if (sleeves) {
	            p = MathUtil.mapLinear(feelsLike, 0, 10, 1, 0);
	            // Collar chance is 1 at 0° and 0 at 10°, and is only drawn when there are sleeves.
	            collar = Math.random() < p;

	        }
	        // Reset each call so gloves appear only with sleeves; their chance runs from 1 at -5°
	        // to 0 at 15°.
	        gloves = false;
	        if (sleeves) {
	            p = MathUtil.mapLinear(feelsLike, -5, 15, 1, 0);
	            gloves = Math.random() < p;
	        }
		}
		// legs
		{
	        // Bare legs take a coat color; otherwise a pants color. Thighs and pelvis use this
	        // color either way.
	        pantsColor = ColorUtil.pickRandom(!pants ? ChildColor.COAT : ChildColor.PANTS);
		}
		// feet
		{
	        // Boot weight stays 1 while shoe weight rises from 0.01 at 5° to 1 at 15°; at 10° it
	        // is 0.505, giving shoes about a 1 in 3 chance.
	        pShoe[SHOE] = MathUtil.mapLinear(feelsLike, 5, 15, 0.01f, 1);
	        pShoe[BOOT] = 1;

	        shoeIndex = RandomUtils.weightedIndex(pShoe);
	        // The palette depends on temperature, not on shoe type, so boots above 10° get sneaker
	        // colors.
	        shoeColor = ColorUtil.pickRandom(feelsLike>10 ? ManColor.SNEAKERS : BOOT_COLORS);

	        if (shoeIndex == SHOE && pants) {
	            // Socks are only considered when shoes and pants are both chosen, then with a 30%
	            // chance.
	            socks = Math.random() < 0.3;
	            socksColor = ColorUtil.pickRandom(ChildColor.SOCKS);
			}
		}
		{
			// Even odds between a random sneaker color and the hat color.
			scarfColor = (Math.random() < 0.5) ? ManColor.SNEAKERS[(int)(ManColor.SNEAKERS.length*Math.random())] : hatColor;
			if ((float)Math.random() < 0.6) {
				// shift hat edge lightness away from the hat color
				Hsl hsl = ColorUtil.rgbToHsl(hatColor, myTempHsl);
				// For example, lightness 0.7 becomes 0.6 and lightness 0.3 becomes 0.4.
				hsl.setLightness(hsl.getLightness() > 0.5 ? hsl.getLightness()-0.1f : hsl.getLightness() + 0.1f);
				hatEdgeColor = ColorUtil.hslToRgb(hsl);
			}
			else {
				hatEdgeColor = coatColor;
			}
			// Glove color is only chosen when gloves are worn, from the hat or coat color at even
			// odds.
			if (gloves) glovesColor = ((float)Math.random() < 0.5) ? hatColor : coatColor;
			umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA);
		}
	}


	private void randomiseHat() {

		float feelsLike = myMan.getWeather().feelsLikeTemperature.safeValue;

		// No-hat weight rises from 0 at 0.01° to 2 at 10°, so bare heads dominate in warm weather.
		pHat[0] = MathUtil.mapLinear(feelsLike, 0.01f, 10, 0, 2);
		pHat[PEAKED_CAP] = MathUtil.mapLinear(feelsLike, 0, 10, 0, 1);
		pHat[BASEBALL_CAP] = pHat[PEAKED_CAP];
		// Cup and beanie share a weight from 1 at 5° to 0 at 16°; ushanka runs from 1 at -5° to 0
		// at 0°. EDGE and SUMMER_HAT keep weight 0 from array creation.
		pHat[CUP] = MathUtil.mapLinear(feelsLike, 5, 16, 1, 0);
		pHat[BEANIE] = pHat[CUP];
		pHat[USHANKA] = MathUtil.mapLinear(feelsLike, -5, 0, 1, 0);

		hatIndex = RandomUtils.weightedIndex(pHat);
		
		// Hood chance is 0.2 up to 20°, falling to 0 at 30°, and never at or below -10°.
		hoodOn = (feelsLike > -10) && (Math.random() < 0.2 * MathUtil.mapLinear(feelsLike, 20, 30, 1, 0));

		hoodOff = !hoodOn && hatIndex != USHANKA && Math.random() < 0.2;
		
		// hatEdge and hoodOff are decided from the drawn hat before a raised hood clears hatIndex.
		hatEdge = (hatIndex == CUP || hatIndex == BEANIE) && (Math.random() < 0.5);
		
        if(hoodOn) hatIndex = 0;

		// Must follow the hood override, because the colors are chosen from the final hatIndex.
		randomiseHatColors();
	}
	
	/**
	 * Only an ushanka sets cupColor, one step darker (lightness -0.1); other hats leave it
	 * unchanged.
	 */
	private void randomiseHatColors() {
		if(hatIndex == USHANKA) {
			hatColor = ColorUtil.pickRandom(ManColor.USHANKA);
			Hsl hsl = ColorUtil.rgbToHsl(hatColor, myTempHsl);
			hsl.setLightness(hsl.getLightness()-0.1f);
			cupColor = ColorUtil.hslToRgb(hsl);
		}
		else{
			hatColor = ColorUtil.pickRandom(HAT_COLORS);
		}
		
	}

	//===============================================================
	// update
	//===============================================================
	
	private void updateBody(Armature armature) {
		Bone bone = armature.findBone("Body");		
		DisplayContainer body = (DisplayContainer)bone.getDisplay();
		
		// Each childWithLight call passes a flag chosen in randomise, the name of a child display
		// under Body and its color.
		ArmatureBody.childWithLight(collar, body, "collar", coatColor);
		// The scarf is handled separately because it may sit under Body or under its own Scarf
		// bone.
		updateScarf(armature);
		ArmatureBody.childWithLight(coatIndex == JACKET_LONG, body, "jacketLong", coatColor);
		ArmatureBody.childWithLight(coatIndex == JACKET_SHORT, body, "jacketShort", coatColor);
		ArmatureBody.childWithLight(coatIndex == SHIRT, body, "shirt", coatColor);
		ArmatureBody.childWithLight(coatIndex == SHIRT_LONG, body, "shirtLong", coatColor);

		// The pelvis display is used with every coat except the long jacket.
		boolean shortPants = coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT;		
		ArmatureBody.childWithLight(shortPants, body, "pelvis", pantsColor);

		ArmatureBody.childWithLight(backpack, body, "backpack", backpackColor);
	}
	
	/**
	 * The tint goes to the "skin" child when the head has one, otherwise to "face".
	 */
	private void updateFace(DisplayContainer head) {
		DisplayObject featuresSprite = (DisplayObject)head.getChildByName("skin");
		if (featuresSprite != null) {
			featuresSprite.setColorLight(skinTone);
		}
		else {
			featuresSprite = (DisplayObject)head.getChildByName("face");
			featuresSprite.setColorLight(skinTone);
		}
	}

	private void updateHand(Armature armature, String suffix) {
		Bone handBone = armature.findBone("Hand" + suffix);
		DisplayContainer hand = (DisplayContainer)handBone.getDisplay();

		ArmatureBody.childWithLight(sleeves, hand, "sleeve", coatColor);
		ArmatureBody.childWithLight(shortSleeves, hand, "shortSleeve", coatColor);

		DisplayObject skin = (DisplayObject)hand.getChildByName("skin");
		// Gloves replace the skin tint of the hand with the glove color.
		if (gloves) {
			skin.setColor(glovesColor);
		}
		else {
			skin.setColorLight(skinTone);
		}
	}
	
	private void updateHands(Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		// The umbrella hand gets the same sleeve and glove treatment as the other two.
		updateHand(armature, "Umbrella");
	}
	
	private void updateHead(Armature armature) {
		Bone headBone = armature.findBone("Head");

		float scaleForAge = AnthropoUtil.getInfantHeadScaleForAge(myMan.age);
		// At age 16 this is 1.08 / 1.2 = 0.9, so the head grows less than the 1.2 body scale set
		// in Boy.
		scaleForAge /= AnthropoUtil.getInfantScaleForAge(myMan.age);
		
		headBone.getOrigin().scaleX = headBone.getOrigin().scaleY = scaleForAge;
		
		DisplayContainer head = (DisplayContainer)headBone.getDisplay();
		// Face, hair and hat are all children of the head display fetched above.
		updateFace(head);
		updateHair(armature, head);
		updateHat(head);
		
	}

	/**
	 * Supports two layouts: a separate Thigh bone, or "thigh" and "leg" children inside the Leg
	 * display.
	 */
	private void updateLeg(Armature armature, String suffix) {
		Bone legBone = armature.findBone("Leg" + suffix);
		DisplayContainer leg = (DisplayContainer)legBone.getDisplay();
		Bone thighBone = armature.findBone("Thigh" + suffix);

		DisplayObject thigh;
		if (thighBone != null) {
			thigh = (DisplayObject)thighBone.getDisplay();
		}
		else {
			thigh = leg.getChildByName("thigh");
			leg = (DisplayContainer)leg.getChildByName("leg");
		}
		
		// A thigh that is not a Sprite is a container whose "pants" child takes the tint.
		if(!(thigh instanceof Sprite)) {
			thigh = (DisplayObject)((DisplayContainer)thigh).getChildByName("pants");
		}
		
		// The thigh is tinted and shown in every case; only the lower leg's "pants" child depends
		// on the pants flag.
		thigh.setColorLight(pantsColor);
		
		thigh.setVisible(true);
		
		ArmatureBody.childWithLight(pants, leg, "pants", pantsColor);
		ArmatureBody.childWithColor(shoeIndex == BOOT, leg, "boot", shoeColor);
		ArmatureBody.childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
	}
	
	private void updateLegs(Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");		
	}

	/**
	 * Looks for a "scarf" child under Body first, then falls back to a Scarf bone.
	 */
	private void updateScarf(Armature armature) {
		Bone body = armature.findBone("Body");
		DisplayObject scarfBone = (DisplayObject)((DisplayContainer)body.getDisplay()).getChildByName("scarf");
		if (scarfBone == null) {
			Bone bone = armature.findBone("Scarf");
			if (bone != null) {
				scarfBone = (DisplayObject)bone.getDisplay();
			}
		}
    
		if (scarf) {
			scarfBone.setColorLight(scarfColor);
		}
		else {
			// Without a scarf the display is detached from its parent, so this armature no longer
			// has it.
			DisplayContainer parent = scarfBone.parent;
			parent.removeChild(scarfBone);
		}
	}
	
	//===============================================================
	// overrides
	//===============================================================
	
	@Override
	public Armature buildArmature(String id) {
		// The base armature is built first, then each part is adjusted from the fields set in
		// randomise.
		Armature armature = super.buildArmature(id);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
				
		return armature;
	}

	@Override
	public void randomise() {
		this.randomiseAnyone();
	}	

	protected void updateHair(Armature armature, DisplayContainer body) {
		ArmatureBody.childWithColor(hairIndex == SHORT, body, "hairShort", hairColor);
		ArmatureBody.childWithColor(hairIndex == HAIR2, body, "hair2", hairColor);
		ArmatureBody.childWithColor(hairIndex == HAIR3, body, "hair3", hairColor);
	}	
	
	/**
	 * Keeps and tints the display of the chosen hat and removes the others. With an ushanka, "cup"
	 * stays in cupColor, and "edge" stays in hatEdgeColor when hatEdge is set. For example, a cup
	 * with an edge keeps "cup" in hatColor and "edge" in hatEdgeColor, and removes the rest.
	 */
	protected void updateHat(DisplayContainer head){
		int i, n = HATS.length, type;
		DisplayObject hat;
		
		for (i = 0; i < n; ++i) {
			type = HATS[i];
			hat = (DisplayObject)head.getChildByName(HAT_NAMES[i]);
			
			if (hat != null) {				
				if(hatIndex == type) {
					// The summer hat keeps its own colors.
					if(type != SUMMER_HAT) hat.setColor(hatColor);
				}
				else if(hatIndex == USHANKA && type == CUP) {
					hat.setColor(cupColor);
				}
				else if(type == EDGE && hatEdge) {
					hat.setColor(hatEdgeColor);
				}
				else head.removeChild(hat);					
			}
		}
		
		// Raised and lowered hoods are both drawn in the coat color.
		ArmatureBody.childWithColor(hoodOn, head, "hoodOn", coatColor);
		ArmatureBody.childWithColor(hoodOff, head, "hoodOff", coatColor);
	}	
}
