/*
 * Plays raw sounds through a SoundPool whose load-complete listener starts each sample as soon as
 * it has loaded. playSoundWithRedId therefore only loads, and realse frees the pool.
 */
package com.app.funsnap.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays short raw sounds through a SoundPool.
 */
public class SoundPoolHelper {

    private final Context mContext;
    private final SoundPool mSoundPool;

    public SoundPoolHelper(Context context) {
        mContext = context.getApplicationContext();
        // At most two streams play at once.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the load succeeded; a failed load plays nothing.
                if (status == 0) {
                    soundPool.play(sampleId, 1, 1, 1, 0, 1);
                }
            }
        });
    }

    /** Loads the raw sound and plays it once when loaded. */
    public void playSoundWithRedId(int rawId) {
        // Each call loads the resource again, even if it was loaded before.
        mSoundPool.load(mContext, rawId, 1);
    }

    public void realse() {
        mSoundPool.release();
    }
}
