/*
 * Exposes a native certificate reader and records whether its library loaded. The static
 * initializer tries to load calnebex_core once, when the class loads, and sets nativeLoaded from
 * the outcome.
 */
package com.calnebex.core.ext;

import unnamed.LoadFailure;
import unnamed.LoadSuccess;

public final class NativeSignature {

    public static final NativeSignature INSTANCE = new NativeSignature();

    /**
     * False when loading calnebex_core threw anything. readCertificate is native and needs the
     * library loaded.
     */
    public static final boolean nativeLoaded;

    public final native int readCertificate(String pname, int sigSize, byte[][] sig);

    static {
        Object loadResult;
        try {
            System.loadLibrary("calnebex_core");
            loadResult = LoadSuccess.INSTANCE;
        } catch (Throwable t) {
            loadResult = new LoadFailure(t);
        }

        nativeLoaded = !(loadResult instanceof LoadFailure);
    }
}
