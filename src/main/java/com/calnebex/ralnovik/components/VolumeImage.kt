/*
 * Shows a volume icon with three states and plays an animated transition when setValue moves
 * between them. Changes go one step at a time through CENTER. From MUTE or MAX, a value in the
 * middle band plays the move to center. From CENTER, a low or high value plays the move out, and
 * other values leave the icon unchanged.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.util.AttributeSet
import android.widget.ImageView
import com.calnebex.ralnovik.R

class VolumeImage(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private enum class VolumeState { MUTE, CENTER, MAX }

    private var state: VolumeState = VolumeState.MAX
    private val iconResIds = intArrayOf(
        R.drawable.anim_volume_off_to_center,
        R.drawable.anim_volume_center_to_off,
        R.drawable.anim_volume_center_to_on,
        R.drawable.anim_volume_on_to_center
    )
    private val animationDuration: Long = 300
    /**
     * Once the move from MAX to center has played, swaps in the center-to-on drawable, so a later
     * rise to MAX starts from it.
     */
    private val showCenterToOnRunnable = Runnable { showCenterToOnFrame(volumeImage = this) }

    init {
        setImageResource(R.drawable.anim_volume_on_to_center)
    }

    @Synchronized
    fun setValue(value: Float) {
        when {
            // Below 0.25 acts only from CENTER; cancelling the pending swap keeps it from
            // replacing the mute animation.
            value < 0.25f && state == VolumeState.CENTER -> {
                handler?.removeCallbacks(showCenterToOnRunnable)
                state = VolumeState.MUTE
                setImageResource(R.drawable.anim_volume_center_to_off)
                // Posting starts the animation after the new drawable is in place.
                post { startCenterToOffAnimation(volumeImage = this) }
            }

            // A value of exactly 0.25 matches no branch and changes nothing.
            value > 0.25f && value < 0.75f -> {
                if (state == VolumeState.MUTE) {
                    setImageResource(R.drawable.anim_volume_off_to_center)
                    post { startOffToCenterAnimation(volumeImage = this) }
                } else if (state == VolumeState.MAX) {
                    setImageResource(R.drawable.anim_volume_on_to_center)
                    post { startOnToCenterAnimation(volumeImage = this) }
                    // The swap waits animationDuration, 300 ms, after the move to center is
                    // posted.
                    handler?.postDelayed(showCenterToOnRunnable, animationDuration)
                }
                state = VolumeState.CENTER
            }

            value >= 0.75f && state == VolumeState.CENTER -> {
                // Cancels the pending swap, since this branch sets the center-to-on drawable
                // itself and starts it.
                handler?.removeCallbacks(showCenterToOnRunnable)
                state = VolumeState.MAX
                setImageResource(R.drawable.anim_volume_center_to_on)
                post { startCenterToOnAnimation(volumeImage = this) }
            }
        }
    }

    companion object {
        @JvmStatic
        private fun startOnToCenterAnimation(volumeImage: VolumeImage) {
            (volumeImage.drawable as AnimatedVectorDrawable).start()
        }

        @JvmStatic
        private fun startCenterToOffAnimation(volumeImage: VolumeImage) {
            (volumeImage.drawable as AnimatedVectorDrawable).start()
        }

        @JvmStatic
        private fun showCenterToOnFrame(volumeImage: VolumeImage) {
            volumeImage.setImageResource(volumeImage.iconResIds[2])
        }

        @JvmStatic
        private fun startOffToCenterAnimation(volumeImage: VolumeImage) {
            (volumeImage.drawable as AnimatedVectorDrawable).start()
        }

        @JvmStatic
        private fun startCenterToOnAnimation(volumeImage: VolumeImage) {
            (volumeImage.drawable as AnimatedVectorDrawable).start()
        }
    }

}
