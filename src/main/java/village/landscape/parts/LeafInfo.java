/*
 * Pairs a leaf clip with its running swing phase for LeafSwinger.
 */
package village.landscape.parts;

import engine.display.DisplayObject;

public class LeafInfo {
	public float angle = 0.0f;
	public DisplayObject node;

	public LeafInfo(DisplayObject _node) {
		this.node = _node;
	}
}
