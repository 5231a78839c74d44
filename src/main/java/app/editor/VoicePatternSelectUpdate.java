/*
 * Coroutine body that selects the voice-sheet pattern at a given index. invoke makes a copy
 * through create and runs invokeSuspend immediately with Unit, so it finishes without suspending.
 * It highlights the index in the selector layout, records it in Audio, sets the play state and
 * recolors.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;
import com.calnebex.ralnovik.data.Audio;

import kotlin.ResultKt;

public final class VoicePatternSelectUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VoiceEditorSheet sheet;
    public final int index;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new VoicePatternSelectUpdate(this.sheet, this.index, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        // The first argument must be a CoroutineScope or the cast throws; only the continuation is
        // kept.
        final var voicePatternSelectUpdate = (VoicePatternSelectUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        voicePatternSelectUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        // Rethrows a failed resume result; the Unit from invoke passes through.
        ResultKt.throwOnFailure(o);
        this.sheet.getBinding().selectorLayout.setSelectIndex(this.index);
        Audio.INSTANCE.setSelectedPattern(this.index);
        this.sheet.setPlayState(true);
        // Colors are applied after Audio's selected pattern has changed.
        this.sheet.applyPatternColors();
        return Unit.INSTANCE;
    }
    
    public VoicePatternSelectUpdate(final VoiceEditorSheet sheet, final int index, final Continuation continuation) {
        super(2, continuation);
        this.sheet = sheet;
        this.index = index;
    }
}
