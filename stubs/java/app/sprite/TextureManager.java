/*
 * Stand-in for the renderer's texture manager (see Renderer): keeps the list of the textures that
 * the renderer made.
 */
package app.sprite;

import java.util.ArrayList;

public class TextureManager {
	private final Renderer renderer;
	private final ArrayList<BaseTexture> textures = new ArrayList<>();

	public TextureManager(Renderer renderer) {
		this.renderer = renderer;
	}

	public final Renderer getRenderer() {
		return renderer.isDisposed() ? null : renderer;
	}

	public final ArrayList<BaseTexture> getTextures() {
		return textures;
	}

	public final boolean isRegistered(BaseTexture texture) {
		return textures.contains(texture);
	}

	public final BaseTexture register(BaseTexture texture) {
		textures.add(texture);
		return texture;
	}
}
