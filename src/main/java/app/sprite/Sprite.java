/*
 * A display container that draws one texture region as a four-corner quad and keeps per-corner
 * position, color multiplier and color offset arrays, which are read back through the getters. The
 * constructor stores the texture, rejects a null texture except on a RootContainer, and applies
 * the base texture's hack scale to both axes. Width and height come from the frame size times
 * scale, while the size setters write corner positions and leave scale alone. updateColorTransform
 * merges the own and parent color transforms and copies the result into every corner.
 */
package app.sprite;

import java.util.ArrayList;
import app.color.ColorMatrix;
import engine.display.DisplayContainer;
import engine.display.Rectangle;

public class Sprite extends DisplayContainer {

	/**
	 * May be null only on a RootContainer; getWidth and getHeight call it directly, so they need a
	 * texture.
	 */
	private Texture texture;

	/**
	 * Eight floats, x then y for corners 0 to 3; null until setVertexPosition first runs.
	 */
	private float[] myVertices;

	/**
	 * RGBA multipliers, four per corner at corner*4; all 1 so colors start unchanged.
	 */
	private float[] myLights;
	/**
	 * RGBA offsets in the same layout as myLights; all 0 so nothing is added at first.
	 */
	private float[] myCovers;

	/**
	 * Read only by setWidth, where true makes the height follow the width change.
	 */
	private boolean keepAspectRatio;

	private int blendMode;

	public static final int BLEND_NORMAL = 0;
	public static final int BLEND_SCREEN = 1;

	// Texture filtering
	public static final int FILTER_DEFAULT = -1;
	public static final int FILTER_NEAREST = 0;
	public static final int FILTER_BILINEAR = 1;
	public static final int FILTER_TRILINEAR = 2;
	/**
	 * FILTER_DEFAULT defers to the base texture's setting; see getFiltering.
	 */
	private int filtering = FILTER_DEFAULT;

	/**
	 * Constructor
	 * @param texture
	 */
	public Sprite(final Texture texture) {
		// Keeps the hack scale applied.
		this(texture, false);
	}

	/**
	 * Constructor
	 * @param texture
	 */
	public Sprite(final Texture texture, final boolean disableHackScale) {

		// Initialize
		super();

		this.texture = texture;

		// Per-vertex color multipliers and offsets
		myLights = new float[]{
				1f, 1f, 1f, 1f,
				1f, 1f, 1f, 1f,
				1f, 1f, 1f, 1f,
				1f, 1f, 1f, 1f };
		myCovers = new float[]{
				0f, 0f, 0f, 0f,
				0f, 0f, 0f, 0f,
				0f, 0f, 0f, 0f,
				0f, 0f, 0f, 0f };

		// A texture is required unless this is the root container
		if(!(this instanceof RootContainer) && texture == null) {
			// The check runs after super(), so name and parent in the message hold whatever the
			// superclass constructor left.
			throw new RuntimeException("texture is null, name="+name+", parent="+(parent==null?"null":parent+"/"+parent.name));
		}

		// Enable
		blendMode = BLEND_NORMAL;
		myRenderable = true;

		// Apply hack scale
		if(this.texture != null && !disableHackScale) {
			// Both axes get the same factor, so getWidth and getHeight report frame size times the
			// hack scale.
			final float hackScale = this.texture.getBaseTexture().getHackScale();
			setScaleX(hackScale);
			setScaleY(hackScale);
		}
	}

