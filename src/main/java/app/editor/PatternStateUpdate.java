/*
 * Coroutine body that sets the pattern editor's running state to a given flag. invoke creates a
 * copy and runs invokeSuspend directly with Unit, so it completes without suspending. The title
 * text and play button change only on a real transition. The pattern view and the cells map's
 * pattern and running flags are written on every call.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import databinding.PatternEditorBinding;

import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet;

import kotlin.ResultKt;

public final class PatternStateUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PatternEditorBinding binding;
    public final boolean enabled;
    public final PatternEditorSheet sheet;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new PatternStateUpdate(this.binding, this.enabled, this.sheet, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        final PatternStateUpdate patternStateUpdate = (PatternStateUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        patternStateUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        ResultKt.throwOnFailure(o);
        // If the button already shows the target state, the title and button animation are left
        // alone, so a repeated call with the same flag does not replay the animation.
        if (this.binding.playButton.isChecked() != this.enabled) {
            // The enabled and disabled titles use the same two string resources as
            // PatternPlayAction.
            this.binding.titleView.setText(this.sheet.getResources().getString(this.enabled ? 2131952089 : 2131952007));
            this.binding.playButton.animateChecked(this.enabled);
        }
        // These three updates run on every call, so calling with the same flag again still pushes
        // the state to the view and cells map.
        this.binding.patternView.setPatternActive(this.enabled);
        this.sheet.getCellsMap().setPatternState(this.enabled);
        this.sheet.getCellsMap().setRunning(this.enabled);
        return Unit.INSTANCE;
    }
    
    public PatternStateUpdate(final PatternEditorBinding binding, final boolean enabled, final PatternEditorSheet sheet, final Continuation continuation) {
        super(2, continuation);
        this.binding = binding;
        this.enabled = enabled;
        this.sheet = sheet;
    }
}
