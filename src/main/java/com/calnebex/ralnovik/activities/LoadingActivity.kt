/*
 * Shows a centred spinner while a background load flow runs, and may show an interstitial ad
 * first. Two locks coordinate the ads with that flow: loadLock is held while ads initialise, and
 * adLock is held while the ad decision or ad is pending. The paused and launchPending flags let
 * MainActivity open only while the screen is resumed. The normal finish is disabled, so only
 * finishActivity or onResume's direct super.finish() close the screen.
 */
package com.calnebex.ralnovik.activities

import app.ui.LoadingUnlockFunction
import app.ui.LoadProjectCoroutine
import app.ui.RunLoadingFlow
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.CalnebexActivity
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ads2.AdType
import app.ads2.AdsRouter
import analytics.Placement
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dialogs.RewardDialog
import app.pack.AdStatus

class LoadingActivity : RalnoVikPackActivity(true), Placement {

    lateinit var pack: Pack
    var paused = false
    var launchPending = false
    var openPack = true
    val loadLock = ReentrantLock()
    val adLock = ReentrantLock()
    val loadJob = LoadProjectCoroutine(this)

    /** Set once the screen is destroyed; the load flow then neither opens the pack nor reports a failure. */
    var cancelled = false

    override fun placementName(): String = "LoadingActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val progressBar = ProgressBar(this).apply {
            // -2 is WRAP_CONTENT and gravity 17 is Gravity.CENTER, so the spinner sits at its
            // natural size in the middle.
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                gravity = 17
            }
            keepScreenOn = true
        }
        setContentView(progressBar)

        val adsRouter = AdsRouter.instance
        if (!AdsRouter.isAdFree() && !adsRouter.isInitialized()) {
            loadLock.lock()
            // The load flow waits (at most 5 s) for this lock; it is released on the main thread, which holds it.
            AdsRouter.loadAds(this) { runOnUiThread { if (loadLock.isHeldByCurrentThread) loadLock.unlock() } }
        }

        window.decorView.background = null
        setFinishOnTouchOutside(false)
        intent.extras?.let { bundle ->
            openPack = bundle.getBoolean("open_pack", true)
        }

        pack = PackCatalog.findPack(packName)
        val dominantColor = pack.dominantColor
        // Colours with a luminance of 0.15 or less keep the spinner's default tint.
        if (ColorUtils.calculateLuminance(dominantColor) > 0.15) {
            progressBar.indeterminateTintList = ColorStateList.valueOf(dominantColor)
        }

        if (!w0_2.q() && openPack) {
            // Taken before the ad decision. It is released at once when no interstitial is shown;
            // otherwise the unlock function passed to show() receives this activity.
            adLock.lock()
            // Moving lastShowTime back 5 s brings the 60 s gate closer. Setting it to 0 makes that
            // gate pass whenever the time checks are reached.
            if (!AdPack.bindingReady && !isGift) {
                AppPrefs.lastShowTime.value -= 5000L
            } else {
                AppPrefs.lastShowTime.value = 0L
            }

            // A bought pack skips the ad when it has no reward or a paid pack is active without
            // binding. Otherwise the ad needs more than 60 s since the last show and 5 s since
            // launch; for example, a last show 45 s ago blocks it.
            val showInterstitial = if (
                (!AppPrefs.hasReward(this, pack.name) || (PaidPack.isActive && !AdPack.bindingReady))
                && pack.paidState.value == AdStatus.BOUGHT
            ) {
                false
            } else {
                System.currentTimeMillis() - AppPrefs.lastShowTime.value > 60000L
                    && System.currentTimeMillis() - StartupActivity.launchTime > 5000L
            }

            val showPaidPackInterstitial = PaidPack.isActive || AdPack.bindingReady || isGift

            if (!isTutorial && showInterstitial) {
                adsRouter.show(
                    AdType.ReturnToPack,
                    CalnebexActivity.activeInstance!!,
                    LoadingUnlockFunction(showPaidPackInterstitial, this)
                )
            } else {
                adLock.unlock()
            }

            if (showPaidPackInterstitial) {
                AppPrefs.lastShowTime.value = 0L
            }
            // Both flags are consumed here, so they affect only this load.
            AdPack.bindingReady = false
            PaidPack.isActive = false
        }

        // The reward dialog appears only in the tutorial before any pack has been opened.
        if (isTutorial && AppPrefs.openedPacks.value.isEmpty()) {
            RewardDialog.show(this, false)
        }
        lifecycleScope.launch(Dispatchers.IO, block = RunLoadingFlow(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        AdPack.bindingReady = false
        PaidPack.isActive = false
        // Read by the load flow.
        cancelled = true
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // A launch requested while paused is carried out here on resume.
        if (launchPending) {
            openMainActivity()
            // Calls the parent's finish directly, because this class's own finish does nothing.
            super.finish()
        }
    }

    fun openMainActivity() {
        val view = Intent(this, MainActivity::class.java)
            .putExtra("pack", packName)
            .putExtra("isTutorial", isTutorial)
            .putExtra("isGift", isGift)
            .putExtra("projectNumber", projectNumber)
            .putExtra("open_placement", openPlacement)
            .putExtra("open_currency", openCurrency)
            .putExtra("open_pack", true)
        startActivity(view)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Ignored; the activity finishes itself via super.finish() once MainActivity is opened
    override fun finish() {
    }

    /** The real finish, used by the load flow. */
    fun finishActivity() {
        super.finish()
    }
}
