/*
 * Coroutine body for the premium screen that hands a captured AnimatorSet back to the UI thread.
 * create copies the activity and the set into a fresh instance, and invoke runs it at once with
 * Unit. invokeSuspend posts a TaskRunner, built from the set and the value 14, through
 * runOnUiThread.
 */
package app.ui;

import android.animation.AnimatorSet;

import com.calnebex.ralnovik.activities.PremiumActivity;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

import app.dispatch.TaskRunner;

public final class PremiumAnimationCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PremiumActivity activity;
    public final AnimatorSet animatorSet;

    public PremiumAnimationCoroutine(PremiumActivity premiumActivity, AnimatorSet animatorSet, Continuation continuation) {
        super(2, continuation);
        this.activity = premiumActivity;
        this.animatorSet = animatorSet;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PremiumAnimationCoroutine(this.activity, this.animatorSet, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PremiumAnimationCoroutine premiumAnimationCoroutine = (PremiumAnimationCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        premiumAnimationCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // runOnUiThread lets this body run on a background thread while the TaskRunner runs on the
        // UI thread; when the caller is already on the UI thread, the TaskRunner runs immediately.
        this.activity.runOnUiThread(new TaskRunner(this.animatorSet, 14));
        return Unit.INSTANCE;
    }
}
