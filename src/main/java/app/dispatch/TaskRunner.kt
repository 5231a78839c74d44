package app.dispatch

import android.animation.AnimatorSet
import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.RelativeLayout
import androidx.datastore.preferences.protobuf.w0_2
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import androidx.lifecycle.H_2
import androidx.lifecycle.o_2
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.communicator.CommunicatorMessageImpl
import com.applovin.impl.communicator.MessagingServiceImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.sdk.l_2
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
*/
import com.calnebex.ralnovik.activities.AdLoadingActivity
import com.calnebex.ralnovik.activities.AdPack
import com.calnebex.ralnovik.activities.AgreementActivity
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.activities.SaveAudioFileActivity
import com.calnebex.ralnovik.components.PlayableButton
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import com.calnebex.ralnovik.components.launchpad.ShotView
import com.calnebex.ralnovik.components.launchpad.pattern.PatternView
import com.yandex.div.internal.widget.tabs.ViewPagerFixedSizeLayout
import ads.AdController
import io.appmetrica.analytics.modulesapi.internal.client.ClientContext
import io.appmetrica.analytics.reporterextension.internal.ReporterExtensionClientModuleEntryPoint
import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import state.MetadataHolder
import persist.KeysSaver
import ui.ClickGuard
import crash.CrashGuard
import compat.LifecycleCallbacks
import compat.ActivityRecreator
import cache.CacheEntry
import cache.CacheStore
import sidesheet.SettleTracker
import screen.ScreenTask
import container.Callback
import tasks.SwitchTask
import jobs.KeyedJob
import filters.ViewFilters
*/
import app.popup.AnchoredPopup
import app.billing.AppPrefs
import app.pack.AdStatus
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
import packs.AccessType
import scheduler.TaskQueue
*/

/**
 * Runs one action picked by taskId and casts target to the type that id expects, so a mismatched
 * pair fails with ClassCastException at run time. Ids without a branch do nothing.
 */
class TaskRunner(val target: Any, val taskId: Int) : Runnable {

