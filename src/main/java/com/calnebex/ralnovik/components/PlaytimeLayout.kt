/*
 * Shows the media player's position as seek bar progress and an m:ss label, and lets the user seek
 * by dragging. startProgressUpdates launches a repeating job that polls
 * PremiumBilling.mediaPlayer, and onFinishInflate wires the bar back to the player.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import com.calnebex.ralnovik.R
import com.calnebex.core.components.font.AppFontTextView
import coroutines.CoroutineHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import app.billing.PremiumBilling

class PlaytimeLayout: LinearLayout {
    private var duration = 0
    /**
     * Resolved on first use, which must come after inflation.
     */
    private val progressBar: AppCompatSeekBar by lazy { findViewById<AppCompatSeekBar>(R.id.playtime_bar) }
    private val timeText: AppFontTextView by lazy { findViewById<AppFontTextView>(R.id.playtime_text) }
    
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    companion object {
        // Shared by all instances, so starting updates in one view cancels the job of any other.
        private var playtimeJob: Job? = null
    }

    fun startProgressUpdates() {
        duration = PremiumBilling.mediaPlayer.duration
        val job = CoroutineHelper.launchRepeating(this, {
            with(PremiumBilling.mediaPlayer) {
                progressBar.progress = currentPosition
                val durationSecs = duration / 1000
                val secs = currentPosition / 1000
                val mins = secs / 60
                // Example: position 65,432 ms gives secs 65 and the text 1:05.
                timeText.text = String.format("%d:%02d", mins, secs % 60)
                // Once playback has stopped at or past the end, the bar resets to 0; otherwise
                // progress snaps to whole seconds, 65,000 in the example.
                if (secs >= durationSecs && !isPlaying) {
                    progressBar.progress = 0
                } else progressBar.progress = secs * 1000
            }
        }, Dispatchers.Default, 0, 100)
        // Cancelled only after the new job exists, so only the latest one keeps running.
        playtimeJob?.cancel()
        playtimeJob = job
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is in milliseconds, matching seekTo; the job's own updates report
                // fromUser as false, so they never feed back into the player.
                if (fromUser) PremiumBilling.mediaPlayer.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }
}
