/*
 * Play-button callback for the voice sheet. Mode 0 hands the start to
 * VoiceEditorSheet.startPlaying with the sheet, views and button. Any other mode runs the sheet's
 * play action with false and restores the idle title.
 */
package app.editor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.ralnovik.views.PatternEditorViews;

import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

public final class VoicePlayAction implements Function0 {
    public final VoiceEditorSheet sheet;
    public final PatternEditorViews binding;
    public final PlayableButton button;
    /**
     * 0 starts playback; every other value stops it.
     */
    public final int mode;
    
    public final Object invoke() {
        final Unit instance = Unit.INSTANCE;
        
        switch (this.mode) {
            case 0:
                VoiceEditorSheet.startPlaying(sheet, binding, button);
                break;
            default:
                // The stop branch only invokes the play action and sets the title; it does not
                // touch the cells map here.
                sheet.playButtonAction.invoke(false);
                this.binding.titleView.setText(this.button.getResources().getString(2131952007));
        }
        return instance;
    }
    
    public VoicePlayAction(final VoiceEditorSheet sheet, final PatternEditorViews binding, final PlayableButton b, final int mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.binding = binding;
        this.button = b;
    }
}
