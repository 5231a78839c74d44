/*
 * Click listener with two branches chosen by mode. Mode 0 calls VoiceEditorSheet.onPrimaryClick
 * and any other value calls onSecondaryClick, each with the sheet and the clicked view.
 */
package app.editor;

import android.view.View;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

public final class VoiceSheetClickListener implements View.OnClickListener {
    public final VoiceEditorSheet sheet;
    /**
     * 0 selects the primary handler; every other value selects the secondary one.
     */
    public final int mode;
    
    public VoiceSheetClickListener(final VoiceEditorSheet sheet, final int mode) {
        this.mode = mode;
        this.sheet = sheet;
    }
    
    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                VoiceEditorSheet.onPrimaryClick(this.sheet, v);
                break;
            default:
                VoiceEditorSheet.onSecondaryClick(this.sheet, v);
        }
    }
}
