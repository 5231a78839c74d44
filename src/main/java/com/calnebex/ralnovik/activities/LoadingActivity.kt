package com.calnebex.ralnovik.activities

import S4.LoadCoroutine
import S4.LoadingUnlockFunction
import S4.LoadProjectCoroutine
import S4.RunLoadingFlow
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
import analytics.NamedScreen
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import s3.RewardDialog
import app.pack.AdStatus

class LoadingActivity : RalnoVikPackActivity(true), NamedScreen {

    lateinit var pack: Pack
    var paused = false
    var launchPending = false
    var openPack = true
    val loadLock = ReentrantLock()
    val adLock = ReentrantLock()
    val loadJob = LoadProjectCoroutine(this, null)

    override val screenName: String
        get() = "LoadingActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val progressBar = ProgressBar(this).apply {
            // -2 is WRAP_CONTENT and 17 is Gravity.CENTER, so the spinner is centred at its own
            // size.
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply {
                gravity = 17
            }
            keepScreenOn = true
        }
        setContentView(progressBar)

        val adsRouter = AdsRouter.instance
        if (!AdsRouter.isAdFree() && !adsRouter.isInitialized()) {
            // Locked only when ads apply and the router isn't initialized yet, just before
            // LoadCoroutine is launched.
            loadLock.lock()
            launch(Dispatchers.IO, block = LoadCoroutine(this, null))
        }

        window.decorView.background = null
        setFinishOnTouchOutside(false)
        intent.extras?.let { bundle ->
            openPack = bundle.getBoolean("open_pack", true)
        }

        pack = PackCatalog.findPack(packName)
        val dominantColor = pack.dominantColor
        // Tinting is applied only above 0.15 luminance, so very dark pack colours keep the default
        // spinner tint.
        if (ColorUtils.calculateLuminance(dominantColor) > 0.15) {
            progressBar.indeterminateTintList = ColorStateList.valueOf(dominantColor)
        }

        if (!w0_2.q() && openPack) {
            adLock.lock()
            if (!AdPack.bindingReady && !isGift) {
                // Subtracting 5000 makes the last show look 5 s older. Zero makes the 60 s check
                // below always pass.
                AppPrefs.lastShowTime.value -= 5000L
            } else {
                AppPrefs.lastShowTime.value = 0L
            }

            // Bought packs skip the ad when no reward is stored or a paid pack is active without a
            // binding. Otherwise, 60 s must have passed since the last show and 5 s since launch.
            val showInterstitial = if (
                (!AppPrefs.hasReward(this, pack.name) || (PaidPack.isActive && !AdPack.bindingReady))
                && pack.info.paidState == AdStatus.BOUGHT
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
                    CalnebexActivity.current!!,
                    LoadingUnlockFunction(showPaidPackInterstitial, this)
                )
            } else {
                // adLock was locked above, so it is released at once when no ad is shown.
                adLock.unlock()
            }

            if (showPaidPackInterstitial) {
                AppPrefs.lastShowTime.value = 0L
            }
            // These flags are cleared after one load, so the next load does not reuse them.
            AdPack.bindingReady = false
            PaidPack.isActive = false
        }

        if (isTutorial && AppPrefs.openedPacks.value.isEmpty()) {
            RewardDialog.show(this, false)
        }
        launch(Dispatchers.IO, block = RunLoadingFlow(this, null))
    }

    override fun onDestroy() {
        super.onDestroy()
        AdPack.bindingReady = false
        PaidPack.isActive = false
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // A launch deferred while paused runs here. super.finish() is used because finish() is
        // overridden to do nothing.
        if (launchPending) {
            openMainActivity()
            super.finish()
        }
    }

    fun openMainActivity() {
        val view = Intent(this, MainActivity::class.java)
            .putExtra("pack", packName)
            .putExtra("isTutorial", isTutorial)
            .putExtra("isGift", isGift)
            .putExtra("projectNumber", projectNumber)
            .putExtra("open_placement", getOpenPlacement())
            .putExtra("open_currency", getOpenCurrency())
            .putExtra("open_pack", true)
        startActivity(view)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Ignored; the activity finishes itself via super.finish() once MainActivity is opened
    override fun finish() {
    }
}
