/*
 * Extends the error/source entity with a date, kept both as the raw "value" string from JSON and
 * as the long that DateUtils.parseDate returns for it. toJson writes the raw string back, not the
 * long.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;
import s.a.i0.time.DateUtils;

public final class YoDate extends YoDataEntity {

    public long value;
    private String dateString;

    public final void setDate(YoDate p) {
        Intrinsics.checkParameterIsNotNull(p, "p");
        this.value = p.value;
        this.error = p.error;
        this.source = p.source;
    }

    @Override
    public String toString() {
        return Intrinsics.stringPlus(DateUtils.formatDate(this.value), (Object) "");
    }

    @Override
    public void clear() {
        super.clear();
        this.value = 0;
    }

    @Override
    public void reflectJson(JSONObject jo) {
        super.reflectJson(jo);
        String str = JsonUtil.getString(jo, "value");
        this.dateString = str;
        // A missing "value" gives 0 without calling the parser.
        this.value = str != null ? DateUtils.parseDate(str) : 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        JsonUtil.putString(jo, "value", this.dateString);
        return jo;
    }
}
