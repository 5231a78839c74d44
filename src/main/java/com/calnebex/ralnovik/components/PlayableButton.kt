/*
 * Acts as a checkable play/stop toggle, swapping between two animated drawables and starting their
 * animation. A click calls toggle, which goes through setChecked and runs playAction or
 * stopAction, while animateChecked changes the state and image without running either action.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.ImageButton
import com.calnebex.ralnovik.R

class PlayableButton : ImageButton, Checkable, View.OnClickListener {
    private var checked = false
    private var playImage = R.drawable.playable_play
    private var stopImage = R.drawable.playable_stop

    var playAction: () -> Unit = {}
    var stopAction: () -> Unit = {}

    companion object {
        const val defaultState = 0
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setImageResource(R.drawable.playable_animate)
        setOnClickListener(this)

        attrs ?: return
        val typed = getContext().obtainStyledAttributes(attrs, R.styleable.PlayableButton, 0, 0)
        // Styled attribute 0 is the play image, 2 the stop image and 1 the initial image.
        playImage = typed.getResourceId(0, playImage)
        stopImage = typed.getResourceId(2, stopImage)
        setImageResource(typed.getResourceId(1, R.drawable.playable_animate))
        typed.recycle()
    }

    /**
     * Reflects a state set elsewhere: same image and animation as setChecked but no actions, and
     * nothing happens if the state is unchanged.
     */
    fun animateChecked(value: Boolean) {
        if (checked != value) {
            checked = value
            setImageResource(if (checked) playImage else stopImage)
            // The cast throws unless the image resource is an Animatable drawable.
            val drawable = getDrawable()
            (drawable as Animatable).start()
        }
    }

    fun setPlayImage(image: Int) {
        playImage = image
        if (!checked) setImageResource(image)
    }

    fun setStopImage(image: Int) {
        stopImage = image
        if (checked) setImageResource(image)
    }

    override fun isChecked() = checked

    override fun setChecked(value: Boolean) {
        // Setting the current state again does nothing, so actions fire only on real changes.
        if (checked != value) {
            checked = value
            when (value) {
                true -> {
                    setImageResource(playImage)
                    playAction()
                }
                false -> {
                    setImageResource(stopImage)
                    stopAction()
                }
            }
            val drawable = getDrawable()
            (drawable as Animatable).start()
        }
    }

    override fun toggle() = setChecked(!checked)

    override fun onClick(view: View) {
        // Clicks go through setChecked, so they run the play and stop actions.
        toggle()
    }
}
