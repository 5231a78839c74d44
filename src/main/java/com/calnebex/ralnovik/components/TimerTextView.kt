/*
 * Shows a recording timer. startTimer turns the text white and launches a job on the main
 * dispatcher that repeats every 1000 ms with no initial delay. stopTimer cancels that job and
 * restores the color, and optionally resets the seconds and the text. setJob cancels any previous
 * job, so at most one job runs at a time.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.calnebex.core.components.font.AppFontTextView
import helpers.CoroutineHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import app.ralnovik.ui2.TimerUpdateContinuation

class TimerTextView : AppFontTextView {
    
    var recordSeconds = defaultSeconds
        set
    private var job: Job? = null
    /**
     * Captured after the superclass constructor has applied the layout's attributes, so it holds
     * the text color set in XML.
     */
    private val baseTextColor = textColors.defaultColor
    /**
     * Likewise holds the text from XML, which stopTimer(true) restores.
     */
    private val baseText = text.toString()

    var abortAction: () -> Unit = {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun setJob(job: Job?) {
        this.job?.cancel()
        this.job = job
    }

    fun startTimer() {
        setTextColor(Color.WHITE)
        // Starting again replaces any running job instead of adding a second one.
        setJob(CoroutineHelper.launchRepeating(this, TimerUpdateContinuation(this, null), Dispatchers.Main, 0L, 1000L))
    }

    fun stopTimer(clearText: Boolean) {
        // Cancels the running job; calling it while stopped is harmless.
        setJob(null)
        setTextColor(baseTextColor)
        if (clearText) {
            recordSeconds = defaultSeconds
            setText(baseText)
        }
    }

    companion object {
        private const val defaultSeconds = 0
    }
}
