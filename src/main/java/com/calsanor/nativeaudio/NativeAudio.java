/*
 * Wraps one SoundPool so Unity code can load sound assets from the app's assets, play them and
 * unload them. LoadSound starts an asynchronous load and returns the pool's sample id. When
 * loading finishes, the listener records that id in soundsSet and plays it once. The PlaySound
 * overloads play only ids found in soundsSet, posting the play call to the activity's UI thread,
 * and UnloadSound drops an id from the set.
 */
package com.calsanor.nativeaudio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NativeAudio  {
    private SoundPool soundPool;
    /**
     * Sample ids whose load has completed; ids still loading, never loaded or unloaded are
     * rejected by PlaySound with a log message.
     */
    private Set<Integer> soundsSet = new HashSet<Integer>();

	@SuppressWarnings("deprecation")
	public NativeAudio(Activity unityActivity) {

        // Below API 21 the older constructor is used, allowing up to 10 simultaneous streams on
        // the music stream; newer devices keep the builder's defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        } else {
            soundPool = new SoundPool.Builder()
                    .build();
        }
		this.unityActivity = unityActivity;

        // A sound is played as soon as it has finished loading
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // The id must be in the set before PlaySound runs, since PlaySound refuses ids it
                // cannot find there.
                soundsSet.add(sampleId);
				PlaySound(sampleId);
            }
        });
    }

	
	/**
	 * Plays at full volume on both channels, priority 1, no loop and normal rate; id 0 is refused
	 * along with unknown ids.
	 */
	public void PlaySound(final int sKey) {
        if(soundsSet.contains(sKey) && sKey != 0){
			unityActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					soundPool.play(sKey,1,1,1,0,1);
				}
			});
			
		} else {
			Log.e("unity","playSound File has not been loaded!");
		}
	}

	/**
	 * Same as the one-argument form, but sVolume sets both the left and right channel.
	 */
	public void PlaySound(final int sKey,final float sVolume) {
		if(soundsSet.contains(sKey) && sKey != 0){
			unityActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					soundPool.play(sKey,sVolume,sVolume,1,0,1);
				}
			});
		} else {
			Log.e("unity","playSound File has not been loaded!");
		}
	}

	/**
	 * Passes every parameter straight to SoundPool.play; sLoop is 0 to play once or -1 to loop
	 * without end.
	 */
	public void PlaySound(
            final int sKey,
            final float lVolume,
            final float rVolume,
			final int sPriority,
			final int sLoop,
			final float sRate) {
		if(soundsSet.contains(sKey) && sKey != 0){
			unityActivity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					soundPool.play(sKey,lVolume,rVolume,sPriority,sLoop,sRate);
				}
			});
		} else {
			Log.e("unity","playSound File has not been loaded!");
		}
	}

	
	/**
	 * Returns the new sample id, or -1 if the asset cannot be opened; the id is not playable until
	 * the load-complete listener adds it to soundsSet.
	 */
	@SuppressWarnings("deprecation")
	public int LoadSound(final String path) {
		AssetFileDescriptor afd;
		try {
			afd = unityActivity.getAssets().openFd(path);
		} catch (IOException e) {
			Log.e("unity","loadSound File does not exist!");
			return -1;
		}

		return soundPool.load(afd, 1);
	}

	public void UnloadSound(final int soundId) {
		// The id leaves soundsSet only when the pool confirms the unload, so a failed unload
		// leaves the set unchanged.
		if(soundPool.unload(soundId)) {
		    soundsSet.remove(soundId);
		}
		else {
            Log.e("unity","unloadSound File has not been loaded!");
        }
	}

	
	/**
	 * Supplies the asset manager for loading and the UI thread that play calls are posted to.
	 */
	private final Activity unityActivity;
}
