/*
 * Coroutine body that sets the voice editor's running state to a flag. invoke builds a copy and
 * runs invokeSuspend straight away with Unit. The title and play button change only when the
 * button's checked field differs from the flag. The cells map's pattern and running flags are
 * written every time. Unlike PatternStateUpdate, no pattern view is touched.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.ralnovik.views.PatternEditorViews;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

import kotlin.ResultKt;

public final class VoicePatternStateUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PatternEditorViews binding;
    public final boolean enabled;
    public final VoiceEditorSheet sheet;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new VoicePatternStateUpdate(this.binding, this.enabled, this.sheet, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        final VoicePatternStateUpdate voicePatternStateUpdate = (VoicePatternStateUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        voicePatternStateUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        ResultKt.throwOnFailure(o);
        // This reads the button's checked field directly. A repeated call with the same flag
        // leaves the title and animation unchanged.
        if (this.binding.playButton.checked != this.enabled) {
            this.binding.titleView.setText(this.sheet.getResources().getString(this.enabled ? 2131952089 : 2131952007));
            this.binding.playButton.animateChecked(this.enabled);
        }
        // The cells map is fetched through the sheet's static accessor, once for each setter.
        VoiceEditorSheet.cellsMapOf(this.sheet).setPatternState(this.enabled);
        VoiceEditorSheet.cellsMapOf(this.sheet).setRunning(this.enabled);
        return Unit.INSTANCE;
    }
    
    public VoicePatternStateUpdate(final PatternEditorViews binding, final boolean enabled, final VoiceEditorSheet sheet, final Continuation continuation) {
        super(2, continuation);
        this.binding = binding;
        this.enabled = enabled;
        this.sheet = sheet;
    }
}
