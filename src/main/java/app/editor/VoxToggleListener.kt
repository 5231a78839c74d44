/*
 * Handles a click on a voice row: it refreshes the record and play buttons from the row's
 * selection, stores in Audio whether selection index 1 is chosen for voxIndex, and pulses the
 * record button when the row is unselected.
 */
package app.editor

import android.view.View
import android.widget.ImageButton
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.data.Audio
import utils.DeviceUtils

class VoxToggleListener(
    val sheet: VoiceEditorSheet,
    val button: ImageButton?,
    val row: View,
    val playButton: PlayableButton,
    val voxIndex: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The cast throws unless row is a SelectorLinearLayout.
        val layout = row as SelectorLinearLayout
        sheet.updateRecordState(
            button,
            layout
        )
        sheet.updatePlayButton(
            playButton,
            layout
        )
        val audio = Audio.instance
        val isEnabled = layout.selectIndex == 1
        audio.setVoxSelectedState(voxIndex, isEnabled)
        if (layout.selectIndex == 0) {
            // The !! throws if the listener was built with a null record button.
            DeviceUtils.pulse(
                button!!,
                1000L,
                300L
            )
        }
    }
}
