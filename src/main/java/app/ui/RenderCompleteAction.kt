/*
 * Switches the save screen to playback view when rendering completes: it shows the playtime layout
 * in place of the title, starts its progress updates and arranges for the play button to reset
 * when playback stops. The player passed in is not used.
 */
package app.ui

import android.view.View
import app.audio.PreviewPlayer
import app.audio.PackPreviewPlayer
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.PlaytimeLayout

class RenderCompleteAction(val playtimeLayout: PlaytimeLayout, val activity: SaveAudioFileActivity, val playableButton: PlayableButton) : kotlin.jvm.functions.Function1<PreviewPlayer, Unit> {
    override fun invoke(player: PreviewPlayer) {
        playtimeLayout.visibility = View.VISIBLE
        val binding = activity.binding
        binding.titleView.visibility = View.GONE
        playtimeLayout.startProgressUpdates()
        // The play button is unchecked when the preview player stops or ends (stopEvent).
        PackPreviewPlayer.stopEvent.schedule(ResetCheckedAction(playableButton, 0))
    }
}
