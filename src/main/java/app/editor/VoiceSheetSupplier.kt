/*
 * Builds the voice editor's popups on demand, with caseIndex choosing the result: case 0 creates
 * the equalizer popup, case 1 stops the voices and returns Unit, and any other index creates the
 * voice list popup. Each popup's child views are walked once at build time to attach listeners,
 * and the matching children are numbered in layout order. In the list popup each row's selection
 * comes from whether Audio holds a vox for that index, and that state is written back to Audio
 * before the row's click, play and record handlers are set.
 */
package app.editor

import actions.PopupAction
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.popup.AnchoredPopup
import callbacks.DispatchLambda
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet
import com.calnebex.ralnovik.data.Audio
import lambdas.EmptyAction
import utils.DeviceUtils

class VoiceSheetSupplier(
    val sheet: VoiceEditorSheet,
    val caseIndex: Int
) : Function0<Any> {
    override fun invoke(): Any {
        return when (caseIndex) {
            0 -> {
                val popup = AnchoredPopup(
                    sheet.context,
                    R.layout.popup_voice_construct_main,
                    R.drawable.paint_holo_transparent
                )
                val linearLayout =
                    popup.contentView.findViewById<LinearLayout>(R.id.equalizer)
                // Counts SeekBars across all nested rows, so each gets its own index in layout
                // order; only SeekBars directly inside a LinearLayout child of the equalizer are
                // found.
                var seekBarIndex = 0
                for (i in 0 until linearLayout.childCount) {
                    val child = linearLayout.getChildAt(i)
                    if (child is LinearLayout) {
                        val inner = child as ViewGroup
                        for (j in 0 until inner.childCount) {
                            val seek = inner.getChildAt(j)
                            if (seek is SeekBar) {
                                seek.setOnSeekBarChangeListener(
                                    SoundSpeedSeekListener(
                                        seek,
                                        seekBarIndex++,
                                        sheet,
                                        1
                                    )
                                )
                            }
                        }
                    }
                }
                popup.onDismiss = PopupAction(11)
                // The default SheetLambda branch hands this popup to the DispatchLambda when the
                // popup is shown.
                popup.onShow = SheetLambda(6, popup, DispatchLambda(sheet, 19))
                popup
            }
            1 -> {
                VoiceEditorSheet.stopVoices(sheet)
                Unit
            }
            else -> {
                val popup = AnchoredPopup(
                    sheet.context,
                    R.layout.popup_voice_list,
                    R.drawable.paint_holo_transparent
                )
                val voicesContainer =
                    popup.contentView.findViewById<LinearLayout>(R.id.voicesContainer)
                // Only SelectorLinearLayout rows advance index, so other children don't shift the
                // voice numbering; e.g. rows at child positions 0, 2 and 3 become voices 0, 1 and
                // 2.
                var index = 0
                for (i in 0 until voicesContainer.childCount) {
                    val child = voicesContainer.getChildAt(i)
                    if (child is SelectorLinearLayout) {
                        val recordButton = child.findViewWithTag<ImageButton>("recordButton")
                        val voxButton = child.findViewWithTag<TextView>("voxButton")
                        val recordText = child.findViewWithTag<TextView>("recordText")
                        val playButton = child.findViewWithTag<PlayableButton>("playButton")
                        // Each row needs views tagged playButton and recordText, because the !!
                        // throws if either is missing.
                        VoiceEditorSheet.updateVoxLabel(
                            index,
                            playButton!!,
                            recordText!!
                        )
                        val audio = Audio.instance
                        // A recorded vox starts selected (index 1); otherwise the row starts
                        // unselected, its vox button is disabled at half opacity, and the record
                        // button pulses.
                        if (audio.isVoxExists(index)) {
                            child.selectIndex = 1
                            sheet.updateRecordState(
                                recordButton,
                                child
                            )
                            sheet.updatePlayButton(
                                playButton,
                                child
                            )
                        } else {
                            voxButton.isEnabled = false
                            voxButton.alpha = 0.5f
                            child.selectIndex = 0
                            sheet.updatePlayButton(
                                playButton,
                                child
                            )
                            DeviceUtils.pulse(recordButton!!, 1000L, 300L)
                        }
                        // Audio's selected state is set to match the row before the listeners that
                        // later change it are attached.
                        audio.setVoxSelectedState(index, child.selectIndex == 1)
                        child.setOnClickListener(
                            VoxToggleListener(
                                sheet,
                                recordButton,
                                child,
                                playButton,
                                index
                            )
                        )
                        playButton.setPlayAction(
                            VoxPlayAction(sheet, index, playButton, child, playButton)
                        )
                        playButton.setStopAction(EmptyAction(15))
                        recordButton.setOnClickListener(
                            RecordClickListener(
                                sheet,
                                index,
                                child
                            )
                        )
                        index++
                    }
                }
                // On dismiss SheetLambda case 0 shows the container again and stops playback and
                // recording.
                popup.onDismiss = SheetLambda(0, voicesContainer, sheet)
                popup
            }
        }
    }
}
