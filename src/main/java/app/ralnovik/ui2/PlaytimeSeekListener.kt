/*
 * Links the playtime SeekBar to the shared preview player. Starting a drag cancels and clears the
 * layout's periodic update job so it cannot move the bar under the finger, user changes seek
 * playback and refresh the time text, and releasing the bar restarts the updates.
 */
package app.ralnovik.ui2

import android.widget.SeekBar
import androidx.datastore.preferences.protobuf.w0_2
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.audio.PackPreviewPlayer
import com.calnebex.ralnovik.components.PlaytimeLayout

/**
 * Seeks the preview player while the user drags the playtime bar.
 */
class PlaytimeSeekListener(
    private val playtimeLayout: PlaytimeLayout
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser && seekBar != null) {
            // Progress is scaled by the bar's max; with max 1000 and progress 250 the fraction is
            // 0.25, so an 80000 ms track seeks to 20000 ms.
            val normalizedProgress = progress.toFloat() / seekBar.max
            val mediaPlayer = PackPreviewPlayer.mediaPlayer
            val mp = PackPreviewPlayer.mediaPlayer

            // Seeking happens only while playing, but the time text below still follows the drag
            // whenever the duration is positive.
            if (normalizedProgress in 0f..1f && mediaPlayer.isPlaying) {
                mediaPlayer.seekTo((mediaPlayer.duration * normalizedProgress).toInt())
            }
            if (mp.duration > 0) {
                w0_2.x(
                    PlaytimeLayout.timeTextOf(playtimeLayout),
                    (normalizedProgress * mp.duration).toInt()
                )
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        AnalyticsLogger.logEvent(playtimeLayout.context, AnalyticsEvent.app_music_rewind_used)
        PlaytimeLayout.playtimeJob?.cancel()
        PlaytimeLayout.playtimeJob = null
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        playtimeLayout.startProgressUpdates()
    }
}
