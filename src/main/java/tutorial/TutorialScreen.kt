package tutorial

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import app.popup.AnchoredPopup
import com.calnebex.ralnovik.R
import kotlinx.coroutines.Job

/**
 * The between-levels tutorial popup: title and hint by [mode] (1 record, 2 level one, 3 level two; the
 * ending text from level 4), the level dots, a count-up to [total] percent, the main button (next level,
 * or the tutorial-end interstitial from level 4) and the skip text shown after 5 s. The show and dismiss
 * hooks are TutorialStepCallback 0 and 1; the buttons TutorialStartListener 0 and 1. Closing after the
 * main button runs [next], after skip runs [skip].
 */
class TutorialScreen(
    activity: Activity,
    val mode: Int,
    val total: Int,
    private val next: () -> Any?,
    private val skip: () -> Any?,
) : AnchoredPopup(activity, R.layout.popup_tutorial) {
    val context: Context = activity
    val color: Int = activity.getColor(R.color.tutorial_dot)
    val titleText: TextView = contentView.findViewById(R.id.tutorial_title)
    val hintText: TextView = contentView.findViewById(R.id.tutorial_hint)
    val progressText: TextView = contentView.findViewById(R.id.tutorial_progress)
    val skipText: TextView = contentView.findViewById(R.id.tutorial_skip)
    val button: View = contentView.findViewById(R.id.tutorial_next_button)
    val loadingView: View = contentView.findViewById(R.id.tutorial_loading)
    var clicked = false
    var skipped = false
    var pending: Job? = null
    var timeoutJob: Job? = null
    var dotAnimator: ValueAnimator? = null

    init {
        onShow = TutorialStepCallback(this, 0)
        onDismiss = TutorialStepCallback(this, 1)
        button.setOnClickListener(TutorialStartListener(this, 0))
        skipText.setOnClickListener(TutorialStartListener(this, 1))
    }

    fun root(): View = contentView

    /** The tutorial-end interstitial's result; finish() follows it either way. */
    var adShown: Boolean? = null
        private set

    fun onResult(shown: Boolean) {
        adShown = shown
    }

    fun finish() {
        pending?.cancel()
        dotAnimator?.cancel()
        if (window.isShowing) dismiss()
    }

    fun onNext() = next()

    fun onSkip() = skip()
}
