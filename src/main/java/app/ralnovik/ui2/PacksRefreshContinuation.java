/*
 * Coroutine body that asks the captured packs background to redraw. invoke builds a fresh copy
 * through create and runs it at once with Unit; invokeSuspend rethrows a failed result, then calls
 * postInvalidate, which queues the redraw and may be called from a thread other than the UI
 * thread.
 */
package app.ralnovik.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;

import com.calnebex.ralnovik.components.PacksBackground;

public final class PacksRefreshContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PacksBackground background;

    public PacksRefreshContinuation(PacksBackground background, Continuation continuation) {
        super(2, continuation);
        this.background = background;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PacksRefreshContinuation(this.background, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PacksRefreshContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object it) {
        ResultKt.throwOnFailure(it);
        this.background.postInvalidate();
        return Unit.INSTANCE;
    }
}
