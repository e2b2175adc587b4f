/*
 * The weight and the producer are public fields, so they can change after the item is built.
 * Producer.run may return any Object.
 */
package rs.lib.util;

/**
 * A choice for RandomUtils.weightedPick: picked with a chance in proportion to its weight, it
 * gives the value that its producer makes.
 */
public class WeightedItem {
	public float weight;
	public Producer producer;

	public WeightedItem(float weight, Producer producer) {
		this.weight = weight;
		this.producer = producer;
	}

	public interface Producer {
		Object run();
	}
}
