/*
 * A CountDownTimer that ticks once a second and drives a TimeCounterLoader. Each tick sets the
 * progress and elapsed seconds from the remaining time. On finish it resets the loader, marks it
 * STOPPED and runs finishAction.
 */
package com.calnebex.ralnovik.components;

import actions.EmptyAction;

import android.os.CountDownTimer;

public final class LoaderCountDownTimer extends CountDownTimer {
    public final static int DEFAULT_VALUE = 0;
    public final TimeCounterLoader loader;

    public LoaderCountDownTimer(TimeCounterLoader loader, long millisInFuture) {
        super(millisInFuture, 1000);
        this.loader = loader;
    }

    @Override
    public void onTick(long l) {
        // The expression reduces to the whole seconds left. For l = 4500 and max = 10, 45000 /
        // 10000 = 4. A max of 0 throws ArithmeticException.
        loader.setProgress((int) (l * loader.getMaxValue() / (loader.getMaxValue() * 1000)));
        // With max 10 and 4500 ms left, elapsed is 10 − 4 = 6.
        loader.elapsed = loader.getMaxValue() - (int) (l / 1000);
    }

    @Override
    public void onFinish() {
        final TimeCounterLoader loader = this.loader;
        final int zero = LoaderCountDownTimer.DEFAULT_VALUE;

        loader.setProgress(zero);
        loader.setState(TimeCounterLoader.TimerState.STOPPED);
        loader.elapsed = zero;

        loader.finishAction.invoke();
        // The action is replaced after it runs, so a later finish does not repeat it.
        loader.finishAction = new EmptyAction<>(12);
    }
}
