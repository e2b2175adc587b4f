/*
 * Draws the numbers 0 to size-1 from a seeded RandomGenerator and holds recent draws back for a
 * while. items holds the numbers that can be drawn, and drawn is a queue of recent draws. Once
 * drawn reaches the limit, its oldest number goes back to items.
 */
package app.core;

import java.util.ArrayList;

public class ShuffleBag {
	private ArrayList<Integer> items;
	private int size = 0, limit;
	private ArrayList<Integer> drawn;
	private RandomGenerator generator;
	private int reserveCount;
	private boolean refilling;

	public ShuffleBag(int size, int limit) {
		this(size, limit, -1);
	}

	public ShuffleBag(int size, int limit, int reserveCount) {
		// A NaN seed makes RandomGenerator.setSeed pick a Math.random seed, so that bag is not
		// reproducible.
		this(size, limit, reserveCount, Float.NaN);
	}

	public ShuffleBag(int size, int limit, int reserveCount, float seed) {
		this.size = size;
		this.limit = limit;
		// Turns -1, or any limit above size, into size; size 5 with limit 9 gives 5.
		if (limit == -1 || limit > size) {
			this.limit = this.size;
		}

		this.reserveCount = reserveCount;
		// reserveCount is kept only when it is above limit: with size 10 and limit 4, 6 is kept
		// and 3 becomes -1.
		if (this.limit != -1 && reserveCount <= this.limit) {
			this.reserveCount = -1;
		}

		this.drawn = new ArrayList<Integer>();
		this.refilling = true;

		this.generator = new RandomGenerator(seed);

		this.refill();
	}

	private void refill() {
		this.items = new ArrayList<Integer>(Math.max(size, 0));
		for (int i = 0; i < size; i++) {
			this.items.add(i);
		}
	}

	public int draw() {
		// A size of -1 returns -1 without advancing the generator.
		if (this.size == -1) {
			return -1;
		}

		float max = (float)this.items.size();
		float ratio = this.generator.next();
		// next() is below 1, so the index stays below items.size().
		float n0 = (float)Math.floor(ratio * max);
		int index = (int)n0;
		int number = this.items.get(index);

		int limit = this.limit;
		// While refilling, the limit in use is reserveCount (at most size), unless it is turned off (-1).
		if (this.refilling && this.reserveCount != -1) {
			limit = Math.min(this.reserveCount, this.size);
		}

		if (limit != -1) {
			this.items.remove(index);
			this.drawn.add(number);
			// Example with size 3 and limit 3: the third draw fills drawn; refilling moves only
			// its first number back and ends, and from then on each draw returns the oldest one.
			if (this.drawn.size() >= limit) {
				if (this.refilling) {
					// Move items from drawn back to items
					while (this.drawn.size() != 0 && (this.limit == -1 || this.drawn.size() >= this.limit)) {
						// Remove first item from sequence 
						int n = this.drawn.remove(0);
						this.items.add(n);
					}
					this.refilling = false;
				} else {
					int n3 = this.drawn.remove(0);
					this.items.add(n3);
				}
			}
		}
		return number;
	}
}
