package com.ralmevia.dialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.ralmevia.dialer.Receiver;

public class RtpStreamReceiver {
    /** Samsung phones need their audio mode toggled when the recorder is rebuilt. */
    public static boolean samsung = Build.MANUFACTURER.toLowerCase().contains("samsung");

    /**
     * Works only once DialerActivity.onCreate has set Receiver.mContext.
     */
    public static void setMode(int mode) {
        AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(mode);
    }
}
