package com.brivitor.piratesjourney.utils.audio;

import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The game's sound objects: the pool that plays its effects. Created when the game starts,
 * paused and resumed with the activity, released when it ends.
 */
public class AudioEngine {
    private static final int MAX_STREAMS = 8;

    private static SoundPool soundPool = null;

    public static void init() {
        purge();
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    public static void pause() {
        if (soundPool != null) {
            soundPool.autoPause();
        }
    }

    public static void resume() {
        if (soundPool != null) {
            soundPool.autoResume();
        }
    }

    public static void purge() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
