/*
 * Supplies a drawable from the view's context chosen by kind: 0 gives the speaker icon, 1 lock, 2
 * warning, and any other value the refresh icon. It throws if the context returns null for the
 * resource.
 */
package app.packview

import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.packview.PackView

class PackDrawableSupplier(@JvmField val view: PackView, @JvmField val kind: Int) : Function0<Any> {

    override fun invoke(): Any {
        val kind = kind
        val view = view
        when (kind) {
            0 -> {
                return view.context.getDrawable(R.drawable.ic_speaker)!!
            }

            1 -> {
                return view.context.getDrawable(R.drawable.ic_lock)!!
            }

            2 -> {
                return view.context.getDrawable(R.drawable.ic_warning)!!
            }

            else -> {
                return view.context.getDrawable(R.drawable.ic_refresh_cw)!!
            }
        }
    }
}
