package app.audio

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Job

/**
 * The app's one pack-preview player: streams `<pack>/preview.mp3` into the pack folder and plays
 * it through the native MP3 decoder.
 */
object PackPreviewPlayer : PreviewPlayer() {

    // The coroutine running the current preview (set by the caller that launches start)
    var job: Job? = null

    val playingPackId: String? get() = currentId

    // One-shot actions run on the main thread when playback stops or ends (e.g. unchecking a
    // play button)
    val stopEvent = StopEvent()

    class StopEvent {
        private val pending = ArrayList<(PreviewPlayer) -> Unit>()

        fun schedule(action: (PreviewPlayer) -> Unit) {
            synchronized(pending) { pending.add(action) }
        }

        fun fire(player: PreviewPlayer) {
            val actions = synchronized(pending) { pending.toList().also { pending.clear() } }
            if (actions.isNotEmpty()) Handler(Looper.getMainLooper()).post { actions.forEach { it(player) } }
        }
    }

    // Fades the decoded stream out and stops the media player
    override fun stopPlayback() {
        active = false
        if (mediaPlayer.isPlaying) mediaPlayer.stop()
        stopEvent.fire(this)
    }

    override fun playbackEnded() {
        stopEvent.fire(this)
    }

    fun stop() {
        stopAndReset()
        active = false
        job?.cancel()
        job = null
        stopEvent.fire(this)
    }
}
