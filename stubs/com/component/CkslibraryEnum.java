/*
 * Stand-in for the call states that the native call engine reports.
 */
package com.component;

public enum CkslibraryEnum {
    ECallEstablished,
    ECallEnded
}
