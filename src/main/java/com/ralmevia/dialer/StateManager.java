package com.ralmevia.dialer;

import com.component.CkslibraryEnum;
import com.ralmevia.dialer.ckslib.CksNativeLibrary;

/**
 * All fields are static, so only one call exists at a time.
 */
public class StateManager {
    /** The call state that the call library last reported. */
    public static CkslibraryEnum mState;
    /** Set while an incoming call is signalled. */
    public static boolean mIncoming = false;
    /** The call library of the call in progress. */
    public static CksNativeLibrary mCksLibrary;
}
