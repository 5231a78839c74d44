/*
 * Wraps a focusable PopupWindow around an inflated layout and places it next to an anchor view
 * according to a gravity value. The constructor inflates the layout, sets up outside-touch
 * handling and a default show hook, and installs a dismiss listener. showAt runs the show hook and
 * shows the window as a drop-down. It then measures the popup, derives x/y offsets from the
 * gravity and repositions the window with update, optionally pulling it back inside the activity's
 * decor view and dimming behind it. onShow and onDismiss accept several callback forms and
 * normalize them through asCallback. Each dismissal stamps dismissTime on the popup and on the
 * shared lastDismissTime.
 */
package app.popup

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import app.editor.SheetLambda

open class AnchoredPopup(context: Context?, layoutId: Int, backgroundId: Int = 0) {
    /**
     * Dim strength copied into the shown window's layout params. showAt skips dimming when it is 0
     * or below, and init sets it to 0.5.
     */
    var dimAmount: Float
    /**
     * The false initializer is overridden to true in init. showAt reads it once, before the show
     * hook runs.
     */
    var keepInScreen: Boolean = false
    val window: PopupWindow
    /**
     * Millisecond timestamp of this popup's last dismissal, written by DismissTimeListener. It
     * stays null until the first dismissal.
     */
    var dismissTime: Long? = null
    @JvmField
    var dismissCallback: Callback? = null
    var sheetLambda: ((Any?) -> Any?)? = null

    init {
        val contentView = LayoutInflater.from(context).inflate(layoutId, null)
        window = PopupWindow(contentView, -2, -2, true).apply {
            isClippingEnabled = false
            isOutsideTouchable = true
            setTouchInterceptor(OutsideTouchDismisser(this))
        }
        // Default show hook, invoked by showAt. Setting onShow replaces it.
        sheetLambda = SheetLambda(6, this, null)
        // Installs a DismissTimeListener even with no callback, so dismissal times are recorded
        // from the start.
        setDismissCallback(null)
        dimAmount = 0.5f
        keepInScreen = true

        // A backgroundId of 0 keeps the window's default background.
        val background = if (backgroundId != 0) contentView.context.getDrawable(backgroundId) else null
        if (background != null) {
            window.setBackgroundDrawable(background)
        }
    }

    fun dismiss() {
        window.dismiss()
    }

    /** The popup's inflated layout (Java: getContentView()). */
    val contentView: View
        get() = window.contentView

    /** Same as showAt(gravity, anchor). */
    fun show(gravity: Int, anchor: View) = showAt(gravity, anchor)

    /**
     * Called with this popup each time it is shown: a (popup) -> Any? function, a () -> Any? function or a
     * Runnable. It is kept in sheetLambda, which showAt invokes.
     */
    var onShow: Any?
        get() = sheetLambda
        set(value) { sheetLambda = asCallback(value) }

    /** Called with this popup after it is dismissed (same callback forms as onShow). */
    var onDismiss: Any?
        get() = dismissCallback
        set(value) { setDismissCallback(asCallback(value)) }

    /**
     * A one-argument function is used as is through an unchecked cast. Zero-argument functions and
     * Runnables are wrapped so they ignore the popup argument. Null clears the callback, and any
     * other value throws IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asCallback(value: Any?): Callback? = when (value) {
        null -> null
        is Function1<*, *> -> value as Callback
        is Function0<*> -> { _: Any? -> value() }
        is Runnable -> { _: Any? -> value.run() }
        else -> throw IllegalArgumentException("not a popup callback: $value")
    }

    /**
     * Each call replaces the window's dismiss listener with a new DismissTimeListener bound to
     * this callback, so timestamp tracking continues whichever callback is set.
     */
    fun setDismissCallback(callback: Callback?) {
        dismissCallback = callback

        val dismissListener = DismissTimeListener(this, callback)
        window.setOnDismissListener(dismissListener)
    }


