/*
 * Stand-in for the app's native audio engine library "native-lib" (a device and an engine, not
 * rebuilt): the JNI side of com.calnebex.ralnovik.data.Algorithms, the bitmap filters.
 *
 * What it does: reads the input Bitmap with Bitmap.getPixels and writes the output Bitmap with
 * Bitmap.setPixels (JNI method calls; no AndroidBitmap locking, which a desktop JVM lacks).
 * blur is a box blur of the given radius (horizontal then vertical pass); the channel filters blur
 * one channel and copy the others, darkBlurRedChannel also halves the brightness; canvasGlitch
 * copies the input. Only the overlap of the two sizes is written.
 * What it does not do: any other glitch effect.
 */
#include <jni.h>
#include <stdlib.h>

#define ALG(name) JNIEXPORT void JNICALL Java_com_calnebex_ralnovik_data_Algorithms_##name

/* One box-blur pass over channel shift sh (16 red, 0 blue, ...) along rows (dx 1) or columns. */
static void box(jint *px, int w, int h, int r, int sh, int horizontal) {
    int n = horizontal ? w : h, lines = horizontal ? h : w;
    int *line = malloc(sizeof(int) * n);
    if (!line) return;
    for (int l = 0; l < lines; l++) {
        jint *at = horizontal ? px + l * w : px + l;
        int stride = horizontal ? 1 : w;
        for (int i = 0; i < n; i++) line[i] = at[i * stride] >> sh & 0xFF;
        for (int i = 0; i < n; i++) {
            int sum = 0;
            for (int k = -r; k <= r; k++) {
                int j = i + k < 0 ? 0 : i + k >= n ? n - 1 : i + k;
                sum += line[j];
            }
            jint *p = &at[i * stride];
            *p = (jint) (((unsigned) *p & ~(0xFFu << sh)) | (unsigned) (sum / (2 * r + 1)) << sh);
        }
    }
    free(line);
}

/* mask: bit per channel to blur (1 blue, 2 green, 4 red, 8 alpha). */
static void filter(JNIEnv *env, jobject in, jobject out, int radius, int mask, int dark) {
    if (!in || !out) return;
    jclass bc = (*env)->GetObjectClass(env, in);
    jmethodID gw = (*env)->GetMethodID(env, bc, "getWidth", "()I");
    jmethodID gh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    jmethodID gp = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
    jmethodID sp = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    if (!gw || !gh || !gp || !sp) return;
    int w = (*env)->CallIntMethod(env, in, gw), h = (*env)->CallIntMethod(env, in, gh);
    int ow = (*env)->CallIntMethod(env, out, gw), oh = (*env)->CallIntMethod(env, out, gh);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) return;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (!arr) return;
    (*env)->CallVoidMethod(env, in, gp, arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    jint *px = malloc(sizeof(jint) * w * h);
    if (!px) return;
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    if (radius > 0)
        for (int c = 0; c < 4; c++)
            if (mask >> c & 1) {
                box(px, w, h, radius, c * 8, 1);
                box(px, w, h, radius, c * 8, 0);
            }
    if (dark)
        for (int i = 0; i < w * h; i++) px[i] = (px[i] & 0xFF000000) | (px[i] >> 1 & 0x7F7F7F);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    free(px);
    int cw = w < ow ? w : ow, ch = h < oh ? h : oh;
    if (cw > 0 && ch > 0) (*env)->CallVoidMethod(env, out, sp, arr, 0, w, 0, 0, cw, ch);
    (*env)->DeleteLocalRef(env, arr);
}

ALG(blur)(JNIEnv *env, jclass c, jobject in, jobject out, jint radius) {
    filter(env, in, out, radius, 0xF, 0);
}

ALG(canvasGlitch)(JNIEnv *env, jclass c, jobject in, jobject out) {
    filter(env, in, out, 0, 0, 0);
}

ALG(darkBlurRedChannel)(JNIEnv *env, jclass c, jobject in, jobject out, jint radius) {
    filter(env, in, out, radius, 4, 1);
}

ALG(blurRedChannel)(JNIEnv *env, jclass c, jobject in, jobject out, jint radius) {
    filter(env, in, out, radius, 4, 0);
}

ALG(blurBlueChannel)(JNIEnv *env, jclass c, jobject in, jobject out, jint radius) {
    filter(env, in, out, radius, 1, 0);
}
