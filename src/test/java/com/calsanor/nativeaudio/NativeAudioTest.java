/*
 * Tests NativeAudio on Robolectric by loading a sound from the app's assets and delivering the
 * SoundPool load-complete callback by hand. It then checks which plays reach the pool and which
 * are refused with a log line. The DeviceSoundPool shadow adds an unload that succeeds only the
 * first time for a given ID. setUp reads NativeAudio's private soundPool field by reflection, so
 * the helpers can reach the shadow's listener and its list of playbacks.
 */
package com.calsanor.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeAudioTest.DeviceSoundPool.class)
public class NativeAudioTest {
	// Plays the device's part that Robolectric's SoundPool lacks: a loaded sound unloads once.
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		/**
		 * Holds every ID that unload was called with; Set.add returns false for an ID already
		 * present, so a repeated unload reports failure.
		 */
		private final Set<Integer> unloaded = new HashSet<Integer>();

		@Implementation
		protected boolean unload(int soundID) {
			return unloaded.add(soundID);
		}
	}

	private NativeAudio audio;
	private SoundPool pool;

	@Before
	public void setUp() {
		audio = new NativeAudio(UnityHost.start());
		pool = ReflectionHelpers.getField(audio, "soundPool");
	}

	// Robolectric's SoundPool does not load from an asset descriptor: the test delivers the load-complete callback.
	private void loaded(int soundId) {
		// Reads the shadow's private listener by reflection and calls it with status 0; idling the
		// main looper then runs any work queued on the main thread.
		SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(pool), "listener");
		listener.onLoadComplete(pool, soundId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ShadowSoundPool.Playback> played() {
		return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
	}

	@Test
	public void loadedSoundPlaysAtOnceAndAgainInEachForm() {
		assertTrue(audio.LoadSound("AppYeast/UnityNotification/image_close.png") >= 0);
		// The callback is given ID 5 directly rather than the value LoadSound returned, which the
		// test only checks is not negative.
		loaded(5);
		audio.PlaySound(5);
		audio.PlaySound(5, 0.5f);
		audio.PlaySound(5, 0.2f, 0.8f, 2, 3, 1.5f);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSoundPool.Playback plain = new ShadowSoundPool.Playback(5, 1, 1, 1, 0, 1);
		// The first plain playback comes from the load-complete callback, the second from
		// PlaySound(5). The short forms fill in volume 1, priority 1, no loop and rate 1, and
		// PlaySound(5, 0.5f) uses 0.5 for both sides.
		assertEquals(Arrays.asList(plain, plain, new ShadowSoundPool.Playback(5, 0.5f, 0.5f, 1, 0, 1),
				new ShadowSoundPool.Playback(5, 0.2f, 0.8f, 2, 3, 1.5f)), played());
	}

	@Test
	public void missingAssetAnswersMinusOne() {
		// A missing asset makes LoadSound return -1 and write a line under the "unity" tag instead
		// of throwing.
		assertEquals(-1, audio.LoadSound("Sounds/missing.ogg"));
		assertEquals("loadSound File does not exist!", ShadowLog.getLogsForTag("unity").get(0).msg);
	}

	@Test
	public void soundNeverLoadedOrUnloadedDoesNotPlay() {
		loaded(5);
		audio.UnloadSound(5);
		audio.PlaySound(5);
		audio.PlaySound(6, 1f);
		audio.PlaySound(0, 1, 1, 1, 0, 1);
		audio.UnloadSound(5);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the playback from the load-complete callback counts; after the unload, ID 5 is
		// refused like 6 and 0, which were never loaded.
		assertEquals(1, played().size());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("unity");
		// The three refused plays and the second unload of ID 5 each log once, giving four lines
		// with the unload's line last.
		assertEquals(4, logs.size());
		assertEquals("playSound File has not been loaded!", logs.get(0).msg);
		assertEquals("unloadSound File has not been loaded!", logs.get(3).msg);
	}
}
