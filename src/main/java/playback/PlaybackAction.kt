package playback

import app.audio.PackPreviewPlayer
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.PlaytimeLayout

/**
 * Play action of the recording dialog's play button: plays the recording (activity.outputFile) in the shared
 * preview player, lets [playtime] follow the position, and puts the button back to "stopped" when playback ends.
 */
class PlaybackAction(
    private val activity: SaveAudioFileActivity,
    private val playtime: PlaytimeLayout,
    private val button: PlayableButton
) : () -> Unit {

    override fun invoke() {
        val file = activity.outputFile
        if (file == null || !file.exists()) {
            button.isChecked = false
            return
        }
        PackPreviewPlayer.play(file.absolutePath, file.name) { playtime.post { playtime.startProgressUpdates() } }
        // After play(): play() resets the callbacks. Ending or stopping playback unchecks the button.
        PackPreviewPlayer.setCallbacks { button.post { button.isChecked = false } }
    }
}
