/*
 * Coroutine body that asks PackCatalog to load packs for the main activity. create wraps the same
 * activity in a new instance and ignores its first argument. invoke runs the body at once with
 * Unit, so loadPacks runs inside the invoke call, on the caller's thread.
 */
package app.ui;

import com.calnebex.ralnovik.activities.MainActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import app.billing.PackCatalog;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

public final class MainSettingsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public MainSettingsCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MainSettingsCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is cast to CoroutineScope and the second to Continuation; arguments
        // of other types throw ClassCastException here.
        MainSettingsCoroutine mainSettingsCoroutine = (MainSettingsCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        mainSettingsCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        PackCatalog.INSTANCE.loadPacks(this.activity);
        return Unit.INSTANCE;
    }
}
