/*
 * Pairs a sway animator for a palm trunk, with a random period between 4 and 5 and damping 0.9,
 * with a LeafSwinger over the same clip's leaf children; stop disposes the animator and stops the
 * leaves.
 */
package village.landscape.parts;

import engine.display.DisplayContainer;
import rs.lib.gl.animation.SwayAnimator;

public class PalmTree {
	private SwayAnimator sprite;
	private LeafSwinger leaves;

	public PalmTree(DisplayContainer tree) {
		this.sprite = new SwayAnimator(tree);
		this.sprite.setName(tree.name);
		this.sprite.setPeriod((float) (Math.random() + 4.0d));
		this.sprite.setDamping(0.9f);
		this.leaves = new LeafSwinger(tree);
	}

	public void stop() {
		this.sprite.dispose();
		this.leaves.stop();
	}

	public LeafSwinger getLeaves() {
		return this.leaves;
	}

	public SwayAnimator getSprite() {
		return this.sprite;
	}
}
