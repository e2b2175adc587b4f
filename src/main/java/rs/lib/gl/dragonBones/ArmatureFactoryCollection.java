/*
 * Maps skeleton names to their armature factories. The load task fills the map, and callers look
 * factories up by name.
 */
package rs.lib.gl.dragonBones;

import java.util.HashMap;

import dragonBones.ArmatureFactory;
import rs.lib.gl.sprite.SpriteTree;

/**
 * The armature factories of the loaded skeletons, by skeleton name; their bones show the sprites
 * of the added sprite tree.
 */
public class ArmatureFactoryCollection {
	private final HashMap<String, ArmatureFactory> factories = new HashMap<>();

	/**
	 * Package-private, so only the load task adds entries. A repeated name replaces the earlier
	 * factory.
	 */
	void put(String name, ArmatureFactory factory) {
		factories.put(name, factory);
	}

	public ArmatureFactory get(String name) {
		return factories.get(name);
	}

	public ArmatureFactory getFactory(String name) {
		return get(name);
	}

	public void addSpriteTree(SpriteTree spriteTree) {
		// Only factories already in the map get the tree. A factory added later keeps no tree
		// until this is called again.
		for (ArmatureFactory factory : factories.values()) factory.spriteTree = spriteTree;
	}
}
