/*
 * Checks that SoundPlayer plays a named sound from the host's "sound" asset folder only after the
 * pool reports it loaded, and never when the load failed or the volume is zero. A shadow SoundPool
 * turns each asset-descriptor load into a load by path and keeps the pool it ran on in a static
 * field. The test reads that pool to signal load completion and to inspect playbacks. Because of
 * this the player must call play before the test can read the pool.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import app.core.RsSystemContext;

/**
 * The sounds are src/test/assets/sound/*.mp3, packed into the resource apk by build/aapt.sh; each
 * file holds its own asset path as text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPlayerTest.ShadowAssetSoundPool.class)
public class SoundPlayerTest {
    /**
     * ShadowSoundPool tracks only loads by file path; SoundPlayer loads an AssetFileDescriptor, so
     * this passes the path written in the asset on to the path load.
     */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        /**
         * Holds the pool that most recently loaded an asset. The test reads it right after its
         * first play call, so at least one load must have happened by then.
         */
        static ShadowAssetSoundPool last;

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) throws IOException {
            // A null descriptor returns sound id 0 and does not record this pool.
            if (afd == null) return 0;
            last = this;
            // Not closed: closing a ParcelFileDescriptor under Robolectric on JDK 17 needs
            // --add-opens java.base/java.io.
            InputStream in = afd.createInputStream();
            // Loads by the path text that the asset holds, so later path-based checks such as
            // wasPathPlayed and notifyPathLoaded find the same sound.
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8), priority);
        }
    }

    @Test
    public void playsAssetSoundWhenLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        // The system context is set up once per JVM, so later tests in the same run reuse the
        // first initialization.
        if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(app);
        SoundHost host = new SoundHost(app, "sound");
        SoundPlayer player = new SoundPlayer(host);

        player.play("click");
        ShadowAssetSoundPool pool = ShadowAssetSoundPool.last;
        // A sound whose load has not completed is not played yet; the play runs once the load is
        // reported.
        assertFalse(pool.wasPathPlayed("sound/click.mp3"));
        pool.notifyPathLoaded("sound/click.mp3", true);
        assertTrue(pool.wasPathPlayed("sound/click.mp3"));

        player.play("beep");
        // A load that reports failure never leads to a playback.
        pool.notifyPathLoaded("sound/beep.mp3", false);
        assertFalse(pool.wasPathPlayed("sound/beep.mp3"));

        pool.clearPlayed();
        // With the volume at zero, playing the loaded "click" records no playback.
        host.setVolume(0);
        player.play("click");
        assertFalse(pool.wasPathPlayed("sound/click.mp3"));
        // A loaded sound plays at once, at the host's volume.
        host.setVolume(0.5f);
        player.play("click");
        assertEquals(1, pool.getPathPlaybacks("sound/click.mp3").size());
        // One playback at 0.5 shows that the zero-volume play above did not queue a deferred play,
        // and that the left channel takes the host's volume.
        assertEquals(0.5f, pool.getPathPlaybacks("sound/click.mp3").get(0).leftVolume, 1e-6f);
    }
}
