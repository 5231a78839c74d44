package app.pack

import android.graphics.Bitmap
import java.lang.ref.WeakReference

/**
 * A pack cover held weakly; the listeners get the new Bitmap.
 */
class BitmapHolder {
    val listeners = ChangeListener()

    @Volatile
    var value: WeakReference<Bitmap?> = WeakReference(null)

    fun set(bitmap: Bitmap?) {
        value = WeakReference(bitmap)
        listeners.notify(bitmap)
    }
}
