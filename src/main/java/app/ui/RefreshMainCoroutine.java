/*
 * Coroutine body that shows a tip on the main activity through the static MainActivity.showTip.
 * create wraps the same activity in a new instance and ignores the scope. invoke runs the body at
 * once with Unit, so the tip call has finished when Unit is returned.
 */
package app.ui;

import com.calnebex.ralnovik.activities.MainActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

public final class RefreshMainCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public RefreshMainCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RefreshMainCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        RefreshMainCoroutine refreshMainCoroutine = (RefreshMainCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        refreshMainCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows when the resume value is a failed Result; with the Unit that invoke passes,
        // showTip is always reached.
        ResultKt.throwOnFailure(obj);
        MainActivity.showTip(this.activity);
        return Unit.INSTANCE;
    }
}
