/*
 * Plays short sounds from app assets through one SoundPool per instance. load resolves a path
 * against the host's sound folder, starts an asynchronous pool load and caches the Sound under its
 * path and under the pool's sound id. The load-complete listener finds the Sound by id, records
 * the status and plays it if a play was requested during loading. Host events and setPaused both
 * lead to updatePlayState, which pauses or resumes all pool streams. release must come last: it
 * frees the pool, empties both maps and detaches from the host.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import rs.lib.util.UrlUtils;

public class SoundPlayer {
	private static long instanceCount = 0;
	private SoundHost host;
	private SoundPool soundPool;
	private int streamType = AudioManager.STREAM_MUSIC;
	private Map<String,Sound> soundsByPath = new HashMap<String,Sound>();
	/**
	 * Holds the same Sound objects as soundsByPath, keyed by pool sound id so the load-complete
	 * callback can find them.
	 */
	private SparseArray<Sound> soundsById = new SparseArray<Sound>();
	private boolean paused = true;
	private Listener onEventListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (soundPool == null) return;
			updatePlayState();
		}
		
	};

	private SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
		
		@Override
		public void onLoadComplete(SoundPool pool, int soundId, int status) {
			// load holds this same lock until the Sound is in soundsById, so a callback that fires
			// right after soundPool.load still finds it.
			synchronized(SoundPlayer.this) {
				Sound sound = SoundPlayer.this.soundsById.get(soundId);
				if (sound == null) {
					AppConfig.warn("sound not found in map, skipped, myNative=" + SoundPlayer.this.soundPool);
					return;
				}
				if (status != 0) AppConfig.warn("sound load error, path=" + (sound != null ? sound.path : "?"));
				sound.loadStatus = status;
				sound.loading = false;
				// A play requested during loading runs now only if the load succeeded (status 0),
				// and the request is cleared either way.
				if (sound.playPending) {
					if (status == 0) sound.play();
					sound.playPending = false;
				}
			}
		}
	};
	
	public SoundPlayer(SoundHost host_) {
		this(host_, AudioManager.STREAM_MUSIC);
	}

	@SuppressWarnings("deprecation")
	public SoundPlayer(SoundHost host_, int streamType_) {
		host = host_;
		streamType = streamType_;
		host.events.add(onEventListener);
		if (Build.VERSION.SDK_INT >= 21) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(8);
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setLegacyStreamType(streamType);
			builder.setAudioAttributes(attrBuilder.build());
			soundPool = builder.build();
		}
		else {
			soundPool = new SoundPool(8, streamType, 0);
		}
		soundPool.setOnLoadCompleteListener(loadListener);
		instanceCount++;
	}
	
	private void updatePlayState() {
		// Resumes all pool streams when the paused flag is set and the host volume is above zero,
		// and pauses them otherwise, so a host volume of 0 silences sounds already playing.
		boolean autoResume = paused && host.getVolume() > 0;
		if (autoResume) soundPool.autoResume();
		else soundPool.autoPause();
	}
	
	public synchronized void release() {
		instanceCount--;
		setPaused(false);
		soundPool.setOnLoadCompleteListener(null);
		soundPool.release();
		soundPool = null;
		soundsById.clear();
		soundsByPath.clear();
		host.events.remove(onEventListener);
		host = null;
	}

	public synchronized void play(String path) {
		if (!paused) return;
		Sound sound = load(path);
		if (sound == null) return;
		// A sound still loading is only marked, and the load-complete listener plays it; a sound
		// whose load failed (nonzero loadStatus) is not played.
		if (sound.loading) {
			sound.playPending = true;
			return;
		}
		if (sound.loadStatus == 0) sound.play();
	}

	
	public synchronized void setPaused(boolean paused_) {
		if (paused == paused_) return;
		paused = paused_;
		updatePlayState();
	}
	
	public synchronized Sound load(String path) {
		if (path == null) return null;
		// Example: "click" with sound folder "sfx" becomes "sfx/click.mp3". That full path is the
		// cache key, and a cached Sound is returned even if its load failed, so failed loads are
		// not retried.
		if (UrlUtils.getExtension(path) == null) path = path + ".mp3";
		String soundFolder = host.getSoundFolder();
		if (soundFolder != null) path = soundFolder + "/" + path;
		Sound sound = soundsByPath.get(path);
		if (sound != null) return sound;
		AssetFileDescriptor assetFd = null;
		AssetManager assets = RsSystemContext.getInstance().getAssets();
		try {
			assetFd = assets.openFd(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// play sound starts before loaded, it plays after it has been loaded
		int soundId = soundPool.load(assetFd, 1);
		sound = new Sound(soundId);
		sound.path = path;
		// Set before the Sound is published in the maps, so plays requested before the load
		// callback become pending.
		sound.loading = true;
		soundsByPath.put(path, sound);
		soundsById.put(soundId, sound);
		return sound;
	}
	
	public class Sound {
		private int streamId = -1;
		// The stream of the running play, which stop() ends; 0 when none.
		private int playId = 0;
		
		public String path;
		public float pan = 0.0f;
		public float volume = 1.0f;
		public int loop = 0;
		public int priority = 0;
		public float rate = 1.0f;
		public boolean loading = false;
		public int loadStatus = -1;
		public boolean playPending = false;
		
		public Sound(int streamId_) {
			streamId = streamId_;
		}
		
		public synchronized void play() {
			if (soundPool == null) return;

			// Only STREAM_MUSIC players scale by the host volume; at volume 0 the play is dropped,
			// not marked pending.
			float streamVolume = streamType == AudioManager.STREAM_MUSIC ? host.getVolume() : 1;
			if (streamVolume == 0) return;
			if (loading) {
				playPending = true;
				return;
			}
		    // With pan 0 and volume 1, each side is 0.5 × 1 × 2 = 1 times streamVolume; with pan 1
		    // the left side is 0 and the right is 2 × streamVolume.
		    float volL = Math.max(0f, (1f - pan) / 2f * volume) * 2 * streamVolume;
		    float volR = Math.max(0f, (1f + pan) / 2f * volume) * 2 * streamVolume;
			// SoundPool.play returns 0 when it fails, so a failed play leaves nothing for stop to
			// end.
			playId = soundPool.play(streamId, volL, volR, loop, priority, rate);
		}

		public synchronized void stop() {
			// Clearing the pending request means a stop during loading keeps the sound from
			// starting when its load completes.
			playPending = false;
			if (soundPool != null && playId != 0) soundPool.stop(playId);
			playId = 0;
		}
	}

}
