/*
 * Coroutine body for one tick of the voice sheet's timer. invoke creates a copy and runs
 * invokeSuspend at once with Unit. Each run shows the sheet's current voiceTimerMillis and then
 * adds 1000 to it. The count lives on the sheet, so successive ticks share it.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;

import kotlin.ResultKt;

public final class VoiceTimerUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VoiceEditorSheet sheet;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new VoiceTimerUpdate(this.sheet, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        final var voiceTimerUpdate = (VoiceTimerUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        voiceTimerUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        ResultKt.throwOnFailure(o);
        // The display comes before the increment: a field holding 3000 shows 3000 and is left at
        // 4000 for the next tick.
        this.sheet.setVoiceTimer(this.sheet.voiceTimerMillis);
        final VoiceEditorSheet sheet = this.sheet;
        sheet.voiceTimerMillis += 1000;
        return Unit.INSTANCE;
    }
    
    public VoiceTimerUpdate(final VoiceEditorSheet sheet, final Continuation continuation) {
        super(2, continuation);
        this.sheet = sheet;
    }
}
