package control

import app.audio.PackPreviewPlayer

/** Stop action of the recording dialog's play button: stops the shared preview player if it is playing. */
class StopPlaybackAction : () -> Unit {

    override fun invoke() {
        if (PackPreviewPlayer.isPlaying()) PackPreviewPlayer.stopPlayback()
    }
}
