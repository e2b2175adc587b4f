/*
 * Base for creature armature bodies. It names the creature container "body", keeps the factory and
 * a scratch Hsl for subclasses, and gives static helpers that keep and style a named child of a
 * container, or remove it, based on a flag.
 */
package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.gl.armature.BaseArmatureBody;

import engine.core.color.Hsl;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;

public class ArmatureBody extends BaseArmatureBody {

	/**
	 * Creature skin name
	 */
	public String skin = null;
	
	public static final String BACK = "Back";
	public static final String SIT_FRONT = "SitFront";
	public static final String DEFAULT_ANIMATION = "default";
	public static final String WALK_ANIMATION = "walk";
	public static final String FRONT = "Front";
	public static final String PROFILE = "Profile";
	protected Hsl myTempHsl;

	/**
	 * Tri-state flag values: YES, NO or UNDEF
	 */
	public static final int UNDEF = -1;
	public static final int NO = 0;
	public static final int YES = 1;
	
	public ArmatureBody(Creature creature, ArmatureFactory armatureFactory) {
		super(creature.getContainer());
		myTempHsl = new Hsl();
		((DisplayObject) creature.getContainer()).name = "body";
		myArmatureFactory = armatureFactory;
	}

	/**
	 * A missing child is ignored. When z is false the child is removed, not just hidden, so later
	 * lookups by that name find nothing.
	 */
	protected static void childWithColor(boolean z, DisplayContainer dc, String name, int color) {
		DisplayObject c = dc.getChildByName(name);
		if(c == null) return;
		if(z) {
			c.setColor(color);
			c.setVisible(true);
		} else {
			dc.removeChild(c);
		}		
	}

	/**
	 * Same pattern as childWithColor, but it sets lightness instead of a color.
	 */
	protected static void childWithLight(boolean z, DisplayContainer dc, String name, int lightness) {
		DisplayObject c = dc.getChildByName(name);
		if(c == null) return;
		if(z) {
			c.setColorLight(lightness);
			c.setVisible(true);
		} else {
			dc.removeChild(c);
		}
	}
	
	/**
	 * Only removes the child when z is false; a kept child is left untouched.
	 */
	protected static void updateChild(boolean z, DisplayContainer dc, String name) {
		DisplayObject c = dc.getChildByName(name);
		if(c == null) return;
		if(!z) {
			dc.removeChild(c);
		}
	}
}
