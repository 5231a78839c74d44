/*
 * Coroutine body that hands one stored value to a Callback. create copies the callback into a
 * fresh instance and stores its first argument in value. invoke runs that instance's invokeSuspend
 * at once, which passes value to the callback. The body never suspends, so invoke returns Unit
 * only after the callback has run.
 */
package app.coroutines;

import app.runtime.Unit;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Callback;
import app.functions.Function2;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

import app.values.Value;

public final class CallbackCoroutine extends SuspendLambda implements Function2 {
    /**
     * Set only by create; an instance built directly with the constructor keeps null here and
     * passes null to the callback.
     */
    public Object value;
    public final Callback callback;

    public CallbackCoroutine(Callback callback, Continuation continuation) {
        super(2, continuation);
        this.callback = callback;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        CallbackCoroutine callbackCoroutine = new CallbackCoroutine(callback, continuation);
        callbackCoroutine.value = obj;
        return callbackCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Value and the second a Continuation, or these casts throw
        // ClassCastException.
        CallbackCoroutine callbackCoroutine = (CallbackCoroutine) create((Value) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        callbackCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        callback.invoke(this.value);
        return Unit.INSTANCE;
    }
}
