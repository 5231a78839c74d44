package playback

import app.audio.PackPreviewPlayer
import app.ui.RenderCompleteAction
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
        // Once playing, RenderCompleteAction shows the playtime bar, starts its updates and has the
        // player's stop event uncheck the button (ResetCheckedAction).
        PackPreviewPlayer.play(file.absolutePath, file.name) { playtime.post { RenderCompleteAction(playtime, activity, button)(PackPreviewPlayer) } }
    }
}
