/*
 * Holds one RandomLandscape and moves its state to and from the "randomLandscape" object of the
 * shared options JSON. refresh reads from the read options, notifyChanged writes into the write
 * options, and update applies them. The lookup methods turn a location id into its LocationInfo
 * through the location manager, then map the special landscape ids to real ones.
 */
package yo.host;

import yo.lib.model.landscape.LandscapeRepository;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtil;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.repository.Options;

/**
 * The app's state that lives as long as the process: started once the host has loaded, refreshed
 * once the options are read. The random landscape and the landscape of each location join it with
 * the landscapes. The random landscape is kept in the options, under "randomLandscape":
 * notifyChanged writes it there, update saves the options.
 */
public final class AppState {
    private boolean started;
    private final RandomLandscape randomLandscape = new RandomLandscape(this);

    public void start() {
        started = true;
    }

    public void refresh() {
        JSONObject node = JsonUtil.getObject(Options.getRead().getJson(), "randomLandscape", true);
        // A JSONException from fromJson is rethrown unchecked, so a malformed node makes refresh
        // fail rather than go unnoticed.
        try {
            randomLandscape.fromJson(node);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RandomLandscape getRandomLandscape() {
        return randomLandscape;
    }

    /**
     * The random landscape changed: its state is written into the options, saved by the next
     * update().
     */
    public void notifyChanged() {
        Options options = Options.getWrite();
        // toJson fills the node inside the write options' JSON in place; nothing is saved until
        // update applies those options.
        randomLandscape.toJson(JsonUtil.getObject(options.getJson(), "randomLandscape", true));
        options.invalidate();
    }

    public void update() {
        Options.getWrite().apply();
    }

    /**
     * The landscape shown at the location (a location id, "#home" allowed): the one chosen for it,
     * the random landscape's current one for "#random", null when none is chosen ("#global").
     */
    public String resolveLandscapeId(String locationId) {
        String id = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
        // An id that does not resolve, or has no LocationInfo in the collection, gives null at
        // each step instead of throwing.
        yo.lib.model.location.LocationInfo info = id == null ? null : yo.lib.model.location.LocationInfoCollection.geti().get(id);
        String landscapeId = info == null ? null : info.findLandscapeId();
        // equals is called on the constants, so a null landscapeId passes both checks and null is
        // returned.
        if (LandscapeInfo.ID_RANDOM.equals(landscapeId)) {
            return randomLandscape.getCurrentId();
        }
        return LandscapeInfo.ID_GLOBAL.equals(landscapeId) ? null : landscapeId;
    }

    /**
     * The landscape id set for the location (a location id, "#home" allowed), "#random" and
     * "#global" as they stand; null when none is set.
     */
    public String findLandscapeId(String locationId) {
        String id = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
        yo.lib.model.location.LocationInfo info = id == null ? null : yo.lib.model.location.LocationInfoCollection.geti().get(id);
        return info == null ? null : info.findLandscapeId();
    }

    /**
     * The landscape to show for an id that findLandscapeId gave: the random landscape's current
     * one for "#random", the geo location's choice for "#global", the default landscape (the
     * village) when there is none.
     */
    public String resolveRandomId(String landscapeId) {
        // Unlike resolveLandscapeId, this method turns "#global" into the geo location's
        // landscape. Any null, including a random landscape with no current id, falls back to the
        // default.
        if (LandscapeInfo.ID_RANDOM.equals(landscapeId)) {
            landscapeId = randomLandscape.getCurrentId();
        } else if (LandscapeInfo.ID_GLOBAL.equals(landscapeId)) {
            // getGeoLocationInfo is used without a null check, so this branch needs geo location
            // info to be present.
            landscapeId = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo().getLandscape();
        }
        return landscapeId != null ? landscapeId : LandscapeRepository.DEFAULT_LANDSCAPE_ID;
    }
}
