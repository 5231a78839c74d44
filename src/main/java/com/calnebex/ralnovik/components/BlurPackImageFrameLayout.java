/*
 * Paints a blurred, center-cropped copy of a Pack's artwork behind its children, dims it and clips
 * it to a rounded rectangle. setPack moves packListener from the old pack to the new one, blurs
 * any bitmap the pack already holds, and starts a preload when none is cached. blurBitmap
 * downsamples, blurs and rebuilds the matrix. onSizeChanged rebuilds both the matrix and
 * roundCrop, and onDraw needs roundCrop to have been set by a size change.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calnebex.ralnovik.data.Algorithms;
import com.calnebex.ralnovik.ext.Pack;

import java.lang.ref.WeakReference;

import app.ralnovik.ui2.ArtworkLoadCallback;
import com.calnebex.ralnovik.RalnoVik;
import java.util.Objects;

public final class BlurPackImageFrameLayout extends FrameLayout {

    /**
     * The paint is static and filters the bitmap, which smooths the large upscale of the small
     * blurred image.
     */
    public static final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public Bitmap blurredBitmap;
    public Pack pack;
    public Path roundCrop;
    public final Matrix matrix = new Matrix();
    public final ArtworkLoadCallback packListener = new ArtworkLoadCallback(this, 0);

    {
        // Without this, FrameLayout would skip onDraw.
        setWillNotDraw(false);
    }

    public BlurPackImageFrameLayout(Context context) {
        super(context);
    }

    public BlurPackImageFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void blurBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;

        // A side of 8 px or less is skipped and blurredBitmap keeps its old value; a 9 px side
        // scales to 1 px.
        if (bitmap.getWidth() <= 8 ||
                bitmap.getHeight() <= 8)
            return;

        // Scales to an eighth without filtering, so 400x300 becomes 50x37.
        Bitmap small = Bitmap.createScaledBitmap(bitmap,
                bitmap.getWidth() / 8,
                bitmap.getHeight() / 8,
                false);
        // RGB_565 has no alpha channel, so the blurred copy is opaque.
        blurredBitmap = Bitmap.createBitmap(small.getWidth(), small.getHeight(), Bitmap.Config.RGB_565);
        Algorithms.blur(small, blurredBitmap, 4);

        // The matrix depends on the bitmap's size, so it is rebuilt for each new bitmap.
        updateMatrix();
        // postInvalidate is valid from a non-UI thread, unlike invalidate.
        postInvalidate();
    }

    public final Pack getPack() {
        return pack;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.clipPath(roundCrop);

        // Until a bitmap exists, only the dim layer is painted.
        if (blurredBitmap != null)
            canvas.drawBitmap(blurredBitmap, matrix, blurPaint);

        // Translucent black with alpha 0x40 dims the artwork under the children.
        canvas.drawColor(0x40000000);

        super.onDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateMatrix();

        // The radius is 1/16 of the longer side, capped at half the shorter side; 800x40 gives 50,
        // which is capped to 20.
        float radius = Math.max(w, h) / 16f;

        float maxRadius = Math.min(w, h) / 2f;

        if (radius > maxRadius)
            radius = maxRadius;

        Path path = new Path();
        path.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        path.close();

        roundCrop = path;
    }

    public final void updateMatrix() {
        if (blurredBitmap != null) {
            // The scale makes the bitmap's shorter side match the view's longer side, so the image
            // covers the view both ways. A 400x200 view with a 50x37 bitmap gives a scale of about
            // 10.81.
            float scale = (float) Math.max(getWidth(), getHeight()) / Math.min(blurredBitmap.getWidth(), blurredBitmap.getHeight());

            matrix.reset();
            matrix.preScale(scale, scale);

            // This centers the overflow: in that example the scaled size is about 540x400, so dx
            // is about -70 and dy is -100.
            float dx = -(scale * blurredBitmap.getWidth() - getWidth()) / 2,
                    dy = -(scale * blurredBitmap.getHeight() - getHeight()) / 2;

            matrix.postTranslate(dx, dy);
        }
    }

    public final void setPack(Pack newPack) {
        // Setting the same pack again, or null when the pack is already null, does nothing.
        if (!Objects.equals(pack, newPack)) {

            Pack oldPack = pack;
            ArtworkLoadCallback listener = packListener;

            // Unregistering keeps loads on the old pack from repainting this view.
            if (oldPack != null)
                oldPack.getLock().getListeners().remove(listener);

            pack = newPack;
            // getValue() gives a weak reference that may already be cleared, in which case
            // blurBitmap returns at once.
            blurBitmap(pack == null ? null : pack.getLock().getValue().get());

            // wait for the image and request it when it is not loaded yet
            if (pack != null && !pack.hasCachedBitmap()) {
                pack.getLock().getListeners().add(listener);
                pack.startPreload(RalnoVik.appContext);
            }

            postInvalidate();
        }
    }
}
