package app.ui

import android.content.Intent
import androidx.datastore.preferences.protobuf.w0_2
import app.ads2.AdsRouter
import app.billing.AppPrefs
import app.billing.ConsentManager
import app.billing.PackCatalog
import app.callbacks.ViewCallbackHolder
import app.jobs.JobRefCallback
import app.util.DeviceUtils
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.activities.StartupActivity
import com.calnebex.core.CalnebexActivity
import crashguard.CrashGuard
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Runs startup in a fixed order: ad routing, consent, ads, pack asset copying, and then the next
 * screen. The activity finishes last.
 */
internal suspend fun CoroutineScope.StartupCoroutine(activity: StartupActivity) {
    AdsRouter.useYandex = DeviceUtils.isYandexTarget(activity)
    AdsRouter.checked = true
    if (AdsRouter.skipsConsent()) {
        // When consent is skipped, it is marked completed so later checks treat it as done.
        ConsentManager.completed.set(true)
    } else {
        // Facebook SDK user setting update
        val userSettings = com.facebook.H_2.a
        // Once CrashGuard flags the class as crashing, this block is skipped. Any throw inside is
        // passed to CrashGuard and does not abort startup.
        if (!CrashGuard.isCrashing(com.facebook.H_2::class.java)) {
            try {
                val setting = com.facebook.H_2.d
                setting.c = true
                setting.d = System.currentTimeMillis()
                if (com.facebook.H_2.b.get()) {
                    userSettings.m(setting)
                } else {
                    userSettings.e()
                }
            } catch (e: Throwable) {
                CrashGuard.handle(com.facebook.H_2::class.java, e)
            }
        }
        com.facebook.o_2.o = true
        com.facebook.o_2.o = true

        if (!w0_2.q()) {
            // Shared with the consent callback, which always sees the job currently awaited
            val consentJob = Ref.ObjectRef<Deferred<*>>()
            // The wait job exists before the request is made, so the callback always has a job to
            // act on.
            consentJob.element = async { ConsentWaitCoroutine() }
            ConsentManager.requestConsent(CalnebexActivity.current!!, JobRefCallback(consentJob, 14))
            consentJob.element.join()

            if (!ConsentManager.consentObtained && ConsentManager.consentRequired) {
                val followUpJob = async { ConsentFollowUpCoroutine() }
                // The ref is reassigned before joining, so the same callback now targets the
                // follow-up job.
                consentJob.element = followUpJob
                followUpJob.join()
            }
        }
    }

    if (!w0_2.q()) {
        val d = async { DelayedResumeCoroutine() }
        AdsRouter.loadAds(CalnebexActivity.current!!, ViewCallbackHolder(d, 10))
        d.join()
    }

    // The default pack is copied up front only when tutorialRun is false.
    if (!AppPrefs.tutorialRun.get()) {
        activity.copyPackAssets(PackCatalog.defaultPack)
    }

    PackCatalog.packs.forEach { pack ->
        activity.copyPackAssets(pack)
        pack.updatePurchaseState(activity)
    }

    PackCatalog.extraPacks.forEach { pack ->
        activity.copyPackAssets(pack)
        pack.updatePurchaseState(activity)
    }

    val audioDir = File(activity.filesDir, "audio")
    if (!audioDir.exists()) {
        audioDir.mkdirs()
    }

    activity.startActivity(
        Intent(
            activity,
            if (AppPrefs.tutorialRun.get()) AgreementActivity::class.java
            else MenuActivity::class.java
        )
    )
    // This is called after startActivity so the fade applies to this transition.
    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    // firstRun is cleared only after the next screen has been started.
    AppPrefs.firstRun.set(false)
    StartupActivity.launchTime = System.currentTimeMillis()
    activity.finish()
}
