// Stand-in for the native (JNI) part of the PKard crypto provider: only its FIPS mode switch.
package com.fendabex.pkard.conscrypt;

public final class NativeCrypto {
    /** 1 when mode is one the library knows (0 off, 1 on, 2 Suite B), else 0. */
    public static int FIPS_mode_set(int mode) {
        return mode >= 0 && mode <= 2 ? 1 : 0;
    }
}
