package app.ui;

import com.calnebex.ralnovik.activities.MainActivity;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

/**
 * Closes the main activity when started. The body never suspends, so the result is always Unit.
 */
public final class FinishActivityCoroutine extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public FinishActivityCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new FinishActivityCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        FinishActivityCoroutine finishActivityCoroutine = (FinishActivityCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        finishActivityCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If resumed with a failure result, this rethrows it, so the activity stays open.
        ResultHelper.throwOnFailure(obj);
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
