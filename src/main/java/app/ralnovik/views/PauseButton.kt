package app.ralnovik.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.calnebex.ralnovik.R

/**
 * The main screen's record pause button (MainBinding.pauseButton). `isPaused` is the recording's
 * state (PauseResumeAction sets it): while paused the button offers RESUME, else PAUSE.
 */
class PauseButton(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    var isPaused = false
        set(value) {
            field = value
            isSelected = value
            setText(if (value) R.string.main_resume else R.string.main_pause)
        }

    /**
     * Sets the button's face for a recording that starts or ends: `paused` = true shows the pause
     * face (the recording runs, a click pauses it). With `animate` the change fades in.
     */
    fun animateState(paused: Boolean, animate: Boolean) {
        isPaused = !paused
        alpha = 1f
        if (animate) {
            alpha = 0f
            animate().alpha(1f).setDuration(300L).start()
        }
    }
}
