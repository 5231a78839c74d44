/*
 * Draws a plus or minus sign, with an optional lock icon, in a cell whose width is the height
 * divided by count, and forwards taps to onClick.
 */
package pattern.editor

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.protobuf.w0_2
import app.ui4.ViewDrawable
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler

class PlusSignCell(
    recycler: PatternRecycler,
    val count: Int
) : ViewDrawable(recycler) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.screenEditorSequencerColorStroke)
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.screenEditorSequencerColorStroke)
        textAlign = Paint.Align.CENTER
        typeface = w0_2.g(context.assets)
    }

    /**
     * Loaded and tinted the first time onDraw needs the icon; if the drawable is missing, nothing
     * is drawn.
     */
    private val iconDrawable = lazy {
        ContextCompat.getDrawable(
            context,
            R.drawable.ic_unlock
        )?.apply {
            colorFilter = BlendModeColorFilter(
                context.getColor(R.color.screenEditorSequencerColorStroke),
                BlendMode.SRC_ATOP,
            )
        }
    }

    var capSize = 0f
    var showIcon = false
    var showVertical = true

    /** Plus (add 32 columns) or minus (remove them). */
    var showsPlus: Boolean
        get() = showVertical
        set(value) {
            showVertical = value
            invalidate()
        }

    /** Without premium the expansion is rewarded, and the lock icon shows. */
    var isPremium: Boolean
        get() = !showIcon
        set(value) {
            showIcon = !value
            invalidate()
        }

    var onClick: () -> Unit = {}

    init {
        // The lambda reads onClick at tap time, so a handler assigned later still runs.
        onTap = { onClick() }
    }

    override fun onDraw(canvas: Canvas) {
        // Both strokes are centred at width/2 - capSize/2 and are width - 2 * capSize long. Width
        // 80 gives capSize 20, a horizontal line from 10 to 50, and a vertical one at 30 reaching
        // 20 above and below the middle.
        canvas.drawLine(
            capSize / 2f,
            height / 2f,
            width - capSize * 2f + (capSize / 2f),
            height / 2f,
            linePaint
        )
        // Hiding the vertical stroke leaves a minus sign.
        if (showVertical)
            canvas.drawLine(
                width / 2f - capSize / 2f,
                height / 2f - ((width - capSize * 2f) / 2f),
                width / 2f - capSize / 2f,
                height / 2f + ((width - capSize * 2f) / 2f),
                linePaint
            )
        if (showIcon)
            iconDrawable.value?.draw(canvas)
    }

    override fun onSizeChanged(w: Float, h: Float) {
        height = h
        // w is not read: the width is the height split count ways, and the line width is a tenth
        // of it, 8 for width 80.
        width = h / count
        capSize = width / 4f
        invalidate()
        linePaint.strokeWidth = width / 10f
        strokePaint.strokeWidth = width / 25f
        textPaint.textSize = capSize / 1.4f
    }
}
