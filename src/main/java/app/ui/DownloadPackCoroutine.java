/*
 * Coroutine body that reports progress for a DownloadPack. create copies the pack and the captured
 * time into a fresh instance, and invoke runs it at once with Unit. invokeSuspend then calls
 * DownloadPack.updateProgress with 0 as its second argument and the stored time as its third.
 */
package app.ui;

import com.calnebex.ralnovik.activities.DownloadPack;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

public final class DownloadPackCoroutine extends SuspendLambda implements Function2 {
    public final DownloadPack pack;
    /**
     * Captured at construction and passed unchanged to updateProgress on every run.
     */
    public final long time;

    public DownloadPackCoroutine(DownloadPack downloadPack, long time, Continuation continuation) {
        super(2, continuation);
        this.pack = downloadPack;
        this.time = time;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DownloadPackCoroutine(this.pack, this.time, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        DownloadPackCoroutine downloadPackCoroutine = (DownloadPackCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        downloadPackCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        DownloadPack.updateProgress(this.pack, 0L, this.time);
        return Unit.INSTANCE;
    }
}
