/*
 * Keeps a texture atlas with its symbol JSON, and builds display objects from it on request. build
 * looks up a symbol and walks its node tree recursively. Leaves become sprites cut from the shared
 * texture, and other nodes become containers of their built children. Each call builds new
 * objects, so two builds of one symbol never share a node.
 */
package rs.lib.gl.sprite;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sprite.BaseTexture;
import app.sprite.Sprite;
import app.sprite.Texture;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import engine.display.Rectangle;

/**
 * A texture atlas with the symbols built from it. A symbol is a tree of nodes: a node with a
 * "frame" [x, y, width, height] of the texture is a sprite, any other a container of its
 * "children"; each child has its "name" and its "x" and "y" in the parent.
 */
public class SpriteTree {
	private final BaseTexture texture;
	private final JSONObject symbols;

	public SpriteTree(BaseTexture texture, JSONObject symbols) {
		this.texture = texture;
		this.symbols = symbols;
	}

	public BaseTexture getTexture() {
		return texture;
	}

	/**
	 * A new display object of the symbol, or null when the tree has no such symbol.
	 */
	public DisplayObject build(String symbol) {
		// optJSONObject gives null both for a missing key and for a value that is not an object,
		// so both return null here.
		JSONObject node = symbols.optJSONObject(symbol);
		return node == null ? null : buildNode(node);
	}

	public DisplayObject buildDobForKey(String symbol) {
		return build(symbol);
	}

	public DisplayObject buildDisplayObject(String symbol) {
		return build(symbol);
	}

	private DisplayObject buildNode(JSONObject node) {
		JSONArray frame = node.optJSONArray("frame");
		DisplayObject result;
		if (frame != null) {
			// A frame is read as x, y, width, height. A missing or non-numeric entry becomes NaN
			// through optDouble.
			result = new Sprite(new Texture(texture, new Rectangle((float) frame.optDouble(0), (float) frame.optDouble(1), (float) frame.optDouble(2), (float) frame.optDouble(3))));
		} else {
			DisplayContainer container = new DisplayContainer();
			JSONArray children = node.optJSONArray("children");
			// A node without "children" becomes an empty container.
			for (int i = 0; children != null && i < children.length(); i++) {
				container.addChild(buildNode(children.optJSONObject(i)));
			}
			result = container;
		}
		// Name, x and y are set on every node, leaf or container alike. Missing values become a
		// null name and a position of 0, 0.
		result.name = node.optString("name", null);
		result.setX((float) node.optDouble("x", 0));
		result.setY((float) node.optDouble("y", 0));
		return result;
	}
}
