/*
 * Small helpers: playSound plays a raw resource once with a MediaPlayer that frees itself when it
 * completes, and time2String formats a count of seconds.
 */
package com.app.funsnap.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.Locale;

public class Utility {

    /** Plays a raw sound once. */
    public static void playSound(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) {
            // create returns null when the resource cannot be prepared, and then nothing plays.
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /** Seconds as "mm:ss". */
    public static String time2String(int seconds) {
        // For example, 125 seconds gives "02:05"; minutes are not capped, so 6000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
