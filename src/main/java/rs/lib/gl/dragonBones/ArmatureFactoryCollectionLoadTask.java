/*
 * Collects skeleton names, each with its scale, before the task starts. On start it reads each
 * skeleton's JSON from the assets in order and builds one factory per skeleton. If every skeleton
 * loads, the task finishes with the collection as its result; the first failure ends the task in
 * error and the result stays null.
 */
package rs.lib.gl.dragonBones;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.AppException;
import app.core.RsSystemContext;
import dragonBones.ArmatureFactory;
import task.Task2;

/**
 * Loads skeletons (DragonBones JSON, <folder>/<name>.json in the assets) into armature factories
 * at a scale; the result is the collection of them.
 */
public class ArmatureFactoryCollectionLoadTask extends Task2 {
	private final String folder;
	/**
	 * names and scales are parallel lists: entry i of each belongs to the same skeleton.
	 */
	private final ArrayList<String> names = new ArrayList<>();
	private final ArrayList<Float> scales = new ArrayList<>();
	private ArmatureFactoryCollection result;

	public ArmatureFactoryCollectionLoadTask(String folder) {
		this.folder = folder;
	}

	public void loadSkeletons(String[] skeletons, float scale) {
		for (String name : skeletons) {
			names.add(name);
			scales.add(scale);
		}
	}

	public void addArmatures(String[] skeletons, float scale) {
		loadSkeletons(skeletons, scale);
	}

	public ArmatureFactoryCollection getResult() {
		return result;
	}

	@Override
	protected void doStart() {
		ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
		for (int i = 0; i < names.size(); i++) {
			// A name with a folder of its own (a path) is read from there.
			String path = (names.get(i).contains("/") ? names.get(i) : folder + "/" + names.get(i)) + ".json";
			try (InputStream in = RsSystemContext.getInstance().getAssets().open(path)) {
				JSONObject skeleton = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				// The key is the text after the last slash, so two skeletons with the same last
				// part share a key and the later one wins.
				collection.put(names.get(i).substring(names.get(i).lastIndexOf('/') + 1), new ArmatureFactory(skeleton, scales.get(i)));
			} catch (Exception e) {
				// Any failure, whether open, read, parse or factory, ends the task in error.
				// Skeletons after it are not read.
				errorFinish(new AppException("error", "skeleton not loaded, path=" + path + ", " + e));
				return;
			}
		}
		// With no names at all, the task finishes with an empty collection.
		result = collection;
		done();
	}
}
