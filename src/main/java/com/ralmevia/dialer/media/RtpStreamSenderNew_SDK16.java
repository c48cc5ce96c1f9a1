package com.ralmevia.dialer.media;

public class RtpStreamSenderNew_SDK16 {
    /**
     * RtpStreamSenderNew calls this only when its audioEffect flag is set, and nothing sets that
     * flag, so there is nothing to dispose.
     */
    public static void dispose() {
    }
}
