/*
 * Shows a subscription sale screen whose views are lazily resolved fields, with a repeating pulse
 * on the subscribe button and a tick job that runs from each resume until destroy. onCreate logs
 * the screen unless w0_2.q() holds, sets the click listeners, and registers a billing-connection
 * callback when no client exists yet. onResume restarts the tick job and runs a PremiumSaleUpdate,
 * which purchasesChanged also runs. onDestroy cancels both jobs, so neither outlives the activity.
 */
package com.calnebex.ralnovik.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import helpers.CoroutineHelper;

import callbacks.IndexedCallback;

import app.ui.AnimatorSetCoroutine;

import androidx.datastore.preferences.protobuf.w0_2;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import premium.PremiumSaleUpdate;
import premium.PremiumSaleClickListener;
import premium.PremiumSaleFunction;
import premium.PremiumSaleTickTask;

import kotlin.Lazy;

import kotlin.LazyKt;

import analytics.AnalyticsLogger;
import analytics.AnalyticsEvent;

import com.calnebex.ralnovik.ext.RalnoVikActivity;
import app.core2.DelayedInterpolator;
import kotlin.Unit;

import java.util.concurrent.CancellationException;

public final class PremiumSaleActivity extends RalnoVikActivity {

    /**
     * Each view field is resolved on its first getValue by PremiumSaleFunction with its own index,
     * and the Lazy returns that cached result afterwards.
     */
    public final Lazy titleView = LazyKt.lazy(new PremiumSaleFunction(this, 6));
	public final Lazy yearPriceTextView = LazyKt.lazy(new PremiumSaleFunction(this, 8));
	public final Lazy priceTextView = LazyKt.lazy(new PremiumSaleFunction(this, 7));
	public final Lazy subscribeButton$delegate = LazyKt.lazy(new PremiumSaleFunction(this, 4));
	public final Lazy timerTextView = LazyKt.lazy(new PremiumSaleFunction(this, 0));
	public final Lazy discountView = LazyKt.lazy(new PremiumSaleFunction(this, 5));
	public final Lazy backgroundView = LazyKt.lazy(new PremiumSaleFunction(this, 2));
	public final Lazy closeButton = LazyKt.lazy(new PremiumSaleFunction(this, 1));
	/**
	 * Handles to the pulse and tick coroutines stay null until onCreate or onResume launches them,
	 * which is why each is null-checked before cancel.
	 */
	public Job animationJob;

    public Job resumeJob;
    public final long resumeDelay = 16;
    public long countdownMillis = 61000;

    public PremiumSaleActivity() {
        super(true);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.calnebex.ralnovik.R.layout.activity_premium_sale);

	    if (!w0_2.q()) {
		    AnalyticsLogger.INSTANCE.logEvent(this, AnalyticsEvent.subs_sale_screen_showed);
	    }

	    ((ImageButton)this.closeButton.getValue()).setOnClickListener(new PremiumSaleClickListener(this, 0));
	    // The index-3 PremiumSaleFunction is passed to CoroutineHelper.whenLaidOut with the close
	    // button instead of being invoked directly; the lambda ignores its view argument and
	    // returns Unit as the Kotlin callback type requires.
	    CoroutineHelper.whenLaidOut((ImageButton)this.closeButton.getValue(), v -> { new PremiumSaleFunction(this, 3).invoke(); return Unit.INSTANCE; });
	    // strike-through
	    ((TextView)this.yearPriceTextView.getValue()).setPaintFlags(((TextView)this.yearPriceTextView.getValue()).getPaintFlags() | 16);
	    this.getSubscribeButton().setOnClickListener(new PremiumSaleClickListener(this, 1));
	    // If the billing connection has no client yet, an IndexedCallback for this activity is
	    // added to its listeners; when a client already exists, nothing is registered.
	    if (w0_2.i().getBilling().getConnection().getClient() == null) {
		    w0_2.i().getBilling().getConnection().getListeners().add(new IndexedCallback(3, this));
	    }

	    // pulse animation of the subscribe button
	    AnimatorSet animatorSet = new AnimatorSet();
	    // The forward animators grow the button to 105%. The reverse ones start after 500 ms, so
	    // with the set's 500 ms duration one pulse goes from 1.0 to 1.05 over 0–500 ms and back
	    // over 500–1000 ms.
	    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleX", new float[]{1.0F, 1.05F});
	    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleY", new float[]{1.0F, 1.05F});
	    ObjectAnimator scaleXAnimatorReverse = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleX", new float[]{1.05F, 1.0F});
	    ObjectAnimator scaleYAnimatorReverse = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleY", new float[]{1.05F, 1.0F});
	    scaleXAnimatorReverse.setInterpolator(new DelayedInterpolator(0.3));
	    scaleYAnimatorReverse.setInterpolator(new DelayedInterpolator(0.3));
	    scaleXAnimatorReverse.setStartDelay(500L);
	    scaleYAnimatorReverse.setStartDelay(500L);
	    animatorSet.playTogether(scaleXAnimator, scaleYAnimator, scaleXAnimatorReverse, scaleYAnimatorReverse);
	    // setDuration on the set overrides every child's duration, which keeps both halves of the
	    // pulse at 500 ms each.
	    animatorSet.setDuration(500L);
	    // Runs the pulse repeatedly under animationJob, which onDestroy cancels.
	    this.animationJob = w0_2.w(this, new AnimatorSetCoroutine(animatorSet), Dispatchers.getDefault(), 500L, 2000L);

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Any earlier tick job is cancelled before it is replaced, so repeated resumes never
        // just drop a running job reference.
        Job job = resumeJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }

        // The tick task is launched on Dispatchers.getDefault with the same argument shape
        // onCreate uses for the pulse, here 0L and resumeDelay.
        resumeJob = w0_2.w(
                this,
                new PremiumSaleTickTask(this),
                Dispatchers.getDefault(),
                0L,
                resumeDelay
        );

        // The PremiumSaleUpdate runs on the UI thread right away, independent of when the tick job
        // first runs.
        runOnUiThread(new PremiumSaleUpdate(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        Job job = this.animationJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }

        job = resumeJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
    }

    /**
     * Callable from any thread, because runOnUiThread runs the update inline on the main thread
     * and posts it there otherwise. The argument is ignored.
     */
    public final void purchasesChanged(Object productPackage) {
        runOnUiThread(new PremiumSaleUpdate(this));
    }

    @Override
    public final void finish() {
        super.finish();
        // The two animation resources are applied right after super.finish, which is where Android
        // expects overridePendingTransition for a closing transition.
        overridePendingTransition(17432576, 17432577);
    }

    /**
     * The cast runs on every call, but the view lookup itself happens only once, on the first
     * call.
     */
    public final Button getSubscribeButton() {
	    return (Button)this.subscribeButton$delegate.getValue();
    }
}
