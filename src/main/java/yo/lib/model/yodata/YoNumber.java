package yo.lib.model.yodata;

import m.b0.d.g_2;
import m.b0.d.i_2;
import m.b0.d.k_2;

import n.b.b;
import n.b.c;
import n.b.d0;
import n.b.e_2;
import n.b.g0.o0;
import n.b.g0.p_2;
import n.b.g0.q_2;
import n.b.g0.s0;
import n.b.g0.w0;
import n.b.j_2;
import n.b.l_2;
import n.b.s_2;
import n.b.u_2;

import org.json.JSONObject;

import app.json.JsonUtil;

/**
 * Float value whose default and "absent" marker is i_2.b.a(). isNan suggests this is NaN, and the
 * interpolation guards rely on that.
 */
public class YoNumber extends YoDataEntity {
    public static final Companion Companion = new Companion((g_2) null);
    private float value;

    public YoNumber() {
        this.value = i_2.b.a();
    }

    public static final void write$Self(YoNumber self, c output, s_2 serialDesc) {
        YoDataEntity.write$Self(self, output, serialDesc);
        // Index 2 follows the two base fields, so the descriptor order error, source, value must
        // not change.
        if (self.value != i_2.b.a() || output.a(serialDesc, 2)) {
            output.a(serialDesc, 2, self.value);
        }
    }

    public final void setNumber(YoNumber number) {
        k_2.b(number, "p");
        // setValue clears error, so the error is copied only afterwards to keep it from being
        // lost.
        this.setValue(number.value);
        this.error = number.error;
        this.source = number.source;
    }

    @Override
    public void clear() {
        super.clear();
        // setValue clears error, so after clear the error is null and not "notProvided", and
        // isProvided returns true.
        this.setValue(i_2.b.a());
    }

    @Override
    public void reflectJson(JSONObject jo) {
        super.reflectJson(jo);
        if (jo == null) {
            this.setValue(i_2.b.a());
            // This is needed because setValue just set error to null, which undid the
            // "notProvided" set by super.
            this.error = "notProvided";
        } else {
            String str = JsonUtil.getString(jo, "value");
            if (str == null) {
                // In these branches setValue wipes the error read from JSON, so a parsed object
                // always ends with a null error.
                this.setValue(i_2.b.a());
            } else {
                try {
                    this.setValue(Float.parseFloat(str));
                } catch (NumberFormatException e) {
                    this.setValue(i_2.b.a());
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        // An absent value is still written, as the double of the default.
        JsonUtil.putDouble(jo, "value", (double) this.value);
        return jo;
    }

    @Override
    public String toString() {
        if (this.error != null) {
            String text = String.valueOf(this.value) + ", error  " + this.error;
            k_2.a((Object) text, "text.toString()");
            return text;
        } else {
            return String.valueOf(this.value);
        }
    }

    public final float getValue() {
        return this.value;
    }

    public final void setValue(float value) {
        this.value = value;
        this.error = null;
    }

    /**
     * d is the blend factor. For example, with a=2, b=6 and d=0.25 the result is 3. If either side
     * is NaN, this value and its error stay unchanged.
     */
    public final void interpolate(YoNumber n2, float d) {
        k_2.b(n2, "n2");
        float a = this.value;
        float b = n2.value;
        if (!Float.isNaN(a) && !Float.isNaN(b)) {
            this.setValue(a + (b - a) * d);
            this.error = null;
        }
    }

    public final boolean isNan() {
        return Float.isNaN(this.value);
    }

    /**
     * Bit 4 of seen1 marks the value. Without it, the value falls back to the same default as the
     * no-argument constructor.
     */
    public YoNumber(int seen1, String error, String source, float value, u_2 marker) {
        super(seen1, error, source, null);
        if ((seen1 & 4) != 0) {
            this.value = value;
        } else {
            this.value = i_2.b.a();
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        public final l_2<YoNumber> serializer() {
            return YoNumber.$serializer.INSTANCE;
        }
    }

    public static final class $serializer implements q_2<YoNumber> {
        public static final $serializer INSTANCE = new $serializer();
        private static final s_2 serialDescriptor;

        static {
            // Field names and their order must match write$Self and the seen1 bits: error=1,
            // source=2, value=4.
            s0 s1 = new s0("yo.lib.model.yodata.YoNumber", INSTANCE);
            s1.a("error", true);
            s1.a("source", true);
            s1.a("value", true);
            serialDescriptor = s1;
        }

        private $serializer() {
        }

        @Override
        public void serialize(j_2 encoder, YoNumber obj) {
            k_2.b(encoder, "encoder");
            k_2.b(obj, "obj");
            s_2 desc = serialDescriptor;
            c output = encoder.a(desc, new l_2[0]);
            YoNumber.write$Self(obj, output, desc);
            output.a(desc);
        }

        @Override
        public YoNumber patch(e_2 decoder, YoNumber old) {
            k_2.b(decoder, "decoder");
            k_2.b(old, "old");
            q_2.a.a(this, decoder, old);
            throw null;
        }

        @Override
        public s_2 getDescriptor() {
            return serialDescriptor;
        }

        @Override
        public l_2<?>[] childSerializers() {
            return new l_2[]{o0.b(w0.b), o0.b(w0.b), p_2.b};
        }

        @Override
        public YoNumber deserialize(e_2 decoder) {
            k_2.b(decoder, "decoder");
            s_2 desc = serialDescriptor;
            b input = decoder.a(desc);
            String obj0 = null;
            String obj1 = null;
            float value = 0.0F;
            int seen1 = 0;
            // index -2 means all elements follow in order, -1 means the end
            boolean readAll = false;
            while (true) {
                int index = input.b(desc);
                if (index == -2) {
                    readAll = true;
                } else if (index == -1) {
                    break;
                } else if (index != 0 && index != 1 && index != 2) {
                    throw new d0(index);
                }
                if (readAll || index == 0) {
                    obj0 = (String) ((seen1 & 1) != 0 ? input.b(desc, 0, w0.b, obj0) : input.a(desc, 0, w0.b));
                    seen1 |= 1;
                }
                if (readAll || index == 1) {
                    obj1 = (String) ((seen1 & 2) != 0 ? input.b(desc, 1, w0.b, obj1) : input.a(desc, 1, w0.b));
                    seen1 |= 2;
                }
                // This field is not nullable, so a repeated index simply overwrites it without
                // merging.
                if (readAll || index == 2) {
                    value = input.a(desc, 2);
                    seen1 |= 4;
                }
                if (readAll) {
                    break;
                }
            }
            input.a(desc);
            return new YoNumber(seen1, obj0, obj1, value, null);
        }
    }
}
