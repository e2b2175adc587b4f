/*
 * Integer item on top of the error/source entity, read from a JSON "value" string and written back
 * as an int. setValue and interpolate mark it as provided by setting error to null.
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.json.JsonUtil;

public final class YoInt extends YoDataEntity {
    public int value;

    public final void setNumber(YoInt p) {
        Intrinsics.checkParameterIsNotNull(p, "p");
        value = p.getValue();
        this.error = p.error;
        this.source = p.source;
    }

    @Override
    public void clear() {
        super.clear();
        value = 0;
    }

    @Override
    public void reflectJson(JSONObject jo) {
        super.reflectJson(jo);
        if (jo == null) {
            value = 0;
            return;
        }
        // A missing key, a null object or text that Integer.parseInt rejects (such as "2.5") all
        // give 0, so 0 cannot be told apart from bad input.
        String str = JsonUtil.getString(jo, "value");
        if (str == null) {
            value = 0;
            return;
        }
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            value = 0;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        JsonUtil.putInt(jo, "value", value);
        return jo;
    }

    @Override
    public String toString() {
        // Value 3 with error "notProvided" gives "3, error  notProvided". Without an error the
        // value is printed as a float, so 3 becomes "3.0".
        if (error != null) {
            return new StringBuilder(value + "").append(", error  ").append(error).toString();
        }
        return String.valueOf((float) value);
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        this.value = value;
        this.error = null;
    }

    /**
     * Linear blend toward n2: alpha 0 keeps this value and alpha 1 gives n2's. For example, 10
     * toward 20 with alpha 0.25 gives 12.5, truncated to 12.
     */
    public final void interpolate(YoInt n2, float alpha) {
        Intrinsics.checkParameterIsNotNull(n2, "n2");
        float a = (float) value;
        float b = (float) n2.getValue();
        if (!Float.isNaN(a) && !Float.isNaN(b)) {
            int result = (int) (a + (alpha * (b - a)));
            this.value = result;
            this.error = null;
        }
    }
}
