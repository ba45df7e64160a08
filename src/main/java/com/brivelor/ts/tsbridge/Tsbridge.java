package com.brivelor.ts.tsbridge;

import go.Seq;

public abstract class Tsbridge {
    public static native void setInterfaceProvider(InterfaceProvider provider);

    public static native String start(String first, String second, String third, long timeout) throws Exception;

    public static native void stop();

    public static native String logs();

    public static native String ping(String target, long timeout) throws Exception;

    public static native long forward(String address) throws Exception;

    private Tsbridge() {
    }

    /**
     * Empty on purpose: calling any static method forces class initialization, so this is enough
     * to run the static block below.
     */
    public static void touch() {
    }

    // Loads the Go bindings before any native call is made
    static {
        Seq.touch();
        _init();
    }

    private static native void _init();

    // Java handle for an InterfaceProvider implemented on the Go side, tracked by reference number
    private static final class proxyInterfaceProvider implements Seq.Proxy, InterfaceProvider {
        private final int refnum;

        @Override // com.brivelor.ts.tsbridge.InterfaceProvider
        public native String interfaces();

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            // Each call adds another Go reference for the same refnum and returns that refnum
            // unchanged.
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyInterfaceProvider(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }
}
