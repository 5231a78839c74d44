/*
 * Unchecks a play button when called with a preview player; every mode does the same, and the
 * player argument is ignored.
 */
package app.ui

import app.audio.PreviewPlayer
import com.calnebex.ralnovik.components.PlayableButton

class ResetCheckedAction(val button: PlayableButton, val mode: Int) : (PreviewPlayer) -> Unit {
    override fun invoke(player: PreviewPlayer) {
        when (mode) {
            0 -> {
                button.setChecked(false)
            }
            else -> {
                button.setChecked(false)
            }
        }
    }
}
