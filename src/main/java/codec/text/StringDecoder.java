/*
 * Turns a non-null string into its UTF-8 bytes and rejects null with an IOException.
 */
package codec.text;

/**
 * Reads a stored setting's value as bytes. The values the code keeps encoded are not decoded here:
 * a value is taken as its bytes as they are.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static byte[] decode(String value) throws java.io.IOException {
        if (value == null) {
            throw new java.io.IOException("No value");
        }
        return value.getBytes("UTF-8");
    }
}
