/*
 * Record-button callback for one voice slot. It selects the slot and stops any playing voice. If a
 * recording is running, it stops the recording and unchecks the record button. Otherwise it makes
 * the container the active selector, plays the slot's sound and schedules a task on the play
 * button for after that sound's duration.
 */
package app.editor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.view.View;

import app.dispatch.TaskRunner;

import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.SelectorLinearLayout;
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;
import com.calnebex.ralnovik.data.Audio;

public final class VoiceRecordAction implements Function0 {
    public final VoiceEditorSheet sheet;
    public final int index;
    public final PlayableButton recordButton;
    /**
     * Must be a SelectorLinearLayout; it is cast when made the active selector.
     */
    public final View container;
    public final PlayableButton playButton;
    
    public final Object invoke() {
        final var instance = Unit.INSTANCE;
        sheet.selectVoice(index);
        final Audio audio = Audio.INSTANCE;
        // Voice playback is stopped in both branches, before the recording state is checked.
        audio.stopVoice();
        if (audio.isVoiceRecording()) {
            audio.stopVoiceRecord(false);
            recordButton.animateChecked(false);
        } else {
            sheet.setActiveSelector((SelectorLinearLayout) container);
            // The task is posted before playSound is called. Its delay is the duration Audio
            // reports for argument 5 and this slot.
            playButton.postDelayed(new TaskRunner(this.playButton, 17), audio.getSoundDurationMillis(5, index));
            audio.playSound(index);
        }
        return instance;
    }
    
    public VoiceRecordAction(final VoiceEditorSheet sheet, final int index, final PlayableButton recordButton, final View container, final PlayableButton playButton) {
        this.sheet = sheet;
        this.index = index;
        this.recordButton = recordButton;
        this.container = container;
        this.playButton = playButton;
    }
}
