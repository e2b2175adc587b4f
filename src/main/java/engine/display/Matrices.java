/*
 * Float-array matrix helpers: static factories return new identity arrays, while INSTANCE carries
 * the 3x3-to-4x4 conversion and the four-value min and max.
 */
package engine.display;

public final class Matrices {

    public static final Matrices INSTANCE = new Matrices();

    public static float[] identityMatrix3() {
        return new float[]{
                1f, 0f, 0f,
                0f, 1f, 0f,
                0f, 0f, 1f
        };
    }

    public static float[] identityMatrix4() {
        return new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };
    }

    /**
     * Copies the top two rows of mat3 into mat4 and moves mat3's third column to mat4's fourth, so
     * mat3[2]=5 lands in mat4[3]. mat3[6..8] are never read, and the rest of mat4 becomes
     * identity. Because mat4[15] is written first, a too-short mat4 throws before anything
     * changes.
     */
    public final void mat3ToMat4(float[] mat3, float[] mat4) {
        mat4[15] = 1f;
        mat4[14] = 0f;
        mat4[13] = 0f;
        mat4[12] = 0f;
        mat4[11] = 0f;
        mat4[10] = 1f;
        mat4[9] = 0f;
        mat4[8] = 0f;
        mat4[7] = mat3[5];
        mat4[6] = 0f;
        mat4[5] = mat3[4];
        mat4[4] = mat3[3];
        mat4[3] = mat3[2];
        mat4[2] = 0f;
        mat4[1] = mat3[1];
        mat4[0] = mat3[0];
    }

    public final float minOf(float param1, float param2, float param3, float param4) {
        return Math.min(Math.min(param1, param2), Math.min(param3, param4));
    }

    public final float maxOf(float param1, float param2, float param3, float param4) {
        return Math.max(Math.max(param1, param2), Math.max(param3, param4));
    }

    private Matrices() {
    }
}
