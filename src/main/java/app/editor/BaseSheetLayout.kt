/*
 * Hosts a bottom sheet inside a CoordinatorLayout. When attributes are given, init inflates the
 * layout named by the first styleable attribute, falling back to the voice sheet layout, and takes
 * the first child as the sheet under a hideable BottomSheetBehavior that starts hidden. A press
 * near the top turns dragging on, while changeDraggingState turns it off again; collapseSheet,
 * collapse and expand only switch the behavior's state.
 */
package app.editor

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.calnebex.ralnovik.R

abstract class BaseSheetLayout(
    context: Context,
    attrs: AttributeSet?
) : CoordinatorLayout(context, attrs) {

    lateinit var layout: ViewGroup
    lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>

    /**
     * Reads bottomSheetBehavior only when invoked, so it can be declared before init assigns the
     * behavior.
     */
    val changeDraggingState: () -> Unit = { bottomSheetBehavior.isDraggable = false }

    init {
        // Without attrs nothing is inflated and both lateinit properties stay unset, so any later
        // use of them throws.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BaseSheetLayout, 0, 0)
            inflate(context, a.getResourceId(0, R.layout.bottom_sheet_voice), this)

            layout = getChildAt(0) as ViewGroup
            val behavior = BottomSheetBehavior.from(layout)

            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior = behavior

            a.recycle()
        }
    }

    final override fun onTouchEvent(event: MotionEvent): Boolean {
        // A press in the top eighth of the sheet marks the behavior as dragging
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Example: on an 800 px tall view only presses with 0 < y < 100 enable dragging.
            if (event.y > 0 && event.y < height / 8f) {
                bottomSheetBehavior.isDraggable = true
            }
        }
        if (event.action == MotionEvent.ACTION_UP) {
            super.performClick()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Returns true whatever the superclass result was.
     */
    final override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun collapseSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /** Same as collapseSheet (back press on the main screen). */
    fun collapse() = collapseSheet()

    fun expand() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
