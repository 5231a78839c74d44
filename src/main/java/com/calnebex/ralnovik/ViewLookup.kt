package com.calnebex.ralnovik

import android.view.View
import android.view.ViewGroup

/** Finds a view by id below a root view, as the screens' bindings do. */
object ViewLookup {
    /** The view with [id] in [root]'s tree (root included), or null. */
    @JvmStatic
    fun find(id: Int, root: View): View? {
        if (root.id == id) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found = root.getChildAt(i).findViewById<View>(id)
                if (found != null) return found
            }
        }
        return null
    }
}
