package com.ralmevia.dialer;

import android.content.Context;

/**
 * Until DialerActivity.onCreate runs, mContext is null and RtpStreamReceiver.setMode would throw.
 */
public class Receiver {
    /**
     * The application context, set by DialerActivity when the app starts.
     */
    public static Context mContext;
}
