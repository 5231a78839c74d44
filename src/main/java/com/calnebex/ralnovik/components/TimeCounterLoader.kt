/*
 * Runs a 21-second countdown on a circular progress view, with state moving between STOPPED,
 * STARTED and PAUSED. start creates a LoaderCountDownTimer for the seconds not yet counted in
 * elapsed, pause cancels it but keeps elapsed and the finish action, and stop clears both and
 * fills the circle.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import app.ralnovik.ui2.CircleProgressView

class TimeCounterLoader : CircleProgressView {
    var state = TimerState.STOPPED
    /**
     * Seconds already counted. start subtracts it from 21, so elapsed 5 gives 16000 ms.
     */
    @JvmField internal var elapsed = initialValue
    private var countDownTimer: CountDownTimer? = null
    @JvmField internal var finishAction: () -> Unit = {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @Synchronized
    fun stop() {
        // Stopping from PAUSED still resets elapsed and the finish action.
        if (state == TimerState.STOPPED) return

        countDownTimer?.cancel()
        countDownTimer = null
        finishAction = {}
        elapsed = initialValue
        state = TimerState.STOPPED
        setProgress(maxValue)
    }

    @Synchronized
    fun pause() {
        if (state != TimerState.STARTED) return

        countDownTimer?.cancel()
        countDownTimer = null
        state = TimerState.PAUSED
    }

    fun start(onFinish: () -> Unit) {
        synchronized(this) {
            // A running timer is stopped first, which zeroes elapsed, so a restart counts the full
            // 21 seconds.
            if (state == TimerState.STARTED) stop()
            // Resuming from PAUSED keeps the original callback and ignores onFinish.
            if (state != TimerState.PAUSED) this.finishAction = onFinish

            maxValue = 21
            val max = maxValue
            // Clamps the current value into the range 0 to 21.
            animatedProgress = Math.max(Math.min(max, currentValue), 0).toFloat()
            setProgress(max)

            val remMillis = ((maxValue - elapsed) * 1000).toLong()
            countDownTimer = LoaderCountDownTimer(this, remMillis).start()
            state = TimerState.STARTED
        }
    }

    enum class TimerState {
        STARTED, PAUSED, STOPPED
    }

    companion object {
        private const val initialValue = 0
    }
}
