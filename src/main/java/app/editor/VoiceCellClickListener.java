/*
 * Click listener that passes a captured sheet, cell index and root view to
 * VoiceEditorSheet.onVoiceCellClick. The clicked view itself is ignored.
 */
package app.editor;

import android.view.View;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

public final class VoiceCellClickListener implements View.OnClickListener {
    public final VoiceEditorSheet sheet;
    public final int index;
    public final View root;
    
    public VoiceCellClickListener(final VoiceEditorSheet sheet, final int index, final View root) {
        this.sheet = sheet;
        this.index = index;
        this.root = root;
    }
    
    @Override
    public final void onClick(final View view) {
        // The root given at construction is passed on, not the view that was clicked.
        VoiceEditorSheet.onVoiceCellClick(this.sheet, this.index, this.root);
    }
}
