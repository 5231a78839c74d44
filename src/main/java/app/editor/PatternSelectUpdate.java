/*
 * Coroutine body that switches the pattern editor to the pattern at a given index. invoke builds a
 * fresh copy through create and runs its invokeSuspend at once with Unit, so the work happens
 * synchronously and never suspends. The body highlights the index in the selector, stores it as
 * Audio's selected pattern, sets the sheet's play state and recolors the patterns.
 */
package app.editor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet;
import com.calnebex.ralnovik.data.Audio;

import kotlin.ResultKt;

public final class PatternSelectUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PatternEditorSheet sheet;
    public final int index;
    
    public final Continuation create(final Object continuation, final Continuation continuation2) {
        return new PatternSelectUpdate(this.sheet, this.index, continuation2);
    }
    
    public final Object invoke(final Object o, final Object o2) {
        // The first argument must be a CoroutineScope or the cast throws; create then ignores it
        // and keeps only the continuation.
        final PatternSelectUpdate patternSelectUpdate = (PatternSelectUpdate) this.create((CoroutineScope) o, (Continuation) o2);
        final Unit instance = Unit.INSTANCE;
        patternSelectUpdate.invokeSuspend(instance);
        return instance;
    }
    
    public final Object invokeSuspend(final Object o) {
        // Rethrows if the coroutine was resumed with a failed Result; the Unit passed by invoke
        // goes through.
        ResultKt.throwOnFailure(o);
        this.sheet.getBinding().patternSelector.setSelectIndex(this.index);
        Audio.INSTANCE.setSelectedPattern(this.index);
        this.sheet.setPlayState(true);
        // Recoloring runs after Audio's selected pattern has been updated.
        this.sheet.applyPatternColors();
        return Unit.INSTANCE;
    }
    
    public PatternSelectUpdate(final PatternEditorSheet sheet, final int index, final Continuation continuation) {
        super(2, continuation);
        this.sheet = sheet;
        this.index = index;
    }
}
