/*
 * Receives a load result and pushes it into a view chosen by kind: kind 0 fills a
 * PackImageFrameLayout image, kind 1 a PackView cover, and any other kind resumes a suspended
 * coroutine. In the bitmap kinds, a non-null bitmap is scaled to the view's square size. The view
 * is then redrawn, and the callback removes itself from its pack's lock listeners.
 */
package app.packview

import android.graphics.Bitmap
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout
import com.calnebex.ralnovik.components.packview.PackView
import kotlinx.coroutines.CancellableContinuation

class BitmapCallback(@JvmField val owner: Any, @JvmField val kind: Int) : Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        when (this.kind) {
            0 -> {
                val result = p1 as Bitmap?
                val imageFrameLayout = this.owner as PackImageFrameLayout

                imageFrameLayout.image = result
                if (result != null) {
                    val matrix = imageFrameLayout.matrixImage
                    // Width and height are scaled separately, so the bitmap is stretched to fill a
                    // size-by-size square; with size 200 and a 100×50 bitmap this gives 2 and 4.
                    val scaleX = imageFrameLayout.size / result.width.toFloat()
                    val scaleY = imageFrameLayout.size / result.height.toFloat()
                    matrix.setScale(scaleX, scaleY)
                }

                imageFrameLayout.postInvalidate()

                // A null result leaves the callback registered, so it can still receive a later
                // bitmap.
                if (imageFrameLayout.pack != null && result != null) {
                    val pack = imageFrameLayout.pack!!
                    val event = pack.lock.listeners
                    event.remove(this)
                }

                return Unit
            }

            1 -> {
                val bitmap = p1 as Bitmap?
                val packView = this.owner as PackView

                if (bitmap != null) {
                    val scaleX = packView.size / bitmap.width.toFloat()
                    val scaleY = packView.size / bitmap.height.toFloat()
                    val matrix = packView.coverMatrix
                    matrix.setScale(scaleX, scaleY)
                    // Unlike kind 0, a null bitmap leaves the previous cover in place.
                    packView.coverBitmap = bitmap
                }

                packView.postInvalidate()

                val pack = packView.pack
                if (pack != null && bitmap != null) {
                    val event = pack.lock.listeners
                    event.remove(this)
                }

                return Unit
            }

            else -> {
                val e = p1 as Throwable?
                val cont = this.owner as CancellableContinuation<Unit>

                val result = Unit
                // Resumes with success whatever throwable was passed in.
                cont.resumeWith(Result.success(result))
                return result
            }
        }
    }
}
