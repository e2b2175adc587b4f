/*
 * Holds a data item's error text and source. The string "notProvided" in error marks that nothing
 * was supplied. The two fields travel by two separate routes: reflectJson and toJson exchange them
 * with org.json objects through JsonUtil, and the kotlinx.serialization pieces
 * (Companion.serializer, the $serializer singleton, write$Self and the seen-mask constructor)
 * encode and decode the same fields. Each subclass's clear, reflectJson and toJson call the
 * version here first and then handle their own "value".
 */
package yo.lib.model.yodata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;


import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

import org.json.JSONObject;

import app.json.JsonUtil;

public class YoDataEntity {
    public static final Companion Companion = new Companion(null);
    /**
     * The "notProvided" sentinel is the default. clear, reflectJson, isProvided, write$Self and
     * the seen-mask constructor all set or compare this exact string, so changing it in one place
     * alone would put them out of step.
     */
    public String error = "notProvided";
    /**
     * Null is the default, and write$Self omits the element while it stays null.
     */
    public String source;

    public YoDataEntity() {
    }

    /**
     * Restores both defaults, so isProvided returns false afterwards.
     */
    public void clear() {
        this.error = "notProvided";
        this.source = null;
    }

    /**
     * Any error other than the sentinel counts as provided, including null, which the subclasses'
     * setValue methods store.
     */
    public final boolean isProvided() {
        return !Intrinsics.areEqual((Object) this.error, (Object) "notProvided");
    }

    /**
     * A null object resets to the unprovided state. Otherwise both fields are overwritten with
     * what JsonUtil returns, so no earlier value survives the call.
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

    /**
     * Copies the two base fields from p. A null p makes the Kotlin intrinsic throw before anything
     * is changed.
     */
    public final void setDataEntity(YoDataEntity p) {
        Intrinsics.checkParameterIsNotNull(p, "p");
        this.error = p.error;
        this.source = p.source;
    }

    /**
     * An empty value writes its "notProvided" error too, because reflectJson reads a missing
     * "error" as a provided value.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // With error null nothing is written at all, so source is dropped too and the object stays
        // empty.
        if (this.error != null) {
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

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Hands out the shared $serializer singleton.
         */
        public final KSerializer<YoDataEntity> serializer() {
            return $serializer.INSTANCE;
        }
    }

    /**
     * Each element is written only when it differs from its default ("notProvided" or null), or
     * when the encoder asks for defaults. YoNumber.write$Self calls this first and then writes
     * index 2, so these indices must stay 0 and 1.
     */
    public static final void write$Self(YoDataEntity self, CompositeEncoder output, SerialDescriptor serialDesc) {
        if (!Intrinsics.areEqual((Object) self.error, (Object) "notProvided") || output.shouldEncodeElementDefault(serialDesc, 0)) {
            output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer.INSTANCE, self.error);
        }
        if (!Intrinsics.areEqual((Object) self.source, (Object) null) || output.shouldEncodeElementDefault(serialDesc, 1)) {
            output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, self.source);
        }
    }

    public static final class $serializer implements GeneratedSerializer<YoDataEntity> {
        public static final $serializer INSTANCE;
        private static final SerialDescriptor serialDescriptor;

        static {
            // INSTANCE is assigned before the descriptor is built because the descriptor takes
            // this serializer as its generated-serializer argument.
            $serializer $serializer = new $serializer();
            INSTANCE = $serializer;
            PluginGeneratedSerialDescriptor s1 = new PluginGeneratedSerialDescriptor("yo.lib.model.yodata.YoDataEntity", $serializer, 2);
            // Both elements are marked optional, so a decoder accepts input that leaves either
            // out.
            s1.addElement("error", true);
            s1.addElement("source", true);
            serialDescriptor = s1;
        }

        private $serializer() {
        }

        @Override
        public void serialize(Encoder encoder, YoDataEntity obj) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(obj, "obj");
            SerialDescriptor desc = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            YoDataEntity.write$Self(obj, output, desc);
            output.endStructure(desc);
        }


        @Override
        public SerialDescriptor getDescriptor() {
            return serialDescriptor;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // Both children are nullable strings, in the same order as the descriptor's elements.
            return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
        }

        @Override
        public YoDataEntity deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor desc = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String obj0 = null;
            String obj1 = null;
            // Bit 1 marks a decoded error and bit 2 a decoded source. The constructor uses this
            // mask to tell an absent element from one decoded as null.
            int seen1 = 0;
            // index -2 means all elements follow in order, -1 means the end
            boolean readAll = false;
            while (true) {
                int index = input.decodeElementIndex(desc);
                if (index == -2) {
                    readAll = true;
                } else if (index == -1) {
                    break;
                } else if (index != 0 && index != 1) {
                    throw new UnknownFieldException(index);
                }
                if (readAll || index == 0) {
                    // If the element was already seen, its earlier value is passed as the one to
                    // update; otherwise null is passed.
                    obj0 = (String) ((seen1 & 1) != 0 ? input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, obj0) : input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, null));
                    seen1 |= 1;
                }
                if (readAll || index == 1) {
                    obj1 = (String) ((seen1 & 2) != 0 ? input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, obj1) : input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, null));
                    seen1 |= 2;
                }
                // In sequential mode each element is read once in order, so a single pass ends the
                // loop.
                if (readAll) {
                    break;
                }
            }
            input.endStructure(desc);
            // Input holding only "source": "x" gives seen1 = 2, so error keeps "notProvided" and
            // source becomes "x".
            return new YoDataEntity(seen1, obj0, obj1, null);
        }
    }

    /**
     * Used by deserialize here and by YoNumber's seen-mask constructor. Each field missing from
     * the mask falls back to the same default as a new instance.
     */
    public YoDataEntity(int seen1, String error, String source, SerializationConstructorMarker marker) {
        this.error = (seen1 & 1) != 0 ? error : "notProvided";
        this.source = (seen1 & 2) != 0 ? source : null;
    }
}
