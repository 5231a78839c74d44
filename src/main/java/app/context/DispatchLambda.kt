package app.context

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Two-argument callback serving two uses, selected by [kind]:
 * 0 stores each context element into the [payload] array at the index counted in [extra];
 * any other kind draws the [extra] text with the [payload] paint, aligned inside a rect.
 */
class DispatchLambda (val payload: Any?, val extra: Serializable?, val kind: Int): Function2<Any?, Any?, Any?> {
    override fun invoke(s: Any?, el: Any?): Any? {
        when (kind) {
            // Writes at the counter's current index, then advances it, so successive calls fill
            // the array in fold order.
            0 -> {
                (payload as Array<CoroutineContext?>)[(extra as Ref.IntRef).element++] = el as CoroutineContext.Element
            }

            else -> {
                with(s as Canvas) {
                    with(el as RectF) {
                        with(payload as Paint) {
                            // Baseline is centerY minus half of ascent plus descent; ascent -20
                            // and descent 6 put it 7 below centerY.
                            drawText(
                                extra as String, when (textAlign) {
                                    Paint.Align.LEFT -> left
                                    Paint.Align.RIGHT -> right
                                    else -> centerX()
                                },
                                centerY() - (ascent() + descent()) / 2, this
                            )
                        }
                    }
                }
            }
        }

        return Unit
    }
}