    override fun run() {
        when (taskId) {
/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            0 -> {
                val task = target as ScanTask
                // The scan is skipped while CrashGuard reports ScanTask as crashing. Throwables
                // that are not Exceptions are handed to it, while Exceptions are dropped.
                if (!CrashGuard.isCrashing(ScanTask::class.java)) {
                    try {
                        val ref = task.activityRef as Reference<Activity>
                        val root = w0_2.m(ref.get())
                        val activity = ref.get()
                        // The reference is read twice and may be cleared in between, so both
                        // results are checked.
                        if (root != null && activity != null) {
                            for (v in ViewCollector.collectViews(root)) {
                                if (ViewFilters.shouldSkip(v)) continue
                                val path = ViewCollector.getText(v)
                                // Only texts of 1 to 300 characters are attached.
                                if (path.isNotEmpty() && path.length <= 300) {
                                    ScanRegistry.attach(v, root, activity.localClassName)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    } catch (e: Throwable) {
                        CrashGuard.handle(ScanTask::class.java, e)
                    }
                }
            }

            1 -> (target as ViewPagerFixedSizeLayout).requestLayout()
            2 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val mainHandler = ActivityRecreator.mainHandler
                    val recreateActivityFun = ActivityRecreator.relaunchMethod
                    val sdkInt = Build.VERSION.SDK_INT

                    // API 28 and up always uses recreate. Below 28 the reflective path needs a
                    // stop method, and on 26 or 27 also the relaunch method; otherwise it falls
                    // back to plain recreate.
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else if (!((sdkInt == 26 || sdkInt == 27) && recreateActivityFun == null) &&
                        (ActivityRecreator.stopMethod != null || ActivityRecreator.legacyStopMethod != null)) {
                        try {
                            val mActivityToken = ActivityRecreator.tokenField.get(activity)
                            if (mActivityToken != null) {
                                val mActivityThread = ActivityRecreator.mainThreadField.get(activity)
                                if (mActivityThread != null) {
                                    val application = activity.application
                                    val callbacks = LifecycleCallbacks(activity)
                                    application.registerActivityLifecycleCallbacks(callbacks)

                                    // Callbacks are registered before anything is posted or
                                    // relaunched. Both posts go to the same mainHandler, so task
                                    // 18 is queued ahead of task 19.
                                    mainHandler.post(
                                        SwitchTask(18,
                                        callbacks,
                                        mActivityToken))

                                    // On API 26 and 27 the activity is relaunched through the activity thread by reflection
                                    val isOreo = sdkInt == 26 || sdkInt == 27
                                    // If invoke throws, the finally still queues task 19, then the
                                    // outer catch swallows the error and the plain recreate below
                                    // runs.
                                    try {
                                        if (isOreo && recreateActivityFun != null) {
                                            recreateActivityFun.invoke(
                                                mActivityThread,
                                                mActivityToken,
                                                null as Any?,
                                                null as Any?,
                                                0,
                                                false,
                                                null as Any?,
                                                null as Any?,
                                                false,
                                                false
                                            )
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        mainHandler.post(
                                            SwitchTask(19,
                                            application,
                                            callbacks))
                                    }
                                    // Returning skips the fallback recreate. A null token or null
                                    // thread falls through to it instead.
                                    return
                                }
                            }
                        } catch (e: Throwable) {
                        }
                        activity.recreate()
                    } else {
                        activity.recreate()
                    }
                }
            }

            3 -> {
                val writer = target as MetadataHolder
                var pending: String? = null
                val pendingRef = writer.pendingValue as AtomicMarkableReference<String?>

                // The mark is read and cleared under the lock on pendingRef, so a marked value is
                // taken by only one run. The write itself happens outside the lock.
                val hadDirty = synchronized(pendingRef) {
                    if (pendingRef.isMarked) {
                        pending = pendingRef.reference
                        pendingRef.set(pending, false)
                        true
                    } else false
                }
                // pending may itself be null when a null value was marked, and it is written as
                // such.
                if (hadDirty) return (writer.store as CacheStore).writeValue(writer.sessionId as String, pending)
            }

            4 -> {
                val saver = target as KeysSaver
                (saver.pendingTask as AtomicReference<Any?>).set(null)
                var pending: Map<String, Any>? = null
                val entries = saver.entries as AtomicMarkableReference<CacheEntry>
                // This locks on saver, not on entries. The snapshot is taken inside the lock and
                // the mark is cleared while keeping the same entry.
                synchronized(saver) {
                    if (entries.isMarked) {
                        pending = entries.reference.snapshot()
                        entries.set(entries.reference, false)
                    }
                }
                if (pending != null) {
                    val parent = saver.owner as MetadataHolder
                    (parent.store as CacheStore).writeKeys(parent.sessionId as String, pending, saver.isInternal)
                    return
                }
            }

            5 -> LevelPlayNativeAd.c(target as LevelPlayNativeAd)
            6 -> (target as CarouselLayoutManager).requestLayout()
            7 -> ReporterExtensionClientModuleEntryPoint.b(target as ClientContext)
*/
            8 -> {
                val activity = target as AdLoadingActivity
                // finish() reports RESULT_OK for the pattern expansion once rewarded is set.
                activity.rewarded = true
            }

            9 -> {
                val activity = target as AdPack
                val pack = activity.pack
                // Only packs in AD state become FREE and trigger the reward. isCompleted is set
                // either way.
                if (pack.paidState.value == AdStatus.AD) {
                    pack.paidState.value = AdStatus.FREE
                    AppPrefs.postEvent(activity, pack.name)
                }
                activity.adShown = true
            }

            10 -> {
                val activity = target as AgreementActivity
                activity.startButtonPulse()
            }

            11 -> {
                val promo = target as RelativeLayout
                promo.visibility = View.GONE
            }

            12 -> {
                val popup = target as AnchoredPopup
                popup.dismiss()
            }

            13 -> {
                val billing = target as PremiumActivity
                // When w0_2.q() is true the screen finishes and no prices are filled in.
                if (w0_2.q()) {
                    billing.finish()
                    return
                }

                var lifetimeFractionSpan = billing.getString(2131952119)

                val s = PremiumActivity.billingManager.offerPlan.offerDetails
                // With offer details present, the offer line shows the primary price followed by
                // the span. Otherwise the primary price and period fields get them.
                if (s != null) {
                    billing.binding.offerPriceText.text = "${PremiumActivity.billingManager.primaryPlan.price} $lifetimeFractionSpan"
                } else {
                    billing.binding.primaryPriceText.text = PremiumActivity.billingManager.primaryPlan.price
                    billing.binding.primaryPeriodText.text = lifetimeFractionSpan
                }

                val isVisible = PremiumActivity.billingManager.offerPlan.offerDetails != null

                billing.binding.offerPriceText.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE

                // Price and period of the plan picked in the selector go on the pay button
                val price = when (billing.binding.planSelector.selectIndex) {
                    0 -> PremiumActivity.billingManager.primaryPlan.price
                    1 -> PremiumActivity.billingManager.secondaryPlan.price
                    else -> PremiumActivity.billingManager.tertiaryPlan.price
                }

                // Index 0 keeps the first string. Index 1 and every other index swap it, so
                // selectIndex 2 pairs the tertiary price with the third string.
                if (billing.binding.planSelector.selectIndex != 0) {
                    lifetimeFractionSpan = billing.getString(
                        if (billing.binding.planSelector.selectIndex == 1)
                            2131951898
                        else
                            2131952126
                    )
                }

                billing.binding.secondaryPriceText.text = PremiumActivity.billingManager.secondaryPlan.price
                billing.binding.tertiaryPriceText.text = PremiumActivity.billingManager.tertiaryPlan.price
                // The format string takes the price first, then the span.
                billing.binding.payButton.text = billing.getString(2131951701, price, lifetimeFractionSpan)
            }

            14 -> (target as AnimatorSet).start()
            15 -> {
                val activity = target as SaveAudioFileActivity
                activity.binding.loadingView.visibility = View.VISIBLE
                activity.binding.contentView.visibility = View.INVISIBLE
            }

/* cut from the build: an app kind whose type is missing (ui.ClickGuard does not exist)
            16 -> (target as ClickGuard).isBlocked = false
*/
            17 -> {
                val btn = target as PlayableButton
                if (btn.isChecked) btn.isChecked = false
            }

/* cut from the build: app kinds whose members are missing (screen.ScreenTask, scheduler.TaskQueue, container.Callback
   do not exist; ShotView and PatternView have no d)
            18 -> {
                val task = target as ScreenTask
                (task.executor as TaskQueue).enqueue(Callback(task, 17))
            }

            19 -> ShotView.d(target as ShotView)
            20 -> PatternView.d(target as PatternView)
*/

/* cut from the build: kinds/imports nothing in the app creates or needs (library internals, missing types)
            21 -> {
                val owner = target as H_2
                val registry = owner.g
                // ON_STOP needs d, which is set only where ON_PAUSE is dispatched, so ON_PAUSE
                // always comes first. e is set only after ON_STOP.
                if (owner.c == 0) {
                    owner.d = true
                    registry.c(o_2.ON_PAUSE)
                }
                if (owner.b == 0 && owner.d) {
                    registry.c(o_2.ON_STOP)
                    owner.e = true
                }
            }

            22 -> {
                val tracker = target as SettleTracker
                // The flag is cleared first so the tracker can be posted again from settleTo.
                tracker.isPosted = false
                val behavior = tracker.behavior as SideSheetBehavior<*>
                val anim = behavior.i
                // While the animation keeps settling, it re-settles toward targetState. Once it
                // stops or is null, r is called only when h is 2.
                if (anim == null || !anim.continueSettling()) {
                    if (behavior.h == 2) {
                        behavior.r(tracker.targetState)
                    }
                } else {
                    tracker.settleTo(tracker.targetState)
                }
            }

            23 -> AppLovinFullscreenActivity.b(target as AppLovinFullscreenActivity)
            24 -> MessagingServiceImpl.d(target as CommunicatorMessageImpl)
            25 -> MaxFullscreenAdImpl.i(target as MaxFullscreenAdImpl)
            26 -> MaxFullscreenAdImpl.b_2.d(target as MaxFullscreenAdImpl.b_2)
            27 -> com.applovin.impl.sdk.b_2.a(target as com.applovin.impl.sdk.b_2)
            28 -> com.applovin.impl.sdk.f_2.a(target as com.applovin.impl.sdk.f_2)
            else -> l_2.b(target as l_2)
*/
        }
    }
}
