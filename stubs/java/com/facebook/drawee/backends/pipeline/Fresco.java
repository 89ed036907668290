// Stand-in for Fresco's entry point: the real library starts a native image pipeline, which no
// JVM here can load. initialize only notes that it was called; nothing is fetched or decoded.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    private static boolean s_initialized;

    private Fresco() {
    }

    public static void initialize(Context context) {
        s_initialized = true;
    }
}
