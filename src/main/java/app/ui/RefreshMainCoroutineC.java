/*
 * Shows a tip on a captured main activity through MainActivity.showTip, as a coroutine body on the
 * app's own base types. invoke builds a fresh instance around the same activity through create and
 * runs its body immediately. Because the body never suspends, the tip call has finished before
 * invoke returns Unit.
 */
package app.ui;

import com.calnebex.ralnovik.activities.MainActivity;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

public final class RefreshMainCoroutineC extends SuspendLambda implements Function2 {
    public final MainActivity activity;

    public RefreshMainCoroutineC(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RefreshMainCoroutineC(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a CoroutineScope and the second a Continuation, or the casts
        // here fail.
        RefreshMainCoroutineC refreshMainCoroutineC = (RefreshMainCoroutineC) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        refreshMainCoroutineC.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        MainActivity.showTip(this.activity);
        return Unit.INSTANCE;
    }
}
