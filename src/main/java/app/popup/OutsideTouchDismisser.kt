package app.popup

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow

/** Touch interceptor of a popup: a touch outside the popup dismisses it and is consumed. */
class OutsideTouchDismisser(private val window: PopupWindow) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            window.dismiss()
            return true
        }
        return false
    }
}
