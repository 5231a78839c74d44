package app.ui;

import com.calnebex.ralnovik.activities.MainActivity;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.billing.PackCatalog;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

/**
 * Loads the pack catalog for the main activity in one step, without suspending.
 */
public final class MainSettingsCoroutine extends SuspendLambda implements Function2 {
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
        MainSettingsCoroutine mainSettingsCoroutine = (MainSettingsCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        mainSettingsCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If resumed with a failure result, this rethrows it, and no packs are loaded.
        ResultHelper.throwOnFailure(obj);
        PackCatalog.INSTANCE.loadPacks(this.activity);
        return Unit.INSTANCE;
    }
}
