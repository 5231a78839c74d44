/*
 * Draws a scrolling wall of rounded pack-artwork tiles, taken from PackCatalog.packs and then
 * extraPacks, rotated by angle and clipped to a rounded rectangle when cropped. onSizeChanged sets
 * the tile size and row count and, when they are still null, allocates the static cachedBitmaps
 * and cachedMatrices that every instance shares. onDraw fills missing tiles through cacheBitmap,
 * which starts a preload for artwork that is not ready. While a tile is missing and the view is
 * not animated, a repeating job from CoroutineHelper is kept; it is cancelled once every visible
 * tile is cached. When animated, each frame moves offset forward by 0.35 and invalidates again.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.ext.Pack;

import java.lang.ref.WeakReference;

import com.calnebex.ralnovik.RalnoVik;
import app.billing.PackCatalog;
import helpers.CoroutineHelper;
import app.ralnovik.ui2.PacksRefreshContinuation;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public class PacksBackground extends View {

    public Job animationJob;
    public boolean cropped = true;
    public final int columns = 5;
    public int rowCount = 5;
    /**
     * This is the number of distinct tile slots to fill, clamped to the length of the cache array.
     */
    public int visibleCount;
    public final float angle = 45f;
    public int tileSize;
    public float radius;
    public Path roundCrop;
    /**
     * Horizontal scroll distance in pixels; it grows without bound while animated.
     */
    public float offset = 795f;
    public boolean animated;

    public PacksBackground(Context context) {
        super(context);
        initView();
    }

    public PacksBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0, 0);
        initView();
    }

    public PacksBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr, 0);
        initView();
    }

    public PacksBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public final void loadAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            Context context = getContext();
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PacksBackground, defStyleAttr, defStyleRes);

            cropped = typedArray.getBoolean(1, true);
            // Goes through setAnimated rather than the field so that an animated view invalidates
            // and starts its frame loop.
            setAnimated(typedArray.getBoolean(0, false));

            typedArray.recycle();
        }
    }

    public final void initView() {
        Drawable d = getContext().getDrawable(R.drawable.bottom_navigation_ripple_effect);
        setForeground(d);

        setFocusable(true);
        setClickable(true);
    }

    /**
     * Returns true when the slot is filled or no cache exists yet, and false after starting a
     * preload for artwork that is not yet available.
     */
    public final boolean cacheBitmap(int index, Pack p) {
        // Before the first size change the arrays are null; returning true keeps onDraw from
        // starting a retry job.
        if (cachedBitmaps == null) return true;

        if (cachedBitmaps[index] == null) {
            WeakReference ref = p.getLock().getValue();

            // Both the weak reference and hasCachedBitmap must hold before the pack's bitmap is
            // used.
            if (ref.get() != null && p.hasCachedBitmap()) {
                Bitmap source = (Bitmap) ref.get();
                Bitmap tmp = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tmp);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, tileSize, tileSize);

                // Paints an opaque rounded mask with corners of tileSize/5 (44 for a 220 tile);
                // SRC_IN then keeps only the artwork pixels inside it.
                canvas.drawRoundRect(0, 0, tileSize, tileSize, tileSize / 5f, tileSize / 5f, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                Bitmap scaled = Bitmap.createScaledBitmap(source, tileSize, tileSize, true);
                canvas.drawBitmap(scaled, rect, rect, paint);
                // createScaledBitmap returns the source itself when the size already matches, and
                // the source must not be recycled.
                if (scaled != source) scaled.recycle();

                cachedBitmaps[index] = tmp;

                return true;
            } else {
                // The tile is not ready, so the load is requested and false tells onDraw to
                // schedule a retry.
                p.startPreload(RalnoVik.appContext);
                return false;
            }
        } else {
            return true;
        }

    }

    public final float getK() {
        return offset;
    }

    public final float getRadius() {
        return radius;
    }

    public final Path getRoundCrop() {
        return roundCrop;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (roundCrop != null && cropped)
            canvas.clipPath(roundCrop);
        super.onDraw(canvas);

        int count = 0;

        boolean isCaching = true;

        // The labeled block lets one break leave both loops once visibleCount slots are checked;
        // packs fill the first slots and extraPacks continue from there.
        caching:{
            for (Pack p : PackCatalog.packs) {
                if (count >= visibleCount) break caching;

                if (!cacheBitmap(count, p)) isCaching = false;

                count++;
            }

            for (Pack p : PackCatalog.extraPacks) {
                if (count >= visibleCount) break caching;

                if (!cacheBitmap(count, p)) isCaching = false;

                count++;
            }
        }

        Bitmap [] bitmaps = cachedBitmaps;
        Matrix [] matrices = cachedMatrices;

        if (bitmaps != null && matrices != null) {
            // Draws rowCount*columns tiles and reuses cached bitmaps by modulo, so 35 tiles over
            // 10 cached images gives tile 12 bitmap 2.
            for (int i = 0; i < rowCount * columns; i++) {
                Bitmap currentBitmap = bitmaps[i % bitmaps.length];
                Matrix matrix = matrices[i % matrices.length];

                // A slot that is still loading is skipped and leaves a gap.
                if (currentBitmap != null && matrix != null) {
                    // Several tiles share one Matrix, so it is reset each time.
                    matrix.reset();
                    // The pre operations act on points first, so each tile is scaled, placed in an
                    // unrotated grid, and then rotated about the canvas origin.
                    matrix.postRotate(-angle);
                    int width = currentBitmap.getWidth();
                    float x = i % columns * width;
                    int y = i / columns;
                    float shift = offset;

                    // odd rows scroll in the opposite direction
                    if (y % 2 != 0) {
                        // Odd rows use the complement of the offset within the row length: with a
                        // width of 200 (row length 1000) and an offset of 1300, even rows shift
                        // 1300 and odd rows shift 700.
                        shift = columns * width - offset % (columns * width);
                    }

                    // Wraps within the row and staggers each row by y tiles: column 2 (x=400), row
                    // 1, shift 700 gives (1100 % 1000) + 200 = 300.
                    x = (x + shift) % (columns * width) + y * width;

                    // Moves the row left by columns-1 tiles, so 300 becomes -500, and stacks rows
                    // by tile height.
                    matrix.preTranslate(x - (columns - 1) * width, y * currentBitmap.getHeight());
                    // Scaling by 0.95 leaves a small gap between neighbouring tiles.
                    matrix.preScale(0.95f, 0.95f);
                    canvas.drawBitmap(currentBitmap, matrix, null);
                }
            }
        }

        Job animation = animationJob;

        // An animated view already redraws every frame and retries there, so the repeating job is
        // only launched when the view is not animated.
        if (!isCaching) {
            if (animation == null) {
                if (!animated) {
                    Object block = new PacksRefreshContinuation(this, null);
                    animationJob = CoroutineHelper.launchRepeating(this,
                            block,
                            Dispatchers.getMain(),
                            2000L,
                            2000L);
                }
            }
        } else if (animation != null) {
            // Every visible tile is ready, so the retry job is stopped and cleared.
            animation.cancel(null);
            animationJob = null;
        }

        if (animated) {
            offset += .35f;
            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (cropped) {
            if (roundCrop == null) roundCrop = new Path();
            // The corner radius is an eighth of the height.
            float radius = (float)h / 8;
            setRadius(radius);
            Path path = roundCrop;
            if (path != null) {
                path.reset();
                path.addRoundRect(0f, 0f, (float)w, (float)h, radius, radius, Path.Direction.CW);
                path.close();
            }
        }

        // A tile is a fifth of the width, capped at 220: a width of 1080 gives 216 and a width of
        // 1200 gives 220.
        tileSize = w / 5;
        // Widths under 5 px give no tiles; the method returns before dividing by tileSize.
        if (tileSize == 0) {
            visibleCount = 0;
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }
        if (tileSize > 220) tileSize = 220;

        // diagonal = h·√2 and x = w − h, so a width of 1000 and a height of 400 give y ≈ 424 + 566
        // = 990; divided by a 200 tile and rounded up, that gives 5 rows.
        double radAngle = angle * Math.PI / 180;
        double diagonal = h / Math.cos(radAngle);
        double x = w - Math.sin(radAngle) * diagonal;
        double y = Math.cos(radAngle) * x + diagonal;

        y /= tileSize;
        y = Math.ceil(y);
        rowCount = (int)y;

        // Integer division happens first: a width of 1000 with a 200 tile gives 5 × 5 = 25.
        visibleCount = w / tileSize * columns;

        // The static arrays are sized by the first view measured with non-null arrays, capped at
        // the catalog total; later views reuse them.
        if (cachedBitmaps == null) {
            int maximumCount = PackCatalog.packs.length + PackCatalog.extraPacks.length;
            if (visibleCount > maximumCount) visibleCount = maximumCount;
            cachedBitmaps = new Bitmap[visibleCount];
            Matrix [] matrices = new Matrix[visibleCount];
            for (int i = 0; i < matrices.length; i++) {
                matrices[i] = new Matrix();
            }
            cachedMatrices = matrices;
        }

        int bitmapsLength = cachedBitmaps == null ? 0 : cachedBitmaps.length;
        // The clamp keeps the indices in cacheBitmap inside arrays that may have been sized by
        // another view.
        if (visibleCount > bitmapsLength) visibleCount = bitmapsLength;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
        if (animated) invalidate();
    }

    public final boolean isCropped() {
        return cropped;
    }

    public final void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public final void setK(float offset) {
        this.offset = offset;
    }

    public final void setRadius(float radius) {
        this.radius = radius;
    }

    public final void setRoundCrop(Path roundCrop) {
        this.roundCrop = roundCrop;
    }

    /**
     * Static, so every instance shares these and they outlive any single view.
     */
    public static Bitmap[] cachedBitmaps;
    public static Matrix[] cachedMatrices;
}
