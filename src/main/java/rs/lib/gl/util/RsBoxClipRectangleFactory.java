/*
 * Lazy initializer for RsBox's clip rectangle; each invoke returns a new Rectangle, and the Kotlin
 * lazy keeps the first one.
 */
package rs.lib.gl.util;

import engine.display.Rectangle;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RsBoxClipRectangleFactory extends Lambda<Rectangle> implements Function0<Rectangle> {
	public static final RsBoxClipRectangleFactory INSTANCE = new RsBoxClipRectangleFactory();

	RsBoxClipRectangleFactory() {
		super(0);
	}

	@Override
	public final Rectangle invoke() {
		return new Rectangle();
	}
}
