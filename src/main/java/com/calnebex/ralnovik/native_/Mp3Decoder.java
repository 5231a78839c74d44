/*
 * Wraps a native MP3 decoder. initDecoder returns a native handle, decode fills a short buffer
 * from input bytes, and release destroys the handle stored in the handle field.
 */
package com.calnebex.ralnovik.native_;

import app.pack.Mp3Converter;

public final class Mp3Decoder implements Mp3Converter {
    // Native decoder pointer from initDecoder(); 0 when none
    public long handle;

    @Override
    public void release() {
        // The handle field is passed as it stands, including 0 if it was never assigned.
        native_destroy(handle);
    }

    /**
     * The returned handle is not stored in handle, so the caller has to assign it.
     */
    public final static long initDecoder() {
        return init();
    }

    public final static int decode(long decoderPtr, byte[] inputBuffer, int bytesRead, short[] buffer) {
        // The output capacity sent to native code is fixed at 16384, whatever buffer.length is.
        return native_decode(decoderPtr, inputBuffer, bytesRead, buffer, 16384);
    }

    private static native long init();

    private static native void native_destroy(long decoderHandle);

    private static native int native_decode(long decoderHandle, byte[] inputData, int dataSize, short[] outputBuffer, int outputBufferSize);
}
