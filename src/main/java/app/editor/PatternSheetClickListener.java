/*
 * Shared click handler for three pattern-sheet controls, with the branch fixed by mode. Mode 0
 * opens the speed popup and mode 1 loads pattern MIDI with the clicked view. Any other mode
 * removes the pattern and dismisses the popup.
 */
package app.editor;

import android.view.View;

import app.popup.AnchoredPopup;

import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet;

public final class PatternSheetClickListener implements View.OnClickListener {
    public final PatternEditorSheet sheet;
    public final AnchoredPopup target;
    public final int mode;
    
    public PatternSheetClickListener(final PatternEditorSheet sheet, final AnchoredPopup target, final int mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.target = target;
    }
    
    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                PatternEditorSheet.showSpeedPopup(this.sheet, this.target);
                break;
            case 1:
                PatternEditorSheet.loadPatternMidi(this.sheet, this.target, v);
                break;
            default:
                // The pattern is removed before the popup is dismissed.
                this.sheet.removePattern();
                this.target.dismiss();
        }
    }
}
