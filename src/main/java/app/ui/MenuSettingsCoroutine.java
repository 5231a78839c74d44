/*
 * Coroutine body that asks PackCatalog to load packs for the menu activity. create wraps the same
 * activity in a fresh instance and ignores its first argument, and invoke runs that instance at
 * once with Unit. loadPacks has therefore finished by the time invoke returns Unit.
 */
package app.ui;

import com.calnebex.ralnovik.activities.MenuActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import app.billing.PackCatalog;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

public final class MenuSettingsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MenuActivity activity;

    public MenuSettingsCoroutine(MenuActivity menuActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = menuActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MenuSettingsCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Throws ClassCastException unless the first argument is a CoroutineScope and the second a
        // Continuation.
        MenuSettingsCoroutine menuSettingsCoroutine = (MenuSettingsCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        menuSettingsCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        PackCatalog.INSTANCE.loadPacks(this.activity);
        return Unit.INSTANCE;
    }
}
