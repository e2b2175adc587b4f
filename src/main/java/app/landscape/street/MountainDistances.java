/*
 * Holds the distances of the nine mountain layers, nearest first; the getter returns this shared
 * array itself.
 */
package app.landscape.street;

public final class MountainDistances {

    private static final float[] distances = {1000.0f, 1000.0f, 1000.0f, 1000.0f, 1500.0f, 2000.0f, 5500.0f, 8000.0f, 8000.0f};

    public static final float[] getDistances() {
        return distances;
    }
}
