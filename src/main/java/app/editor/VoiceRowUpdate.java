/*
 * Coroutine body that refreshes one row of the voice sheet through updateVoiceRow. invoke makes a
 * fresh copy from create and runs its invokeSuspend at once with Unit, so the refresh happens
 * synchronously. No suspension point exists, so invokeSuspend always returns Unit rather than a
 * suspension marker.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

import kotlin.ResultKt;

public final class VoiceRowUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VoiceEditorSheet sheet;
    public final int index;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new VoiceRowUpdate(this.sheet, this.index, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        // Casts fail if the arguments are not a CoroutineScope and a Continuation. The scope is
        // not kept.
        final var voiceRowUpdate = (VoiceRowUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        voiceRowUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        // Rethrows if resumed with a failed Result; the Unit from invoke passes through.
        ResultKt.throwOnFailure(o);
        this.sheet.updateVoiceRow(this.index);
        return Unit.INSTANCE;
    }
    
    public VoiceRowUpdate(final VoiceEditorSheet sheet, final int index, final Continuation continuation) {
        super(2, continuation);
        this.sheet = sheet;
        this.index = index;
    }
}
