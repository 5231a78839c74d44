/*
 * Stand-in for the app's native audio engine library "native-lib" (a device and an engine, not
 * rebuilt): the JNI side of com.calnebex.ralnovik.native_.Mp3Decoder.
 *
 * It decodes nothing: init returns a non-zero handle (there is a decoder to call, so callers
 * such as PackPreviewPlayer go on), native_decode returns -1 (no samples, an error) and leaves
 * the output untouched, native_destroy does nothing.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_calnebex_ralnovik_native_1_Mp3Decoder_init(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_calnebex_ralnovik_native_1_Mp3Decoder_native_1destroy(
        JNIEnv *env, jclass c, jlong handle) {
}

JNIEXPORT jint JNICALL Java_com_calnebex_ralnovik_native_1_Mp3Decoder_native_1decode(
        JNIEnv *env, jclass c, jlong handle, jbyteArray input, jint size, jshortArray output,
        jint outputSize) {
    return -1;
}
