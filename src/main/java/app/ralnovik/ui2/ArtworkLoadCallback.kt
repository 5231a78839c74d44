/*
 * Serves as a one-argument function kept in a pack lock's listener list, with kind choosing how a
 * result is handled. Kind 0 casts the result to a bitmap, blurs it into a BlurPackImageFrameLayout
 * and unregisters only once the pack has a cached bitmap, so it keeps receiving results until
 * then. Other kinds unregister from the PackView at once and redraw.
 */
package app.ralnovik.ui2

import android.graphics.Bitmap
import android.view.View
import com.calnebex.ralnovik.components.BlurPackImageFrameLayout
import com.calnebex.ralnovik.components.packview.PackView

/**
 * Redraws the view once a pack result arrives and then stops listening for it.
 */
class ArtworkLoadCallback(
    private val view: View,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) = onResult(p1)

    fun onResult(result: Any?) {
        when (kind) {
            0 -> {
                val bitmap = result as Bitmap
                val view = view as BlurPackImageFrameLayout
                view.blurBitmap(bitmap)
                view.postInvalidate()
                if (view.pack?.hasCachedBitmap() == true) {
                    view.pack!!.lock.listeners.remove(this)
                }
            }

            else -> {
                val view = view as PackView
                view.pack!!.lock.listeners.remove(this)
                view.postInvalidate()
            }
        }
    }
}
