/*
 * Coroutine body that starts a captured AnimatorSet. create copies the set into a new instance and
 * ignores its scope argument. invoke runs that instance's invokeSuspend at once with Unit, so the
 * animation is started inside the invoke call and Unit is returned.
 */
package app.ui;

import android.animation.AnimatorSet;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

public final class AnimatorStartCoroutine extends SuspendLambda implements Function2 {
    public final AnimatorSet animatorSet;

    public AnimatorStartCoroutine(AnimatorSet animatorSet, Continuation continuation) {
        super(2, continuation);
        this.animatorSet = animatorSet;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AnimatorStartCoroutine(this.animatorSet, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        AnimatorStartCoroutine animatorStartCoroutine = (AnimatorStartCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        animatorStartCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        // AnimatorSet.start needs a thread with a Looper, so the thread this body runs on must
        // have one.
        this.animatorSet.start();
        return Unit.INSTANCE;
    }
}
