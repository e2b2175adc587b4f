package rs.lib.gl.util;

import engine.display.DisplayContainer;
import engine.display.Rectangle;
import app.sprite.Sprite;
import rs.lib.gl.ui.Control;
import rs.lib.util.Utils;

/**
 * <p>Box made of three parts taken from the control: left, center and right.</p>
 * <p>You can also make it in vertical direction, simply set axis to vertical, then above said things are in vertical direction</p>
 * <p>The resulting control maintains the dimensions of left part and right part unscaled, scaling (stretching) the center part
 * to the dimension remaining after subtracting left part and right part sizes from the clip size.</p>
 *
 */
public class ThreePartBox extends ScalableObject {
    private Control control;
    private DisplayContainer leftPart;
    private DisplayContainer rightPart;
    private DisplayContainer centerPart;
    private float centerWidth;
    private float scale = 1;
	
	public ThreePartBox(Control control) {
		this(control, 1);
	}
	
	public ThreePartBox(Control control, float scale) {
		this.control = control;
		this.scale = scale;
		// Parts are stacked left, right, center, so the center is drawn on top.
		this.leftPart = new Sprite(control.getLeft());
		this.rightPart = new Sprite(control.getRight());
		this.centerPart = new Sprite(control.getCenter());
		this.addChild(this.leftPart);
		this.addChild(this.rightPart);
		this.addChild(this.centerPart);
	
		float lw = control.getLeftWidth();
		float rw = control.getRightWidth();
		Rectangle r = this.control.getLayout().getBounds();
		if (Utils.equalsNullSafe(control.getType(), Control.HORIZONTAL)) {
			// Center span is what remains of the control's bounds after both ends, e.g. 200 - 20 -
			// 30 = 150.
			this.centerWidth = (r.getWidth() - lw - rw);
			this.rightPart.setX(lw + this.centerWidth);
			this.centerPart.setX(lw);
		}
		else if (Utils.equalsNullSafe(control.getType(), Control.VERTICAL)) {
			this.centerWidth = (r.getHeight() - lw - rw);
			this.rightPart.setY(lw + this.centerWidth);
			this.centerPart.setY(lw);
		}
		// The box size is the control bounds times scale.
		this.setSize(r.getWidth()* scale, r.getHeight() * scale);
	}

	@Override
	protected void updateLayout() {
		Rectangle r = this.control.getLayout().getBounds();
		if (Utils.equalsNullSafe(this.control.getType(), Control.HORIZONTAL)) {
			float lw = this.control.getLeftWidth() * this.scale;
			float rw = this.control.getRightWidth() * this.scale;

			// Cross-axis stretch factor, e.g. height 60 with bounds height 30 and scale 1 gives 2.
			float sc = (float)(this.height / (r.getHeight() * this.scale));

			this.leftPart.setScaleX(1 * this.scale);
			this.leftPart.setScaleY(sc * this.scale);

			this.centerPart.setX(lw);
			// End parts keep their length; the center stretches to fill, e.g. width 300, ends 20
			// and 30, center 150 gives 250/150.
			this.centerPart.setScaleX((this.width - lw - rw) / (this.centerWidth * this.scale) * this.scale);
			this.centerPart.setScaleY(sc * this.scale);

			this.rightPart.setX(this.width - rw);
			this.rightPart.setScaleX(1 * this.scale);
			this.rightPart.setScaleY(sc * this.scale);
		}
		else if (Utils.equalsNullSafe(this.control.getType(), Control.VERTICAL)) {
			float lw = this.control.getLeftWidth() * this.scale;
			float rw = this.control.getRightWidth() * this.scale;

			float sc = (float)(this.width / (r.getWidth() * this.scale));

			this.leftPart.setScaleX(sc * this.scale);
			// The vertical left part also takes this box's own y scale.
			this.leftPart.setScaleY(1 * this.getScaleY() * this.scale);

			this.centerPart.setY(lw);
			this.centerPart.setScaleX(sc * this.scale);
			this.centerPart.setScaleY((this.height - lw - rw) / (this.centerWidth * this.scale) * this.scale);

			this.rightPart.setY(this.height - rw);
			this.rightPart.setScaleX(sc * this.scale);
			this.rightPart.setScaleY(1 * this.scale);
		}
	}
}
