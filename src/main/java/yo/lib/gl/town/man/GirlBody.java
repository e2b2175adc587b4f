/*
 * Randomises a girl figure's look from the weather's feels-like temperature, then applies it to a
 * newly built armature. randomise picks hair, hat, clothes, leg cover, shoes and colours and
 * stores them in fields. buildArmature calls the superclass build and then updateHead, updateBody,
 * updateHands and updateLegs. These show, tint or remove named display children according to those
 * fields. The update methods only read the fields, so choices from randomise appear on the next
 * build.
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

import yo.lib.gl.town.creature.ArmatureBody;

public class GirlBody extends ManBody {

    private Girl myGirl;

    private static final int[] STOCKING_COLORS = {0x525252, 0xb0b0b0, 0xeedecb};
    static final int[] BOOT_COLORS = {0x19788e, 0x0a4185, 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x57390e};
    static final int[] BACKPACK_COLORS = {0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x7aa4be, 0x2c5e7c, 0xffeb67, 0x601520, 0xd38a56};
    /**
     * Each constant takes the current count and then increments it, so SHORT is 0 through
     * PONY_TAIL at 4, and HAIR_COUNT ends at 5; randomise uses that total for a uniform pick.
     */
    private static          int     HAIR_COUNT  = 0;
    private static final    int     SHORT       = HAIR_COUNT++;
    private static final    int     LONG        = HAIR_COUNT++;
    private static final    int     CARE        = HAIR_COUNT++;
    private static final    int     PIG_TAILS   = HAIR_COUNT++;
    private static final    int     PONY_TAIL   = HAIR_COUNT++;

    // hat index 0 means no hat
    private static      int HAT_COUNT = 1;
    private static final int POMPOM   = HAT_COUNT++;
    private static final int CUP      = HAT_COUNT++;
    private static final int BEANIE   = HAT_COUNT++;
    private static final int FUR_HAT  = HAT_COUNT++;

    /**
     * BOOT is 0, SHOE is 1 and SHOE_COUNT ends at 2, the length of pShoe.
     */
    private static    int  SHOE_COUNT = 0;
    private static final int BOOT     = SHOE_COUNT++;
    private static final int SHOE     = SHOE_COUNT++;

    public int hairIndex = SHORT;
    public boolean hairBangs = false;
    public boolean hairBangsRight = false;

    /**
     * Weights per hat index, refilled by randomiseHat before each weighted pick.
     */
    private float[] pHat = new float[HAT_COUNT];
    public int pompomColor = 0xffffff;
    public int hatEdgeColor = 0xffffff;

    public boolean collar = false;
    public boolean jacket = false;
    public int jacketColor = 0xffffff;
    public boolean coat = false;
    public boolean shirt = false;
    public boolean zipper = false;
    public int zipperColor = 0xffffff;
    public boolean pants = false;
    public int pantsColor = 0xffffff;
    public boolean pelvis = false;
    public boolean sleeves = false;
    public boolean gloves = false;
    public int glovesColor = 0xffffff;
    private int backpackColor = 0;

    public int legColor = 0xffffff;
    public boolean socks = false;
    public int socksColor = 0xffffff;
    private float[] pShoe = new float[SHOE_COUNT];
    public int shoeIndex = BOOT;

    public GirlBody(Girl man, ArmatureFactory factory) {
        super(man, factory);
        myGirl = man;
    }

    private void randomiseHat () {
        float temp = myMan.getWeather().feelsLikeTemperature.safeValue;
        // Worked example at 5 degrees: no-hat weight 5/16 = 0.3125, pompom, cup and beanie each 1,
        // fur hat 0; warmer weather raises the no-hat weight while lowering the hat weights.
        pHat[0] = MathUtil.mapLinear(temp, 0, 16, 0, 1);
        pHat[POMPOM] = MathUtil.mapLinear(temp, 5, 16, 1, 0);
        pHat[CUP] = pHat[POMPOM];
        pHat[BEANIE] = pHat[POMPOM];
        pHat[FUR_HAT] = MathUtil.mapLinear(temp, -5, 5, 1, 0);
        hatIndex = RandomUtils.weightedIndex(pHat);
    }

    private void randomiseHatColor() {
        hatColor = ColorUtil.pickRandom(ChildColor.COAT);
        // Splits the roll into 20% white, 40% a shade of the hat colour, 20% jacket colour and 20%
        // coat colour.
        float r =  (float) Math.random();
        int edgeColor;
        if (r < 0.2f)
            edgeColor = 0xffffff;
        else if (r < 0.6f) {
            Hsl hsv = ColorUtil.rgbToHsl(hatColor, myTempHsl);
            float v = (float)hsv.getLightness();
            // Moves lightness 0.1 toward the middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4,
            // giving an edge that differs from the hat.
            if (v > 0.5)
                v -= 0.1f;
            else
                v += 0.1f;
            hsv.setLightness(v);
            edgeColor = ColorUtil.hslToRgb(hsv);
        }
        else if (r < 0.8f)
            edgeColor = jacketColor;
        else
            edgeColor = coatColor;
        // Edge and pompom always share one colour.
        hatEdgeColor = edgeColor;
        pompomColor = edgeColor;
    }

    private void updateBody(Armature a) {
        DisplayContainer body = (DisplayContainer)a.findBone("Body").getDisplay();
        // Collar, coat and shirt all take the coat colour; the pelvis piece follows the shirt flag
        // and legColor, which randomise sets to the pants colour whenever shirt is on.
        ArmatureBody.childWithLight(collar, body, "collar", coatColor);
        ArmatureBody.childWithLight(jacket, body, "jacket", jacketColor);
        ArmatureBody.childWithLight(coat, body, "coat", coatColor);
        ArmatureBody.childWithLight(shirt, body, "shirt", coatColor);
        ArmatureBody.childWithColor(shirt, body, "pelvis", legColor);
        ArmatureBody.childWithColor(zipper, body, "zipper", zipperColor);
        ArmatureBody.childWithLight(backpack, body, "backpack", backpackColor);
    }

    private void updateFace(DisplayContainer face) {
        DisplayObject skin = face.getChildByName("skin");
        if (skin != null) {
            skin.setColorLight(skinTone);
        }
        else {
            face.getChildByName("face").setColorLight(skinTone);
        }
    }

    private void updateHand(Armature a, String side)
    {
        DisplayContainer body = (DisplayContainer)a.findBone("Hand" + side).getDisplay();
        ArmatureBody.childWithLight(sleeves, body, "sleeve", coatColor);
        // Bare skin shows unless both gloves and sleeves are on; randomise only sets gloves when
        // sleeves are on.
        ArmatureBody.childWithLight(!gloves || !sleeves, body, "skin", skinTone);
        ArmatureBody.childWithLight(gloves, body, "glove", glovesColor);
    }

    private void updateHands(Armature a) {
        updateHand(a, "Left");
        updateHand(a, "Right");
        // The umbrella-holding hand gets the same sleeve, skin and glove treatment as the two
        // hands.
        updateHand(a, "Umbrella");
    }

    private void updateHead(Armature a) {
        Bone b = a.findBone("Head");
        // Divides the age-based head scale by the age-based body scale to get the head bone's
        // scale.
        float scale = AnthropoUtil.getInfantHeadScaleForAge(myMan.age)/AnthropoUtil.getInfantScaleForAge(myMan.age);
        b.getOrigin().scaleX = b.getOrigin().scaleY = scale;
        DisplayContainer head = (DisplayContainer)b.getDisplay();
        // Face, then hair, then hat; updateHair and updateHat both read hatIndex, so a hat hides
        // every hair style.
        updateFace(head);
        updateHair(a, head);
        updateHat(head);
    }

    private void updateLeg(Armature a, String side) {
        Bone legBone = a.findBone("Leg" + side);
        Bone thighBone = a.findBone("Thigh" + side);
        DisplayObject pelvis;
        // Uses a separate thigh bone when the armature has one, otherwise the "thigh" child of the
        // leg display; either way it is tinted with legColor.
        if (thighBone != null) {
            pelvis = (DisplayObject)thighBone.getDisplay();
        }
        else {
            pelvis = ((DisplayContainer)legBone.getDisplay()).getChildByName("thigh");
        }
        pelvis.setColorLight(legColor);
        DisplayContainer leg = (DisplayContainer)legBone.getDisplay();
        DisplayObject legObj = leg.getChildByName("leg");
        legObj.setColorLight(legColor);
        // Boots show alone; with shoes, the foot shows sock colour if socks is set, else
        // skinColor, under a shoe of the same shoeColor.
        ArmatureBody.childWithColor(shoeIndex == BOOT, leg, "boot", shoeColor);
        ArmatureBody.childWithColor(shoeIndex == SHOE, leg, "foot", socks ? socksColor : skinColor);
        ArmatureBody.childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
    }

    private void updateLegs(Armature a) {
        updateLeg(a, "Left");
        updateLeg(a, "Right");
    }

    @Override
    public Armature buildArmature(String skinName){
        // The superclass build comes first because every update looks up bones and children on the
        // armature it returns.
        Armature a = super.buildArmature(skinName);
        updateHead(a);
        updateBody(a);
        updateHands(a);
        updateLegs(a);
        return a;
    }

    @Override
    public void randomise() {
        randomiseSkin();
        hairBangs = Math.random() < 0.5f;
        hairBangsRight = Math.random() < 0.5f;
        hairColor = ColorUtil.pickRandom(ChildColor.HAIR);
        // A skin tone of 0x555555 forces hair colour 0.
        if (skinTone == 0x555555) {
            hairColor = 0;
        }
        // Above age 7 there is a 10% chance of one of two unusual hair colours, overriding the
        // earlier pick.
        if (myGirl.age > 7 && Math.random() < 0.1) {
            hairColor = RandomUtils.pickRandomInt(new int[] {0xffb3b3, 0x4fcafe});
        }
        float temp =  myMan.getWeather().feelsLikeTemperature.safeValue;
        randomiseHat();
        // Math.random() is below 1, so the product stays under 5 and every style index 0 to 4 is
        // equally likely.
        hairIndex = (int)(HAIR_COUNT*Math.random());
        // Pants chance rises from 0 at 15 degrees to 0.1 at 30; a coat is worn exactly when pants
        // are not, and a shirt exactly when they are.
        pants = Math.random() < MathUtil.mapLinear(temp, 15, 30, 0, 0.1f);
        pantsColor = ColorUtil.pickRandom(ChildColor.PANTS);
        coat = !pants;
        coatColor = ColorUtil.pickRandom(ChildColor.COAT);
        shirt = pants;
        // A jacket requires no coat, so it only appears with pants and a shirt.
        jacket = Math.random() < 0.5f && !coat;
        jacketColor = ColorUtil.pickRandom(ChildColor.COAT);
        if (jacket) {
            zipper = Math.random() < 0.5f;
        }
        pelvis = pants;
        backpack = Math.random() < 0.1;
        backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS);
        // Sleeve chance falls from 1 at 15 degrees to 0.2 at 25; a collar is only rolled when
        // sleeves are on.
        sleeves = Math.random() < MathUtil.mapLinear(temp, 15, 25, 1, 0.2f);
        if (sleeves) {
            collar = Math.random() < MathUtil.mapLinear(temp, 0, 10, 1, 0);
        }
        gloves = false;
        if (sleeves) {
            // Glove chance falls from 1 at -5 degrees to 0 at 15.
            gloves = Math.random() < MathUtil.mapLinear(temp, -5, 15, 1, 0);
            if (gloves) {
                float r = (float) Math.random();
                int glovecolor;
                // Glove colour split: 20% off-white, 30% hat, 20% coat, 30% jacket.
                if (r < 0.2f) {
                    glovecolor = 0xeeeeee;
                }
                else if (r < 0.5f) {
                    glovecolor = hatColor;
                }
                else if (r < 0.7) {
                    glovecolor = coatColor;
                }
                else
                    glovecolor = jacketColor;
                glovesColor = glovecolor;
            }
        }

        skinColor = ColorUtil.multiplyColors(ManColor.DEFAULT_SKIN_COLOR, skinTone);
        boolean stockings;
        // Pants colour the legs; otherwise stockings have a chance from 0.8 at 5 degrees to 0.1 at
        // 20, and bare legs fall back to the skin-tinted colour.
        if (pants) {
            stockings = false;
            legColor = pantsColor;
        }
        else {
            stockings = Math.random() < MathUtil.mapLinear(temp, 5, 20, 0.8f, 0.1f);
            if (stockings)
                legColor = ColorUtil.pickRandom(STOCKING_COLORS);
            else
                legColor = ColorUtil.multiplyColors(ManColor.DEFAULT_SKIN_COLOR, skinTone);
        }

        // At 10 degrees the shoe weight is 0.505 and the boot weight 0.7, so boots stay more
        // likely until it warms further.
        pShoe[SHOE] = MathUtil.mapLinear(temp, 5, 15, 0.01f, 1);
        pShoe[BOOT] = MathUtil.mapLinear(temp, 5, 20, 1, 0.1f);
        shoeIndex = RandomUtils.weightedIndex(pShoe);
        shoeColor = ColorUtil.pickRandom(BOOT_COLORS);
        // Socks are only rolled for shoes on bare legs.
        if (shoeIndex == SHOE && !pants && !stockings) {
            socks = Math.random() < 0.3;
            socksColor = ColorUtil.pickRandom(ChildColor.SOCKS);
        }
        // Hat colour is chosen last so its edge can copy this pass's jacket or coat colour.
        randomiseHatColor();
        umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA);
    }

    protected void updateHair(Armature a, DisplayContainer head) {
        boolean hat = hatIndex != 0;
        // Short, pony tail and pig tail styles share the short base; CARE shows hair3 and LONG
        // shows hair4.
        boolean hairShort = !hat && ((hairIndex == PONY_TAIL || hairIndex == PIG_TAILS) || (hairIndex == SHORT));
        ArmatureBody.childWithColor(hairShort, head, "hairShort", hairColor);
        ArmatureBody.childWithColor(!hat && hairIndex == CARE, head, "hair3", hairColor);
        ArmatureBody.childWithColor(!hat && hairIndex == LONG, head, "hair4", hairColor);
        // The pony tail may be its own bone or a child of the head; when unused it is removed from
        // its parent, not hidden.
        Bone ponyTailBone = a.findBone("HeadPonytail");
        DisplayObject ponyTail = null;
        if (ponyTailBone != null) {
            ponyTail = (DisplayObject)ponyTailBone.getDisplay();
        }
        else {
            ponyTail = head.getChildByName("ponyTail");
        }
        if (ponyTail != null) {
            DisplayContainer ponyTailHead = (DisplayContainer)ponyTail;
            if (!hat && hairIndex == PONY_TAIL) {
                // Hair elastics take the hat colour.
                ponyTailHead.getChildByName("elastic").setColor(hatColor);
                ponyTailHead.getChildByName("hair").setColor(hairColor);
            }
            else {
                ponyTail.parent.removeChild(ponyTail);
            }
        }
        // Pig tails are read straight from the head and removed when not the chosen style.
        DisplayContainer pigTails = (DisplayContainer)head.getChildByName("pigTails");
        if (!hat && hairIndex == PIG_TAILS) {
            pigTails.getChildByName("elastic").setColor(hatColor);
            pigTails.getChildByName("hair").setColor(hairColor);
        }
        else {
            head.removeChild(pigTails);
        }

        // Bangs apply to every style except pig tails, mirror with scaleX -1 for the right side,
        // and are removed when not shown.
        DisplayObject bangs = head.getChildByName("hairBangs");
        if (bangs != null) {
            boolean visible = hairBangs;
            visible = visible && ((hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE));
            bangs.setVisible(visible);
            bangs.setScaleX(hairBangsRight ? -1 : 1);

            if (visible) {
                bangs.setColor(hairColor);
            } else {
                head.removeChild(bangs);
            }
        }
    }

    protected void updateHat(DisplayContainer head) {
        DisplayContainer beanie = (DisplayContainer)head.getChildByName("beanie");
        // One "beanie" container serves all four hats: the cup always shows, and the pompom, edge
        // or white fur collar is chosen by hatIndex; index 0 removes the whole container.
        boolean visible = hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT;
        if (visible == true) {
            ArmatureBody.childWithColor(true, beanie, "cup", hatColor);
            ArmatureBody.childWithColor(hatIndex == POMPOM, beanie, "pompom", pompomColor);
            ArmatureBody.childWithColor(hatIndex == BEANIE, beanie, "edge", hatEdgeColor);
            ArmatureBody.childWithColor(hatIndex == FUR_HAT, beanie, "collar", 0xffffff);
        }
        else {
            head.removeChild(beanie);
        }
    }
}
