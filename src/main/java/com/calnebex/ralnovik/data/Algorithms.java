/*
 * Native bitmap filters that read inputBitmap and write outputBitmap. Calls throw
 * UnsatisfiedLinkError unless the native library that provides them has been loaded.
 */
package com.calnebex.ralnovik.data;

import android.graphics.Bitmap;

public abstract class Algorithms {
    public native static void blur(Bitmap inputBitmap, Bitmap outputBitmap, int radius);

    public native static void canvasGlitch(Bitmap inputBitmap, Bitmap outputBitmap);

    public native static void darkBlurRedChannel(Bitmap inputBitmap, Bitmap outputBitmap, int radius);

    public native static void blurRedChannel(Bitmap inputBitmap, Bitmap outputBitmap, int radius);

    public native static void blurBlueChannel(Bitmap inputBitmap, Bitmap outputBitmap, int radius);
}
