package dragonBones;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.sprite.SpriteTree;

/**
 * Stand-in for the DragonBones factory: builds the armatures of one skeleton (the DragonBones
 * JSON: "frameRate", "armature": [{"name", "bone": [{"name", "display"}], "animation": [{"name",
 * "duration" in frames}]}]); a bone shows the sprite tree's symbol of its display name (else its own name) when there is one.
 */
public class ArmatureFactory {
	public boolean includePivot;
	public SpriteTree spriteTree;
	private final JSONObject skeleton;
	private final float scale;

	public ArmatureFactory(JSONObject skeleton, float scale) {
		this.skeleton = skeleton;
		this.scale = scale;
	}

	public Armature buildArmature(String name) {
		JSONArray armatures = skeleton.optJSONArray("armature");
		for (int i = 0; armatures != null && i < armatures.length(); i++) {
			JSONObject data = armatures.optJSONObject(i);
			if (!name.equals(data.optString("name"))) continue;
			float frameRate = (float) skeleton.optDouble("frameRate", 24);
			HashMap<String, Float> animations = new HashMap<>();
			JSONArray list = data.optJSONArray("animation");
			for (int j = 0; list != null && j < list.length(); j++) {
				animations.put(list.optJSONObject(j).optString("name"), (float) list.optJSONObject(j).optDouble("duration", 0) / frameRate);
			}
			Armature armature = new Armature(name, animations);
			DisplayContainer display = (DisplayContainer) armature.getDisplay();
			display.setScaleX(scale);
			display.setScaleY(scale);
			JSONArray bones = data.optJSONArray("bone");
			for (int j = 0; bones != null && j < bones.length(); j++) {
				String boneName = bones.optJSONObject(j).optString("name");
				String symbol = bones.optJSONObject(j).optString("display", boneName);
				DisplayObject art = spriteTree != null ? spriteTree.build(symbol) : null;
				DisplayObject bone = art != null ? art : new DisplayContainer();
				bone.name = boneName;
				display.addChild(bone);
			}
			return armature;
		}
		return null;
	}
}
