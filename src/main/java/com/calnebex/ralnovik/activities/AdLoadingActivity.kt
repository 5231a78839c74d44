/*
 * Shows a centered spinner while an ExpandPatternRewarded ad is requested, and reports the outcome
 * to the caller through the activity result. onCreate takes one of three paths. It returns at once
 * when w0_2.q() is true. It shows a toast and finishes when offline. Otherwise it starts a timer
 * job over a shared counter and asks AdsRouter to show the ad, passing each result to
 * DispatchLambda. onPause cancels that job, and finish turns the rewarded flag into the result
 * code.
 */
package com.calnebex.ralnovik.activities

import app.ads2.AdType
import app.ads2.AdsRouter
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import callbacks.DispatchLambda
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import com.calnebex.core.CalnebexActivity
import device.DeviceUtils
import app.dispatch.TaskRunner
import holders.ViewCallbackHolder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import app.ui.AdLoadingCoroutine

class AdLoadingActivity : RalnoVikPackActivity(true) {
    /**
     * Read by finish: only a true value yields RESULT_OK, otherwise RESULT_CANCELED.
     */
    var rewarded = false
    var patternIndex = 0
    var timerJob: Job? = null
    val loadingCallback = ViewCallbackHolder(this, 5)
    val dismissingCallback = TaskRunner(this, 8)

    override fun finish() {
        setResult(if (rewarded) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val loader = ProgressBar(this)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        loader.layoutParams = params
        loader.keepScreenOn = true
        setContentView(loader)
        window.decorView.background = null
        setFinishOnTouchOutside(false)
        val extras = intent.extras
        if (extras != null) {
            // Bundle.getInt gives 0 when the "pattern" extra is absent, so patternIndex stays 0.
            patternIndex = extras.getInt("pattern")
        }
        if (w0_2.q()) {
            setResult(Activity.RESULT_OK)
            // Calls super.finish directly so the overridden finish cannot replace this RESULT_OK
            // with RESULT_CANCELED, since rewarded is still false here.
            super.finish()
            return
        }
        if (DeviceUtils.isOnline(this)) {
            // Counter shared with the timer coroutine
            val counter = Ref.IntRef()
            counter.element = 8
            val timer = w0_2.w(this, AdLoadingCoroutine(counter, this), Dispatchers.Main, 0L, 1000L)
            // Cancels any earlier timer before storing the new one, so at most one timer job is
            // kept.
            timerJob?.cancel()
            timerJob = timer
            // This throws if CalnebexActivity.activeInstance is null.
            AdsRouter.show(AdType.ExpandPatternRewarded, CalnebexActivity.activeInstance!!) { DispatchLambda(this, 7)(it) }
            return
        }
        Toast.makeText(this, getText(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
        // Through the override this reports RESULT_CANCELED, because rewarded has not been set on
        // this path.
        finish()
    }

    override fun onPause() {
        super.onPause()
        if (timerJob != null) {
            System.currentTimeMillis()
            timerJob?.cancel()
            timerJob = null
        }
    }
}
