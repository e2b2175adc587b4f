/*
 * Supplies one random seed in the range 0 to 999, drawn once when the class initializes and fixed
 * afterwards. Initializing the class also writes an info log line.
 */
package support.core;

public final class RandomSeed {

    public static final RandomSeed instance = new RandomSeed();

    private static final int seed;

    private RandomSeed() {
    }

    public final int getSeed() {
        return seed;
    }

    static {
        Logger.logInfo("DummyRandom.init()");
        seed = kotlin.random.Random.Default.nextInt(0, 1000);
    }
}
