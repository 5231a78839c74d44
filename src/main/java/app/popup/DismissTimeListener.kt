package app.popup

import android.widget.PopupWindow

// Records when the popup was dismissed, keeps the latest dismissal time across all popups, then notifies the callback.
class DismissTimeListener(
    val popup: AnchoredPopup,
    val callback: Callback?
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        val currentTimeMillis = System.currentTimeMillis()
        // A second dismiss within the same millisecond leaves both stored times alone, but the
        // callback below still runs.
        if (popup.dismissTime != currentTimeMillis) {
            popup.dismissTime = currentTimeMillis
            val lastDismissTime = AnchoredPopup.lastDismissTime
            // Taking the max keeps the shared time from moving backwards even if the clock does.
            AnchoredPopup.lastDismissTime = if (lastDismissTime != null) {
                java.lang.Long.valueOf(
                    Math.max(
                        currentTimeMillis,
                        lastDismissTime
                    )
                )
            } else currentTimeMillis
        }
        callback?.invoke(popup)
    }
}
