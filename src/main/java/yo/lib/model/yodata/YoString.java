/*
 * Text item on the error/source entity. The string lives in a private field, read from the JSON
 * "value" key and written back under the same key.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

public class YoString extends YoDataEntity {

    private String myValue;

    public YoString() {
    }

    public final void setString(YoString p) {
        Intrinsics.checkParameterIsNotNull(p, "p");
        this.myValue = p.getValue();
        this.error = p.error;
        this.source = p.source;
    }

    @Override
    public void clear() {
        super.clear();
        this.myValue = null;
    }

    @Override
    public void reflectJson(JSONObject jo) {
        super.reflectJson(jo);
        // A null object leaves str null, so the value is cleared along with the base fields
        // without calling JsonUtil.
        String str = null;
        if (jo != null) {
            str = JsonUtil.getString(jo, "value");
        }
        this.myValue = str;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        JsonUtil.putString(jo, "value", this.myValue);
        return jo;
    }

    @Override
    public String toString() {
        // stringPlus turns a null value into the text "null".
        return Intrinsics.stringPlus(this.myValue, (Object) "");
    }

    public final String getValue() {
        return this.myValue;
    }

    /**
     * Setting error to null makes isProvided true, even when the new string is null.
     */
    public final void setValue(String str) {
        this.myValue = str;
        this.error = null;
    }
}
