package com.ralmevia.dialer;

/**
 * Preference keys and their defaults.
 */
public class DialerSettings {
    /** Echo cancellation of the microphone audio sent in a call. */
    public static final String PREF_ECHO_CANCEL = "echo_cancel";
    /**
     * Echo cancellation is on unless the preference turns it off.
     */
    public static final boolean DEFAULT_ECHO_OPTION = true;
}
