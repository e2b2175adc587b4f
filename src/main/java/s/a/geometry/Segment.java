package s.a.geometry;

import engine.display.Point2;

public class Segment {

    public Point2 start;
    public Point2 end;
    
    /**
     * NaN coordinates are replaced by 0 so that lengths and angles computed later stay finite.
     */
    public Segment(float x1, float y1, float x2, float y2) {
    	if (Float.isNaN(x1)) {
			x1 = 0;
		}
    	if (Float.isNaN(y1)) {
			y1 = 0;
		}
    	if (Float.isNaN(x2)) {
			x2 = 0;
		}
    	if (Float.isNaN(y2)) {
			y2 = 0;
		}
        this.start = new Point2(x1, y1);
        this.end = new Point2(x2, y2);
    }
    
    public void setEnd(float x, float y) {
    	this.end.setX(x);
    	this.end.setY(y);
    }
    
    public void setStart(float x, float y) {
    	this.start.setX(x);
    	this.start.setY(y);
	}

    /**
     * Delta x
     */
    public float getDx() {
        return end.getX() - start.getX();
    }

    /**
     * Delta y
     */
    public float getDy() {
        return end.getY() - start.getY();
    }
    
    /**
     * @return the length of the segment
     */
    public float getLength() {
        float dx = getDx();
        float dy = getDy();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    /**
     * Return the segment as a string to present the coordinates.
     */
    public String toString() {
        return "start=" + start + ", end=" + end;
    }

    /**
     * Returns the angle of the segment
     * @return angle in degrees
     */
    public float getAngle() {
        // Returns degrees in the range -180 to 180. A zero-length segment divides 0 by 0 here,
        // giving NaN.
        float dy = getDy();
        float dx = getDx();
        float l = getLength();
        return (float) (
        		Math.atan2(dy / l, dx / l) // angle from the x axis
        		* 180 / Math.PI);
    }
    
}
