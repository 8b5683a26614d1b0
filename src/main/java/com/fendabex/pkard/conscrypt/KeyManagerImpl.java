package com.fendabex.pkard.conscrypt;

import android.content.Context;

public final class KeyManagerImpl {
    /** Forgets the key handles looked up so far. */
    public static void resetCache(Context context) {
        OpenSSLEngine.keys.clear();
    }
}
