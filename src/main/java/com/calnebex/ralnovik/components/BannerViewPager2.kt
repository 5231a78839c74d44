/*
 * Wraps a ViewPager2 in a FrameLayout that clips its content to a rounded rectangle and draws a
 * page indicator on top. The page-change callback registered in init copies the scroll position
 * and fraction into fields and invalidates, and onDrawForeground turns those fields into dots and
 * a stretched bar. onSizeChanged must run first: it stores the height in size, from which radius,
 * detRadius, the stroke widths and the clip path all derive.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class BannerViewPager2(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Added as the only child in init and sized to fill this layout.
     */
    val viewPager2 = ViewPager2(context)
    val adapter: RecyclerView.Adapter<*>? get() = viewPager2.adapter
    private val clipPath = Path()
    /**
     * Holds the view height, not the page count; onDrawForeground reads the count from the adapter
     * into a local of the same name.
     */
    var size = 0
    var position = 0
    /**
     * Fraction in [0, 1) of the scroll from page position toward position + 1, as reported by
     * onPageScrolled.
     */
    var positionOffset = 0f

    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Opaque white; round caps make a short line look like a rounded pill.
        color = -0x1
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Copies anti-aliasing and the round cap from activePaint, then turns black at alpha 120.
     */
    private val trackPaint = Paint(activePaint).apply {
        color = 0xFF000000.toInt()
        alpha = 120
    }

    init {
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                this@BannerViewPager2.position = position
                this@BannerViewPager2.positionOffset = positionOffset
                invalidate()
            }
        })
        viewPager2.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(viewPager2)
        // A ViewGroup skips onDraw unless this is cleared, so the clip in onDraw would never be
        // applied.
        setWillNotDraw(false)
        foreground = context.getDrawable(2131231143)
        isFocusable = true
        isClickable = true
    }

    public override fun onDraw(canvas: Canvas) {
        // The path stays empty until onSizeChanged fills it; the canvas is not saved or restored
        // here.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }

    // Draws the page indicator: a dark track with dots, the current page stretched into a line
    public override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        val adapter = viewPager2.adapter
        if (adapter != null) {
            val size = adapter.itemCount
            if (size > 1) {
                // Example: position 1 with positionOffset 0.25 gives offset 1.25, so page 0 is a
                // dot, page 1 a shrinking bar and page 2 a growing bar.
                val offset = position + positionOffset
                val detRadius = detRadius
                // Centres n + 1 slots of 2 × detRadius each: with width 400, detRadius 10 and 3
                // pages, startX is 160 and the track runs to 220.
                val startX = ((width / 2f) - (detRadius * (size + 1)))
                val startY = height - detRadius * 2
                canvas.drawLine(
                    startX,
                    startY,
                    startX + detRadius * (size * 2),
                    startY,
                    trackPaint
                )

                for (i in 0 until size) {
                    // Pages already passed sit in their own slot i as dim dots.
                    if (i <= offset - 1) {
                        activePaint.alpha = 120
                        canvas.drawCircle(
                            startX + detRadius * 2 * i, startY, detRadius / 2, activePaint
                        )
                    }
                    else if (i <= offset) {
                        // Alpha fades from 255 at positionOffset 0 toward 120 as the scroll
                        // completes, while the bar's right end retreats from slot i + 1 toward
                        // slot i.
                        activePaint.alpha = ((1f - positionOffset) * 135f + 120f).toInt()
                        canvas.drawLine(
                            startX + detRadius * 2 * i,
                            startY,
                            (i + 1 - positionOffset) * (detRadius * 2) + startX,
                            startY,
                            activePaint
                        )
                    }
                    else if (i >= offset + 1) {
                        // Pages after the next one shift one slot right, because the current
                        // page's bar takes an extra slot.
                        activePaint.alpha = 120
                        canvas.drawCircle(
                            startX + (detRadius * 2 * (i + 1)), startY, detRadius / 2, activePaint
                        )
                    }
                    else if (i > offset) {
                        // Reached only for the next page while positionOffset is above 0; its bar
                        // grows leftward from the end of slot i + 1 and brightens as the scroll
                        // advances.
                        activePaint.alpha = (135 * positionOffset + 120).toInt()
                        canvas.drawLine(
                            (i + 1 - positionOffset) * (detRadius * 2) + startX,
                            startY,
                            startX + detRadius * 2 * (i + 1),
                            startY,
                            activePaint
                        )
                    }
                }
            }
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Example: height 240 gives radius 30 and detRadius 10, so the dots are 10 wide and the
        // track 20.
        size = h
        val detRadius = detRadius
        activePaint.strokeWidth = detRadius
        trackPaint.strokeWidth = detRadius * 2

        val bound = RectF(0f, 0f, w.toFloat(), size.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(bound, radius, radius, Path.Direction.CW)
        clipPath.close()
        bound.inset(detRadius * 1.5f, detRadius * 1.5f)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Corner radius of the clip; detRadius below is one third of it.
     */
    val radius get() = size / 8f
    val detRadius get() = radius / 3
}
