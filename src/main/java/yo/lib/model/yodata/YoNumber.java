/*
 * Float item built on the error/source entity, with Float.NaN as its unset value in the
 * constructor, in clear, on failed JSON parsing and when deserialized input has no "value". Like
 * the base class it has two separate conversions: reflectJson/toJson through JsonUtil, and a
 * kotlinx.serialization serializer whose descriptor adds "value" as element 2 after "error" and
 * "source". write$Self passes the first two elements to YoDataEntity.write$Self, and the seen-mask
 * constructor passes their defaults to the base constructor. Element indices and mask bits must
 * therefore stay aligned across both classes.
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

/**
 * Float value whose default and "absent" marker is Float.NaN. isNan suggests this is NaN, and the
 * interpolation guards rely on that.
 */
@Serializable(with = YoNumber.$serializer.class)
public class YoNumber extends YoDataEntity {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * setValue sets error to null, while clear, reflectJson and the constructors assign this field
     * directly and leave error as it is.
     */
    private float value;

    public YoNumber() {
        this.value = Float.NaN;
    }

    public static final void write$Self(YoNumber self, CompositeEncoder output, SerialDescriptor serialDesc) {
        YoDataEntity.write$Self(self, output, serialDesc);
        // Only NaN counts as the default, so a real 0.0 is still written.
        if (!Float.isNaN(self.value) || output.shouldEncodeElementDefault(serialDesc, 2)) {
            output.encodeFloatElement(serialDesc, 2, self.value);
        }
    }

    /**
     * setValue sets error to null, and the next line then copies the error from number, so the
     * result matches number. Swapping these steps would leave error null.
     */
    public final void setNumber(YoNumber number) {
        Intrinsics.checkParameterIsNotNull(number, "p");
        this.setValue(number.value);
        this.error = number.error;
        this.source = number.source;
    }

    @Override
    public void clear() {
        super.clear();
        // Restores NaN, so isNan reports true after clear.
        this.value = Float.NaN;
    }

    @Override
    public void reflectJson(JSONObject jo) {
        super.reflectJson(jo);
        if (jo == null) {
            this.value = Float.NaN;
        } else {
            // The value is assigned directly, so the error read from JSON is kept.
            String str = JsonUtil.getString(jo, "value");
            if (str == null) {
                this.value = Float.NaN;
            } else {
                try {
                    // "1.5" gives 1.5, and text that parseFloat rejects falls back to NaN.
                    this.value = Float.parseFloat(str);
                } catch (NumberFormatException e) {
                    this.value = Float.NaN;
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        // The float is widened to double, so 0.1f is written as 0.10000000149011612.
        JsonUtil.putDouble(jo, "value", (double) this.value);
        return jo;
    }

    @Override
    public String toString() {
        // A fresh instance prints "NaN, error  notProvided".
        if (this.error != null) {
            String text = String.valueOf(this.value) + ", error  " + this.error;
            Intrinsics.checkExpressionValueIsNotNull((Object) text, "text.toString()");
            return text;
        } else {
            return String.valueOf(this.value);
        }
    }

    public final float getValue() {
        return this.value;
    }

    /**
     * Setting error to null makes isProvided true even when the value is NaN.
     */
    public final void setValue(float value) {
        this.value = value;
        this.error = null;
    }

    /**
     * Blends with weight d: this 10, n2 20 and d 0.5 give 15. If either side is NaN nothing
     * changes, and this value and its error are left as they are.
     */
    public final void interpolate(YoNumber n2, float d) {
        Intrinsics.checkParameterIsNotNull(n2, "n2");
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
     * Bit 4 marks a decoded value. Without it NaN is used rather than the 0.0F placeholder that
     * deserialize passes.
     */
    public YoNumber(int seen1, String error, String source, float value, SerializationConstructorMarker marker) {
        super(seen1, error, source, null);
        if ((seen1 & 4) != 0) {
            this.value = value;
        } else {
            this.value = Float.NaN;
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<YoNumber> serializer() {
            return YoNumber.$serializer.INSTANCE;
        }
    }

    public static final class $serializer implements GeneratedSerializer<YoNumber> {
        /**
         * This declaration initializer runs before the static block below, so the descriptor
         * receives a non-null INSTANCE.
         */
        public static final $serializer INSTANCE = new $serializer();
        private static final SerialDescriptor serialDescriptor;

        static {
            PluginGeneratedSerialDescriptor s1 = new PluginGeneratedSerialDescriptor("yo.lib.model.yodata.YoNumber", INSTANCE, 3);
            s1.addElement("error", true);
            s1.addElement("source", true);
            // Optional like the other two, so input may omit "value" and still decode.
            s1.addElement("value", true);
            serialDescriptor = s1;
        }

        private $serializer() {
        }

        @Override
        public void serialize(Encoder encoder, YoNumber obj) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(obj, "obj");
            SerialDescriptor desc = serialDescriptor;
            CompositeEncoder output = encoder.beginStructure(desc);
            YoNumber.write$Self(obj, output, desc);
            output.endStructure(desc);
        }


        @Override
        public SerialDescriptor getDescriptor() {
            return serialDescriptor;
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // The value child is a non-nullable FloatSerializer, unlike the two string children.
            return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), FloatSerializer.INSTANCE};
        }

        @Override
        public YoNumber deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor desc = serialDescriptor;
            CompositeDecoder input = decoder.beginStructure(desc);
            String obj0 = null;
            String obj1 = null;
            float value = 0.0F;
            // Bit 4 is added to the base class's bits 1 and 2 to mark the float.
            int seen1 = 0;
            // index -2 means all elements follow in order, -1 means the end
            boolean readAll = false;
            while (true) {
                int index = input.decodeElementIndex(desc);
                if (index == -2) {
                    readAll = true;
                } else if (index == -1) {
                    break;
                } else if (index != 0 && index != 1 && index != 2) {
                    throw new UnknownFieldException(index);
                }
                if (readAll || index == 0) {
                    obj0 = (String) ((seen1 & 1) != 0 ? input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, obj0) : input.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, null));
                    seen1 |= 1;
                }
                if (readAll || index == 1) {
                    obj1 = (String) ((seen1 & 2) != 0 ? input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, obj1) : input.decodeNullableSerializableElement(desc, 1, StringSerializer.INSTANCE, null));
                    seen1 |= 2;
                }
                if (readAll || index == 2) {
                    // Unlike the strings, the float is decoded without a previous value, so a
                    // repeated element simply overwrites it.
                    value = input.decodeFloatElement(desc, 2);
                    seen1 |= 4;
                }
                if (readAll) {
                    break;
                }
            }
            input.endStructure(desc);
            // Input holding only "value": 2.5 gives seen1 = 4, so error is "notProvided", source
            // is null and value is 2.5.
            return new YoNumber(seen1, obj0, obj1, value, null);
        }
    }
}
