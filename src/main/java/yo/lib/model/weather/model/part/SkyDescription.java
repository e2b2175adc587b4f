/*
 * Sky description text with a no-translate flag kept next to the base string. The flag is stored
 * in JSON as no_translate and survives a copy, while clear resets it to false.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.yodata.YoString;

public final class SkyDescription extends YoString {
    private boolean isNoTranslate;

    public void clear() {
        super.clear();
        this.isNoTranslate = false;
    }

    public final boolean isNoTranslate() {
        return this.isNoTranslate;
    }

    public void reflectJson(JSONObject jSONObject) {
        super.reflectJson(jSONObject);
        // A null object gives false without parsing; otherwise the flag comes from the
        // no_translate string.
        this.isNoTranslate = jSONObject != null && StringUtil.INSTANCE.parseBoolean(JsonUtil.getString(jSONObject, "no_translate"));
    }

    public final void setContent(SkyDescription skyDescription) {
        Intrinsics.checkParameterIsNotNull(skyDescription, "d");
        super.setString(skyDescription);
        this.isNoTranslate = skyDescription.isNoTranslate;
    }

    public final void setNoTranslate(boolean isNoTranslate) {
        this.isNoTranslate = isNoTranslate;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putBoolean(json, "no_translate", this.isNoTranslate);
        return json;
    }

    public String toString() {
        // Appends the flag after a space, so the base text is followed by " true" or " false".
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(' ');
        sb.append(this.isNoTranslate);
        String text = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull((Object) text, "b.toString()");
        return text;
    }
}
