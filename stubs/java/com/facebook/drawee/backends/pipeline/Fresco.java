// Stand-in for Fresco's entry point: the real library starts a native image pipeline, which no
// JVM here can load. initialize does nothing; nothing is fetched or decoded.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    private Fresco() {
    }

    public static void initialize(Context context) {
    }
}
