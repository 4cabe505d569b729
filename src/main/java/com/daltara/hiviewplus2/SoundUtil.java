/*
 * Holds one SoundPool with a single sound, shared through getInstance until release. Loading is
 * asynchronous: a play call made before the load completes only sets a flag, and the load listener
 * plays the sound then. A failed load leaves loaded false, so later play calls only set the flag.
 */
package com.daltara.hiviewplus2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays a short sound from res/raw (the shutter). One instance is kept until release().
 */
public class SoundUtil {
    private static SoundUtil instance;
    private final SoundPool soundPool;
    private final int soundId;
    private boolean loaded = false;
    private boolean playWhenLoaded = false;

    private SoundUtil(Context context, int rawId) {
        soundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // A status of 0 means the sample loaded.
                loaded = status == 0;
                if (loaded && playWhenLoaded) {
                    playWhenLoaded = false;
                    play();
                }
            }
        });
        // The application context keeps the pool from holding on to an Activity.
        soundId = soundPool.load(context.getApplicationContext(), rawId, 1);
    }

    /**
     * Once an instance exists, the context and rawId of later calls are ignored.
     */
    public static synchronized SoundUtil getInstance(Context context, int rawId) {
        if (instance == null) {
            instance = new SoundUtil(context, rawId);
        }
        return instance;
    }

    /**
     * A sound still loading is played as soon as it has loaded.
     */
    public void play() {
        if (loaded) {
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        } else {
            playWhenLoaded = true;
        }
    }

    public void release() {
        synchronized (SoundUtil.class) {
            soundPool.release();
            // Cleared only if it still points at this instance, so the next getInstance builds a
            // fresh pool.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
