/*
 * Unit tests for small helpers: a seeded random generator, a shuffle bag, a range, signal
 * correction, a bounded queue cache, polygon and segment geometry, and file copying and text
 * reading. Each test builds its inputs directly and checks exact or near results. Several checks
 * pin edge cases such as a NaN bound, replacing a key in a full cache, and a failed copy in the
 * middle of a batch.
 */
package app.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.display.Rectangle;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;
import s.a.geometry.Polygon;
import s.a.geometry.Segment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * The rule creates a new folder before each test and deletes it afterwards, so the folder
     * names used in the copy test do not collide between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void randomNumbers() {
        // Both generators get the same seed, so their sequences must match exactly; the delta of
        // 0f allows no drift. Each value must also lie in [0, 1).
        RandomGenerator a = new RandomGenerator(0.5f), b = new RandomGenerator(0.5f);
        Set<Float> distinct = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            float x = a.next();
            assertEquals(x, b.next(), 0f);
            assertTrue(x >= 0 && x < 1);
            distinct.add(x);
        }

        // Each draw must be in 0..9 and differ from the three draws before it. Those draws are
        // kept in a ring of three slots indexed by i % 3. Before draw 4, for example, the slots
        // hold draws 1, 2 and 3.
        ShuffleBag bag = new ShuffleBag(10, 4);
        int[] last = {-1, -1, -1};
        for (int i = 0; i < 1000; i++) {
            int n = bag.draw();
            assertTrue(n >= 0 && n < 10);
            for (int previous : last) assertTrue("repeated " + n + " at draw " + i, n != previous);
            last[i % 3] = n;
        }

        Range range = new Range(2, 6);
        for (int i = 0; i < 100; i++) {
            float v = range.randomValue();
            assertTrue(v >= 2 && v < 6);
        }
        // A NaN upper bound makes the range return its lower bound exactly, 3, instead of a random
        // value.
        assertEquals(3f, new Range(3, Float.NaN).randomValue(), 0f);

        // The sequence of a seed must not fall into a short cycle (seed 0.5 gives 0.5 every time).
        assertTrue("distinct values: " + distinct.size(), distinct.size() > 900);
    }

    @Test
    public void signalCorrection() {
        SignalCorrection projector = new SignalCorrection();
        // Calibrating with two input/output pairs means solveFor must reproduce each pair within
        // 0.01, so 1163 maps back to 790 and 1172 to 778.
        projector.calibrate(1163, 790, 1172, 778);
        assertEquals(790, projector.solveFor(1163), 0.01);
        assertEquals(778, projector.solveFor(1172), 0.01);

        projector.setOffset(2);
        // With offset 2, correctForward(10, 4) gives 5 and correctRatio(5, 4) gives 10, so for
        // these inputs the two undo each other. Once inactive, both return their first argument
        // unchanged.
        assertEquals(5, projector.correctForward(10, 4), 1e-6);
        assertEquals(10, projector.correctRatio(5, 4), 1e-6);
        projector.setActive(false);
        assertEquals(5, projector.correctRatio(5, 4), 0);
        assertEquals(10, projector.correctForward(10, 4), 0);
    }

    @Test
    public void queueCacheEvictsOldest() {
        // Capacity 2: a third key evicts "a", the first one inserted, and keeps "b" and "c".
        QueueCache cache = new QueueCache(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertNull(cache.get("a"));
        assertEquals(2, cache.get("b"));
        assertEquals(3, cache.get("c"));
        // Replacing a key that is already in a full cache must not evict another entry.
        cache.put("c", 4);
        assertEquals(2, cache.get("b"));
        assertEquals(4, cache.get("c"));
    }

    @Test
    public void geometry() {
        // An L shape: the square (1..4, 1..4) is cut out of (0..4, 0..4).
        Polygon l = new Polygon(new double[] {0, 0, 4, 0, 4, 1, 1, 1, 1, 4, 0, 4});
        // (0.5, 3) lies in the vertical arm, (3, 0.5) in the horizontal arm, (2, 2) inside the
        // cut-out square, and (5, 0.5) to the right of the shape.
        assertTrue(l.contains(0.5, 3));
        assertTrue(l.contains(3, 0.5));
        assertFalse(l.contains(2, 2));
        assertFalse(l.contains(5, 0.5));

        // The x values 2, 5, 1, 4 give a left edge of 1 and a width of 5 − 1 = 4. The y values 3,
        // 1, 4, 6 give a top edge of 1 and a height of 6 − 1 = 5.
        Rectangle bounds = new Polygon(new double[] {2, 3, 5, 1, 1, 4, 4, 6}).getBounds();
        assertEquals(1, bounds.getX(), 0);
        assertEquals(1, bounds.getY(), 0);
        assertEquals(4, bounds.getWidth(), 0);
        assertEquals(5, bounds.getHeight(), 0);

        // A length of 5 from (NaN, 0) to (3, 4) is √(3² + 4²), so a NaN start x must count as 0.
        // Angles are in degrees: straight toward negative y gives −90, and toward negative x gives
        // 180.
        assertEquals(5, new Segment(Float.NaN, 0, 3, 4).getLength(), 1e-6);
        assertEquals(-90, new Segment(1, 1, 1, -2).getAngle(), 1e-4);
        assertEquals(180, new Segment(0, 0, -2, 0).getAngle(), 1e-4);
    }

    @Test
    public void copyFilesReportsFailure() throws IOException {
        File source = tmp.newFolder("source");
        new File(source, "a").mkdir();
        Files.write(new File(source, "a/x.txt").toPath(), "x".getBytes(UTF_8));
        Files.write(new File(source, "b.txt").toPath(), "b".getBytes(UTF_8));

        File target = tmp.newFolder("target");
        // A true result means every listed relative path was copied, and the subfolder "a" was
        // created in the target for a/x.txt.
        assertTrue(FileUtils.copyFiles(source, target, new String[] {"a/x.txt", "b.txt"}));
        assertEquals("x", new String(Files.readAllBytes(new File(target, "a/x.txt").toPath()), UTF_8));

        assertFalse(FileUtils.copyFiles(source, tmp.newFolder("t2"), new String[] {"missing.txt"}));
        File blocked = tmp.newFolder("t3");
        new File(blocked, "b.txt").mkdir(); // b.txt cannot be written: a folder has its name
        // b.txt is listed first, so a/x.txt being copied afterwards shows that the batch continues
        // past a failure, while the result is still false.
        assertFalse(FileUtils.copyFiles(source, blocked, new String[] {"b.txt", "a/x.txt"}));
        assertTrue(new File(blocked, "a/x.txt").isFile()); // the batch goes on after a failed copy

        // A text with letters of more than one byte reads back whole, with nothing after it.
        File text = new File(target, "city.json");
        // The ü takes two bytes in UTF-8, so readText must decode the whole file as UTF-8 to give
        // back the same string.
        Files.write(text.toPath(), "{\"city\":\"Zürich\"}".getBytes(UTF_8));
        assertEquals("{\"city\":\"Zürich\"}", FileUtils.readText(text));
        // So does a stream whose bytes are not all available at once.
        assertEquals("Zürich", Utils.readStreamToString(new SequenceInputStream(
                new ByteArrayInputStream("Zü".getBytes(UTF_8)), new ByteArrayInputStream("rich".getBytes(UTF_8)))));
    }
}
