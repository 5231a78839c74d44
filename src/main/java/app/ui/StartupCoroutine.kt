/*
 * Runs the startup sequence on the startup activity's scope. It sets the AdsRouter flags, settles
 * consent, waits for ads, copies pack assets and opens the next screen. Each wait starts a child
 * coroutine with async, passes its cancel to a callback and joins it, so the step ends either when
 * the callback fires or when the child finishes. The consent and ads waits are skipped when
 * w0_2.q() returns true. Consent is marked complete at once when AdsRouter.skipsConsent() returns
 * true. The activity finishes only after AgreementActivity or MenuActivity has been started.
 */
package app.ui

import android.content.Intent
import androidx.datastore.preferences.protobuf.w0_2
import app.ads2.AdsRouter
import app.billing.AppPrefs
import app.billing.ConsentManager
import app.billing.PackCatalog
import device.DeviceUtils
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.core.CalnebexActivity
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.StartupCoroutine(activity: StartupActivity) {
    AdsRouter.useYandex = DeviceUtils.isYandexTarget(activity)
    AdsRouter.checked = true
    if (AdsRouter.skipsConsent()) {
        ConsentManager.completed.set(true)
    } else {
        if (!w0_2.q()) {
            // Shared with the consent callback, which always sees the job currently awaited
            val consentJob = Ref.ObjectRef<Deferred<*>>()
            consentJob.element = async { Wait20sCoroutine().invoke() }
            ConsentManager.requestConsent(CalnebexActivity.activeInstance!!) { consentJob.element.cancel() }
            consentJob.element.join()

            // A second wait runs only if consent is still not obtained but required.
            if (!ConsentManager.consentObtained && ConsentManager.consentRequired) {
                val followUpJob = async { Wait25sCoroutine().invoke() }
                consentJob.element = followUpJob
                followUpJob.join()
            }
        }
    }

    if (!w0_2.q()) {
        val d = async { DelayedResumeCoroutine() }
        // The ad-loading callback cancels the 15-second wait, so startup continues as soon as ads
        // report back, or after the full delay.
        AdsRouter.loadAds(CalnebexActivity.activeInstance!!) { d.cancel() }
        d.join()
    }

    // The default pack's assets are copied only while tutorialRun is false.
    if (!AppPrefs.tutorialRun.get()) {
        activity.copyPackAssets(PackCatalog.defaultPack)
    }

    // Both pack lists get their assets copied and their purchase state refreshed before the next
    // screen opens.
    PackCatalog.packs.forEach { pack ->
        activity.copyPackAssets(pack)
        pack.updatePurchaseState(activity)
    }

    PackCatalog.extraPacks.forEach { pack ->
        activity.copyPackAssets(pack)
        pack.updatePurchaseState(activity)
    }

    // mkdirs also creates missing parent directories, and an existing audio directory is left
    // untouched.
    val audioDir = File(activity.filesDir, "audio")
    if (!audioDir.exists()) {
        audioDir.mkdirs()
    }

    // tutorialRun decides the next screen: true opens AgreementActivity, false opens MenuActivity.
    activity.startActivity(
        Intent(
            activity,
            if (AppPrefs.tutorialRun.get()) AgreementActivity::class.java
            else MenuActivity::class.java
        )
    )
    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    // firstRun is cleared and launchTime is stamped only once the next activity has been started.
    AppPrefs.firstRun.set(false)
    StartupActivity.launchTime = System.currentTimeMillis()
    activity.finish()
}