	@Override
	protected void doAdded() {

		// Check
		if (texture != null) {
			final BaseTexture baseTexture = texture.getBaseTexture();
			// Adding a sprite whose base texture is not registered with its own manager fails
			// here; the message lists every registered texture's path and hash for comparison.
			if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
				// Compose textures
				String texturesText = "";
				final ArrayList<BaseTexture> baseTextures = baseTexture.getTextureManager().getTextures();
				for (int i = 0; i < baseTextures.size(); ++i) {
					final BaseTexture tex = baseTextures.get(i);
					texturesText += "texture, path=" + tex.getPath() + ", hash=" + tex.hashCode() + "\n";
				}
				// Compose exception text
				String exceptionText = "texture is not registered" +
						", texture.path=" + baseTexture.getPath() +
						", disposed=" + baseTexture.isDisposed() +
						", baseTexture=" + baseTexture.hashCode();
				exceptionText += "\ntextures...\n" + texturesText;
				throw new RuntimeException(exceptionText);
			}
		}

		// The superclass's added handling runs only after the check passes.
		super.doAdded();
	}

	public final float[] debugGetCovers() {
		return myCovers;
	}

	public final float[] debugGetLights() {
		return myLights;
	}

	public final int getBlendMode() {
		return blendMode;
	}

	public final int getFiltering() {
		// Resolution order is own setting, then base texture setting, then FILTER_NEAREST; for
		// example own DEFAULT and base BILINEAR give BILINEAR.
		if(filtering == FILTER_DEFAULT) {
			if(texture == null) {
				return FILTER_NEAREST;
			} else {
				final BaseTexture baseTexture = texture.getBaseTexture();
				return baseTexture.getFiltering() != FILTER_DEFAULT ? baseTexture.getFiltering() : FILTER_NEAREST;
			}
		} else {
			return filtering;
		}
	}

	public float getHeight() {
		Rectangle frame = texture.getFrame();
		if(frame != null) {
			// abs keeps a mirrored sprite positive: frame height 32 with scaleY -2 gives 64.
			return Math.abs(getScaleY() * frame.getHeight());
		}
		// An unknown frame reports zero height.
		return 0;
	}

	public final boolean getKeepAspectRatio() {
		return keepAspectRatio;
	}

	public final float[] getMyCovers() {
		return myCovers;
	}

	public final float[] getMyLights() {
		return myLights;
	}

	public final float[] getMyVertices() {
		return myVertices;
	}

	public final Texture getTexture() {
		return texture;
	}

	public float getWidth() {
		Rectangle frame = texture.getFrame ();
		if(frame != null) {
			return Math.abs(getScaleX() * frame.getWidth());
		}
		return 0;
	}

	@Override
	public boolean hitTest(float x, float y) {
		if (super.hitTest(x, y)) {
			return true;
		}
		// These scaled sizes are used only when there is no texture or no frame.
		float width = getWidth();
		float height = getHeight();
		if (texture != null) {
			final Rectangle frame = texture.getFrame();
			if (frame != null) {
				// Test against the unscaled frame size
				width = frame.getWidth();
				height = frame.getHeight();
			}
		}
		// Both bounds are exclusive, so a point exactly on an edge, such as x = 0, misses.
		return (x > 0.0f && x < width) && (y > 0.0f && y < height);
	}

	public final void setBlendMode(final int blendMode) {
		this.blendMode = blendMode;
	}

	public final void setFiltering(final int filtering) {
		this.filtering = filtering;
	}

	public void setHeight(final float height) {
		// Width comes from getWidth, and all four corners are rewritten; scale is untouched, so
		// getHeight still reports the frame-based value.
		final float width = getWidth();
		setVertexPosition(0, 0f, 0f);
		setVertexPosition(1, width, 0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0f, height);
	}

	public final void setKeepAspectRatio(final boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public final void setMyCovers(final float[] myCovers) {
		this.myCovers = myCovers;
	}

	public final void setMyLights(final float[] myLights) {
		this.myLights = myLights;
	}

	public final void setMyVertices(final float[] myVertices) {
		this.myVertices = myVertices;
	}

	/**
	 * Set the size of a sprite in pixel
	 * @param width
	 * @param height
	 */
	public final void setSize(final float width, final float height) {
		// Corners go round the quad as origin, (width,0), (width,height), (0,height); scale is
		// unchanged, so getWidth and getHeight still report the frame-based size.
		setVertexPosition(0, 0f, 0f);
		setVertexPosition(1, width, 0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0f, height);
	}

	public final void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setVertexColor(final int index, final int RGB) {
		// Corner index 0 to 3 maps to slots index*4 onward; index 3 uses slots 12 to 15.
		final int i = index * 4;
		// For 0xFF8000 this gives 1.0, about 0.502 and 0; alpha becomes 1 and the offsets are
		// cleared, replacing any color transform on that corner.
		myLights[i+0] = ((RGB >>> 16) & 0xFF) / 255.0f;
		myLights[i+1] = ((RGB >> 8) & 0xFF) / 255.0f;
		myLights[i+2] = (RGB & 0xFF) / 255.0f;
		myLights[i+3] = 1.0f;
		myCovers[i + 0] = 0f;
		myCovers[i + 1] = 0f;
		myCovers[i + 2] = 0f;
		myCovers[i + 3] = 0f;
	}

	public final void setVertexColorTransform(final int index, final float[] colorMatrix) {
		// colorMatrix needs at least eight entries: four multipliers followed by four offsets.
		final int i = index * 4;
		myLights[i + 0] = colorMatrix[0];  // R
		myLights[i + 1] = colorMatrix[1];  // G
		myLights[i + 2] = colorMatrix[2];  // B
		myLights[i + 3] = colorMatrix[3];  // A
		myCovers[i + 0] = colorMatrix[4];  // R, covers.add
		myCovers[i + 1] = colorMatrix[5];  // G, covers.add
		myCovers[i + 2] = colorMatrix[6];  // B, covers.add
		myCovers[i + 3] = colorMatrix[7];  // A, covers.add
	}

	/**
	 * Set the x and y position of a vertex in pixel
	 * @param index
	 * @param x
	 * @param y
	 */
	public final void setVertexPosition(final int index, final float x, final float y) {
		// Allocated on first use; index must be 0 to 3.
		if (myVertices == null) myVertices = new float[8];
		myVertices[index * 2 + 0] = x;
		myVertices[index * 2 + 1] = y;
	}

	public void setWidth(final float width) {
		final float oldWidth = getWidth();
		// With keepAspectRatio, old width 100, height 50 and new width 200, scale is 2 and height
		// becomes 100; otherwise height stays. Corner 0 is not rewritten here.
		final float scale = keepAspectRatio && oldWidth != 0 ? width / oldWidth : 1;
		final float height = getHeight() * scale;
		setVertexPosition(1, width, 0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0f, height);
	}

	@Override
	public void updateColorTransform() {
		// Combine the own color transform with the parent's composite one
		float[] compositeColorTransform = parent != null ? parent.getCompositeColorTransform() : null;
		if (compositeColorTransform == null) {
			compositeColorTransform = myColorTransform;
			setCompositeColorTransform(null);
		} else if (myColorTransform == null) {
			// When the parent has a composite but this sprite has no own transform, the parent's
			// matrix is applied to the corners as it is.
			setCompositeColorTransform(null);
		} else {
			if (getCompositeColorTransform() == null) {
				// The stored composite matrix is created once as identity and handed to
				// ColorMatrix.multiply with the own and parent transforms; its result is what gets
				// applied.
				setCompositeColorTransform(ColorMatrix.newIdentity());
			}
			compositeColorTransform = ColorMatrix.multiply(myColorTransform, compositeColorTransform,
					getCompositeColorTransform());
		}
		// Cleared before the early return too, so a sprite without any transform is not
		// recomputed.
		myColorTransformInvalid = false;
		if (compositeColorTransform == null) {
			// With neither own nor parent transform, corner colors keep their previous values.
			return;
		}
		setVertexColorTransform(0, compositeColorTransform);
		setVertexColorTransform(1, compositeColorTransform);
		setVertexColorTransform(2, compositeColorTransform);
		setVertexColorTransform(3, compositeColorTransform);
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

}
