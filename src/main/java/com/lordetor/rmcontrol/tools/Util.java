package com.lordetor.rmcontrol.tools;

import android.media.MediaPlayer;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.R;

/**
 * 提示音
 */
public class Util {
    /** Plays the short connected tone res/raw/beep; nothing when the player cannot be made. */
    public static void playSound() {
        MediaPlayer player = MediaPlayer.create(AppJava.getContext(), R.raw.beep);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
