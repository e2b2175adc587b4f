package app.core;

public class Range {

	/**
	 * Start of the range
	 */
	private float start;

	/**
	 * End of the range
	 */
	private float end;


	public Range(float start, float end) {
		this.setRange(start, end);
	}


	/**
	 * Set range
	 * 
	 * @param start Start of the range
	 * @param end End of the range. If end is NaN, end = start.
	 */
	public void setRange(float start, float end) {
		this.start = start;
		// A NaN end makes the range a single point at start.
		this.end = Float.isNaN(end) ? start : end;
	}
	
	public float getEnd2() {
		return this.end;
	}

	public float getStart2() {
		return this.start;
	}
	
	public float randomValue() {
		// The result is uniform in [start, end); start greater than end also works and goes
		// downward.
		return (float)(this.getStart2() + Math.random() * (this.getEnd2() - this.getStart2()));
	}

	@Override
	public String toString() {
		return "getStart()=" + this.getStart2() + ", getEnd()=" + this.getEnd2();
	}
	
	public float getCenter() {
		// The midpoint of start and end, e.g. 2..6 gives 4.
		return this.getStart2() + (this.getEnd2() - this.getStart2()) / 2;
	}

	
}
