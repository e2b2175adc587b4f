/*
 * Produces a text tree of a display hierarchy for debugging. Each node gets one line, indented two
 * spaces per level, showing its name or type and position, plus only those properties that differ
 * from their defaults. The tree is walked depth-first through container children in order. A null
 * root gives null.
 */
package rs.lib.gl.util;

import java.math.BigDecimal;

import app.core.AppConfig;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import app.sprite.MovieClip;
import app.sprite.Sprite;
import engine.ui.text.TextSprite;
import rs.lib.gl.actor.Actor;

public class DisplayDump {

    public static String dump(DisplayObject o) {
        if (o == null) return null;
        String s = dumpNode(o, "", 1);

        return s;
    }

    private static String dumpNode(DisplayObject o, String depthStr, float depth) {
        String s = "";

        s += depthStr;

        if (!o.isVisible()) s += "[INVISIBLE]";

        String name = o.name;
        boolean isMovie = (o instanceof MovieClip);
        if (isMovie) s += "[MovieClip] ";

        // Unnamed text sprites are labelled by their quoted text. Any other unnamed node falls
        // back to its class name.
        if (o instanceof TextSprite && name == null) {
            name = "[txt] \"" + ((TextSprite) o).getText() + "\"";
        }

        if (name == null) {
            name = o.getClass().getName();
        }

        // BigDecimal prints the exact float value without exponent notation. It throws for NaN or
        // infinite coordinates, which is reported here, and the line then goes on without the name
        // and position.
        try {
            s += name
                    + ", x=" + new BigDecimal(o.getX()).toString()
                    + ", y=" + new BigDecimal(o.getY()).toString();
        } catch (RuntimeException re) {
            AppConfig.error(re.toString() + "\n o.x=" + o.getX() + ", o.y=" + o.getY() + ", name=" + name);
        }

        if (o instanceof Sprite) {
            Sprite spr = (Sprite) o;
            s += ", width=" + spr.getWidth() + ", height=" + spr.getHeight();
        }
        if (o.getPivotX() != 0 || o.getPivotY() != 0) {
            s += ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
        }
        // Both NaN and zero rotations are left out.
        if (!Float.isNaN(o.getRotation()) && o.getRotation() != 0) {
            // The rotation in degrees.
            s += ", angle=" + o.getRotation() * 180 / Math.PI;
        }

        if (o instanceof Actor) {
            Actor actor = (Actor) o;
            s += ", actor.z=" + actor.getWorldZ();
        }

        if (!Float.isNaN(o.pseudoZ)) s += ", pseudoZ=" + o.pseudoZ;

        if (o instanceof RsBox) {
            RsBox box = (RsBox) o;
            s += ", size: " + box.getWidth() + ", " + box.getHeight();
        }

        if (isMovie) {
            MovieClip mc = (MovieClip) o;
            s += ", currentFrame=" + mc.getCurrentFrame() + ", numFrames=" + mc.getNumFrames();
        }

        if (o.getAlpha() != 1) {
            s += ", alpha=" + o.getAlpha();
        }

        float scaleX = o.getScaleX();
        float scaleY = o.getScaleY();
        // The scale goes on its own line at the same indent as the node.
        if (scaleX != 1 || scaleY != 1) {
            s += "\n" + depthStr + "scaleX=" + scaleX + ", scaleY=" + scaleY;
        }
        s += "\n";

        // Each child is dumped with two more spaces of indent, so the nesting shows as
        // indentation.
        if (o instanceof DisplayContainer) {
            DisplayContainer dc = (DisplayContainer) o;
            for (DisplayObject child : dc.getChildren()) {
                s += dumpNode(child, depthStr + "  ", depth + 1);
            }
        }

        return s;
    }

}
