package com.valtarex.protocols.asxr;

/**
 * Values used by the ASXR helpers.
 */
public interface AsxrConstants {
    /** Read timeout, in milliseconds, of the device identity query. */
    int ID_TIMEOUT = 30000;
}
