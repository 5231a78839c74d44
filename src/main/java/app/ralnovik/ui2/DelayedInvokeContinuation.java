/*
 * Coroutine body that disposes the captured tutorial arrow view when it runs. create copies it
 * onto a new completion, invoke builds a copy through create and runs invokeSuspend at once with
 * Unit, and invokeSuspend has no suspension point, so it finishes in one step.
 */
package app.ralnovik.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;

public final class DelayedInvokeContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TutorialArrowView arrowView;

    public DelayedInvokeContinuation(TutorialArrowView tutorialArrowView, Continuation continuation) {
        super(2, continuation);
        this.arrowView = tutorialArrowView;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new DelayedInvokeContinuation(this.arrowView, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((DelayedInvokeContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object it) {
        // A failed resume result is rethrown here, so dispose is then skipped.
        ResultKt.throwOnFailure(it);
        this.arrowView.dispose();
        return Unit.INSTANCE;
    }
}
