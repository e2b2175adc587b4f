package yo.lib.model.yodata;

import m.b0.d.g_2;
import m.b0.d.k_2;

import n.b.b;
import n.b.c;
import n.b.d0;
import n.b.e_2;
import n.b.g0.o0;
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
 * Base for weather data values that carry an error tag and a source. An error of "notProvided"
 * marks an empty value, while null means a value was set by code.
 */
public class YoDataEntity {
    public static final Companion Companion = new Companion(null);
    /**
     * "notProvided" is both the cleared state and the serialization default, so write$Self skips
     * it and the decoding constructor restores it.
     */
    public String error = "notProvided";
    public String source;

    public YoDataEntity() {
    }

    public void clear() {
        this.error = "notProvided";
        this.source = null;
    }

    /**
     * True for any other error, null included, so a value set through a subclass setter counts as
     * provided.
     */
    public final boolean isProvided() {
        return !k_2.a((Object) this.error, (Object) "notProvided");
    }

    /**
     * A null object resets to the empty state. Otherwise both fields take whatever JsonUtil
     * returns for their keys, with no fallback to "notProvided".
     */
    public void reflectJson(JSONObject jo) {
        if (jo == null) {
            this.error = "notProvided";
            this.source = null;
        } else {
            String str = JsonUtil.getString(jo, "error");
            this.error = str;
            this.source = JsonUtil.getString(jo, "source");
        }
    }

    public final void setDataEntity(YoDataEntity p) {
        k_2.b(p, "p");
        this.error = p.error;
        this.source = p.source;
    }

    /**
     * An empty value gives an empty object, so a round trip through reflectJson keeps
     * "notProvided" only if the reader treats a missing "error" that way.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        if (this.error != null && !k_2.a((Object) this.error, (Object) "notProvided")) {
            JsonUtil.putString(jo, "error", this.error);
            JsonUtil.putString(jo, "source", this.source);
        }
        return jo;
    }

    @Override
    public String toString() {
        return "YoDataEntity";
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        public final l_2<YoDataEntity> serializer() {
            return $serializer.INSTANCE;
        }
    }

    /**
     * A field is written only when it differs from its default (error "notProvided", source null)
     * or when output.a asks for defaults too. Any field left out must be restored by the decoding
     * constructor.
     */
    public static final void write$Self(YoDataEntity self, c output, s_2 serialDesc) {
        if (!k_2.a((Object) self.error, (Object) "notProvided") || output.a(serialDesc, 0)) {
            output.b(serialDesc, 0, w0.b, self.error);
        }
        if (!k_2.a((Object) self.source, (Object) null) || output.a(serialDesc, 1)) {
            output.b(serialDesc, 1, w0.b, self.source);
        }
    }

    public static final class $serializer implements q_2<YoDataEntity> {
        public static final $serializer INSTANCE;
        private static final s_2 serialDescriptor;

        static {
            $serializer $serializer = new $serializer();
            INSTANCE = $serializer;
            s0 s1 = new s0("yo.lib.model.yodata.YoDataEntity", $serializer);
            s1.a("error", true);
            s1.a("source", true);
            serialDescriptor = s1;
        }

        private $serializer() {
        }

        @Override
        public void serialize(j_2 encoder, YoDataEntity obj) {
            k_2.b(encoder, "encoder");
            k_2.b(obj, "obj");
            s_2 desc = getDescriptor();
            c output = encoder.a(desc, new l_2[0]);
            YoDataEntity.write$Self(obj, output, desc);
            output.a(desc);
        }

        @Override
        public YoDataEntity patch(e_2 decoder, YoDataEntity old) {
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
            return new l_2[]{o0.b(w0.b), o0.b(w0.b)};
        }

        /**
         * Collects fields in any order. seen1 records which ones arrived: bit 1 is error and bit 2
         * is source.
         */
        @Override
        public YoDataEntity deserialize(e_2 decoder) {
            k_2.b(decoder, "decoder");
            s_2 desc = getDescriptor();
            b input = decoder.a(desc);
            String obj0 = null;
            String obj1 = null;
            int seen1 = 0;
            // index -2 means all elements follow in order, -1 means the end
            boolean readAll = false;
            while (true) {
                int index = input.b(desc);
                if (index == -2) {
                    readAll = true;
                } else if (index == -1) {
                    break;
                } else if (index != 0 && index != 1) {
                    throw new d0(index);
                }
                if (readAll || index == 0) {
                    // A repeated index goes through input.b with the earlier value, so a duplicate
                    // key updates the field rather than being read fresh.
                    obj0 = (String) ((seen1 & 1) != 0 ? input.b(desc, 0, w0.b, obj0) : input.a(desc, 0, w0.b));
                    seen1 |= 1;
                }
                if (readAll || index == 1) {
                    obj1 = (String) ((seen1 & 2) != 0 ? input.b(desc, 1, w0.b, obj1) : input.a(desc, 1, w0.b));
                    seen1 |= 2;
                }
                if (readAll) {
                    break;
                }
            }
            input.a(desc);
            // Fields never seen fall back to their defaults in the seen1 constructor, not to the
            // nulls held here.
            return new YoDataEntity(seen1, obj0, obj1, null);
        }
    }

    /**
     * Used only by deserialization. The seen1 bits choose between the decoded value and the
     * default, so an explicitly decoded null error stays null.
     */
    public YoDataEntity(int seen1, String error, String source, u_2 marker) {
        this.error = (seen1 & 1) != 0 ? error : "notProvided";
        this.source = (seen1 & 2) != 0 ? source : null;
    }
}
