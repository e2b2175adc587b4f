/*
 * Mist entity that adds a type string to the base data entity, carried through clear, JSON read
 * and write, and copy.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class Mist extends YoDataEntity {
    public String type;

    public void clear() {
        super.clear();
        this.type = null;
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        // A null JSON object sets type to null instead of keeping the old value.
        this.type = jSONObject != null ? JsonUtil.getString(jSONObject, "type") : null;
    }

    /**
     * Copies the base entity data and then the type from another instance.
     */
    public final void setContent(Mist mist) {
        Intrinsics.checkParameterIsNotNull(mist, "p");
        super.setDataEntity(mist);
        this.type = mist.type;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putString(json, "type", this.type);
        return json;
    }

    public String toString() {
        // Prints only the type, not the base fields.
        return "type=" + this.type;
    }
}