    fun showAt(gravity: Int, anchor: View) {
        val forceInScreen = this.keepInScreen
        // keepInScreen was captured above, so a show hook that changes it only affects the next
        // show, while changes to dimAmount still apply this time.
        sheetLambda?.invoke(this)

        val anchorLocation = IntArray(2)
        anchor.getLocationInWindow(anchorLocation)

        // The window is first shown at the anchor with no offset so its content can be measured.
        // The final position is applied afterwards through update.
        window.showAsDropDown(anchor, 0, 0)
        val popupView = window.contentView
        popupView.measure(0, 0)
        val popupWidth = popupView.measuredWidth
        val popupHeight = popupView.measuredHeight

        // Fall back to start / top when a gravity axis is not set.
        var resolvedGravity = gravity
        resolvedGravity = if ((resolvedGravity and 8388615) == 0) {
            resolvedGravity or 8388611
        } else {
            resolvedGravity
        }

        resolvedGravity = if ((resolvedGravity and 112) == 0) {
            resolvedGravity or 48
        } else {
            resolvedGravity
        }

        // The offset math below uses these masked values under the names as they stand:
        // horizontalPosition holds the bits under mask 112, and verticalPosition the bits under
        // mask 7.
        val horizontalPosition = resolvedGravity and 112
        val verticalPosition = resolvedGravity and 7

        // Offsets are relative to the drop-down spot at the anchor's left edge. Example:
        // popupWidth 200, anchor width 100 and verticalPosition 1 give (-200 + 100) / 2 = -50,
        // which centers the popup on the anchor.
        val offsetX = when {
            verticalPosition == 1 -> (-popupWidth + anchor.width) / 2
            verticalPosition == 3 || verticalPosition == 8388611 -> if (horizontalPosition == 16) anchor.width else 0
            verticalPosition == 5 || verticalPosition == 8388613 -> if (horizontalPosition == 16) -popupWidth else (-popupWidth) + anchor.width
            else -> 0
        }

        // A drop-down puts the popup's top at the anchor's bottom. Example: popupHeight 80, anchor
        // height 40: value 16 gives -(80 + 40) / 2 = -60, centering the two vertically, and 80
        // gives -120, which puts the popup above the anchor.
        val offsetY = when (horizontalPosition) {
            16 -> -(popupHeight + anchor.height) / 2
            48 -> 0
            80 -> -(popupHeight + anchor.height)
            else -> 0
        }

        if (forceInScreen) {
            // Shift the offsets so the popup stays inside the activity's decor view.
            val screenWidth = (anchor.context as Activity?)?.window?.decorView?.width ?: 0
            val screenHeight = (anchor.context as Activity?)?.window?.decorView?.height ?: 0
            // popupLeft and popupTop rebuild the same placement in window coordinates from
            // anchorLocation, so the popup's edges can be compared against the decor view size.
            val popupLeft = when {
                verticalPosition == 1 -> anchorLocation[0] - (popupWidth - anchor.width) / 2
                verticalPosition == 3 || verticalPosition == 8388611 -> if (horizontalPosition == 16) anchorLocation[0] + anchor.width else anchorLocation[0]
                verticalPosition == 5 || verticalPosition == 8388613 -> if (horizontalPosition == 16) anchorLocation[0] - popupWidth else (anchorLocation[0] + anchor.width) - popupWidth
                else -> 0
            }
            val popupRight = popupLeft + popupWidth

            val popupTop = when (horizontalPosition) {
                16 -> anchorLocation[1] - (popupHeight - anchor.height) / 2
                48 -> anchorLocation[1] + anchor.height
                80 -> anchorLocation[1] - popupHeight
                else -> 0
            }
            val popupBottom = popupTop + popupHeight

            // Right or bottom overflow is checked first, and a negative left or top is pulled to 0
            // only when there is no such overflow. Example: screenWidth 1080, popupLeft 1000 and
            // popupWidth 200 give popupRight 1200 and a shift of -120.
            val correctedOffsetX = offsetX + if (popupRight > screenWidth) -(popupRight - screenWidth) else if (popupLeft < 0) -popupLeft else 0
            val correctedOffsetY = offsetY + if (popupBottom > screenHeight) -(popupBottom - screenHeight) else if (popupTop < 0) -popupTop else 0
            window.update(anchor, correctedOffsetX, correctedOffsetY, popupWidth, popupHeight)
        } else {
            window.update(anchor, offsetX, offsetY, popupWidth, popupHeight)
        }

        // Adds flag bit 2 and copies dimAmount into the popup root's layout params.
        // updateViewLayout then applies them to the window that is already showing.
        if (dimAmount > 0.0f) {
            val rootView = window.contentView.rootView
            val windowManager = window.contentView.context.getSystemService("window") as WindowManager
            val layoutParams = rootView.layoutParams as WindowManager.LayoutParams
            layoutParams.apply {
                flags = flags or 2
                dimAmount = this@AnchoredPopup.dimAmount
            }
            windowManager.updateViewLayout(rootView, layoutParams)
        }
    }

    companion object {
        /**
         * Latest dismissal time across all popups. DismissTimeListener only ever raises it,
         * through Math.max.
         */
        var lastDismissTime: Long? = null
    }
}
