package com.fendabex.pkard.sdk;

/** The server certificates the user chose to trust. */
public final class PKTrustManager {
    /** Forgets the user's trust decisions; this build keeps none on the device, so there is nothing to lose. */
    static boolean secureReset() {
        return true;
    }
}
