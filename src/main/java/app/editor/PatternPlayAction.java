/*
 * Play-button callback for the pattern editor sheet, run as a no-argument Kotlin function. A mode
 * value chosen at construction picks the branch. Mode 0 starts playback of the active pattern and
 * marks the title and pattern view as active. Any other mode stops playback, halts the cells map
 * and restores the idle title.
 */
package app.editor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import databinding.PatternEditorBinding;

import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet;
import com.calnebex.ralnovik.data.Audio;

public final class PatternPlayAction implements Function0<Unit> {
    public final PatternEditorSheet sheet;
    public final PatternEditorBinding binding;
    public final PlayableButton button;
    /**
     * 0 selects the start branch; every other value falls to the stop branch.
     */
    public final int mode;
    
    public final Unit invoke() {
        final Unit instance = Unit.INSTANCE;
        
        switch (this.mode) {
            case 0:
                final Audio audio = Audio.INSTANCE;
                // With an empty active pattern nothing is started, and the button is animated back
                // to unchecked so it does not look like it is playing.
                if (!audio.isActivePatternEmpty()) {
                    final var autoTouch = audio.getPatternsTouchState();
                    sheet.getPlayButtonAction().invoke(true);
                    binding.titleView.setText(button.getResources().getString(2131952089));
                    binding.patternView.setPatternActive(true);
                    // The cells map's scroll iteration is copied into Audio only when the touch
                    // state read above is false.
                    if (!autoTouch) {
                        audio.setActivePatternIteration(sheet.getCellsMap().getScrollParams().iteration());
                    }
                } else {
                    this.button.animateChecked(false);
                }
                return instance;
            default:
                sheet.getPlayButtonAction().invoke(false);
                // Only the stop branch clears the cells map's running flag; the start branch
                // leaves it as it is.
                sheet.getCellsMap().setRunning(false);
                binding.patternView.setPatternActive(false);
                binding.titleView.setText(button.getResources().getString(2131952007));
        }
        return instance;
    }
    
    public PatternPlayAction(final PatternEditorSheet sheet, final PatternEditorBinding patternControls, final PlayableButton b, final int mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.binding = patternControls;
        this.button = b;
    }
}
