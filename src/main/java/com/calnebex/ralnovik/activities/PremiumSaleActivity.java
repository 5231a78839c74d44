package com.calnebex.ralnovik.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import views.ViewUtils;

import callbacks.IndexedCallback;

import events.CallbackList;

import com.google.android.gms.internal.ads.dl;

import dd.f0_2;
import dd.m1_2;

import premium.PlayAnimatorTask;
import premium.PremiumSaleClickListener;
import premium.PremiumSaleFunction;
import premium.PremiumSaleTickTask;

import ic.j_2;

import tasks.CoroutineTasks;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import common.BaseActivity;
import common.FactorInterpolator;
import w8.l_2;

import billing.ProductPackage;
import billing.PurchasesListener;

/**
 * Refreshes the offer screen whenever purchases change, using the same runnable that onResume
 * posts.
 */
public final class PremiumSaleActivity extends BaseActivity implements PurchasesListener {

    public final j_2 titleView = l_2.N0(new PremiumSaleFunction(this, 6));
	public final j_2 yearPriceTextView = l_2.N0(new PremiumSaleFunction(this, 8));
	public final j_2 priceTextView = l_2.N0(new PremiumSaleFunction(this, 7));
	public final j_2 subscribeButton$delegate = l_2.N0(new PremiumSaleFunction(this, 4));
	public final j_2 timerTextView = l_2.N0(new PremiumSaleFunction(this, 0));
	public final j_2 discountView = l_2.N0(new PremiumSaleFunction(this, 5));
	public final j_2 backgroundView = l_2.N0(new PremiumSaleFunction(this, 2));
	public final j_2 closeButton = l_2.N0(new PremiumSaleFunction(this, 1));
	public m1_2 animationJob;

    public m1_2 resumeJob;
    /**
     * Period of the tick job, in ms; 16 ms is about one frame at 60 Hz.
     */
    public final long resumeDelay = 16;
    /**
     * Starts at 61 000 ms, one minute and one second.
     */
    public long countdownMillis = 61000;

    public PremiumSaleActivity() {
        super(true);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.calnebex.ralnovik.R.layout.activity_premium_sale);

	    if (!dl.z()) {
		    Analytics.instance.logEvent(this, AnalyticsEvent.subs_sale_screen_showed);
	    }

	    ((ImageButton)this.closeButton.getValue()).setOnClickListener(new PremiumSaleClickListener(this, 0));
	    ViewUtils.bindAction((ImageButton)this.closeButton.getValue(), new PremiumSaleFunction(this, 3));
	    // strike-through
	    ((TextView)this.yearPriceTextView.getValue()).setPaintFlags(((TextView)this.yearPriceTextView.getValue()).getPaintFlags() | 16);
	    this.getSubscribeButton().setOnClickListener(new PremiumSaleClickListener(this, 1));
	    if (dl.x().n.e.c == null) {
		    ((CallbackList)dl.x().n.e.e).add(new IndexedCallback(3, this));
	    }

	    // pulse animation of the subscribe button
	    AnimatorSet animatorSet = new AnimatorSet();
	    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleX", new float[]{1.0F, 1.05F});
	    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleY", new float[]{1.0F, 1.05F});
	    ObjectAnimator scaleXAnimatorReverse = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleX", new float[]{1.05F, 1.0F});
	    ObjectAnimator scaleYAnimatorReverse = ObjectAnimator.ofFloat(this.getSubscribeButton(), "scaleY", new float[]{1.05F, 1.0F});
	    // Only the shrink half eases with the factor interpolator; the grow half keeps the
	    // default.
	    scaleXAnimatorReverse.setInterpolator(new FactorInterpolator(0.3));
	    scaleYAnimatorReverse.setInterpolator(new FactorInterpolator(0.3));
	    // The shrink starts once the grow ends, so with the 500 ms set duration one pulse grows
	    // for 0–500 ms and shrinks back for 500–1000 ms.
	    scaleXAnimatorReverse.setStartDelay(500L);
	    scaleYAnimatorReverse.setStartDelay(500L);
	    animatorSet.playTogether(scaleXAnimator, scaleYAnimator, scaleXAnimatorReverse, scaleYAnimatorReverse);
	    animatorSet.setDuration(500L);
	    // Runs the pulse repeatedly under animationJob, which onDestroy hands to l_2.F.
	    this.animationJob = CoroutineTasks.launchRepeating(this, new PlayAnimatorTask(animatorSet, null), f0_2.a, 500L, 2000L);

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Any earlier tick job goes through l_2.F before it is replaced, so repeated resumes never
        // just drop a running job reference.
        m1_2 job = resumeJob;
        if (job != null) {
            l_2.F(job);
        }

        resumeJob = CoroutineTasks.launchRepeating(
                this,
                new PremiumSaleTickTask(this, null),
                f0_2.a,
                0L,
                resumeDelay
        );

        // Same refresh runnable as purchasesChanged.
        runOnUiThread(new androidx.activity.b_2(24, this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        m1_2 job = this.animationJob;
        if (job != null) {
            l_2.F(job);
        }

        job = resumeJob;
        if (job != null) {
            l_2.F(job);
        }
    }

    @Override
    public final void purchasesChanged(ProductPackage productPackage) {
        // runOnUiThread lets purchase updates arrive on any thread; the views are only touched on
        // the UI thread.
        runOnUiThread(new androidx.activity.b_2(24, this));
    }

    @Override
    public final void finish() {
        super.finish();
        // Must follow super.finish() to replace this activity's exit transition.
        overridePendingTransition(17432576, 17432577);
    }

    public final Button getSubscribeButton() {
	    return (Button)this.subscribeButton$delegate.getValue();
    }
}
