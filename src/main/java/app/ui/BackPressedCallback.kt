package app.ui

import android.util.Log
import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import com.calnebex.ralnovik.activities.DownloadPack
import com.calnebex.ralnovik.activities.MainActivity
import com.calnebex.ralnovik.activities.PremiumActivity
import com.calnebex.ralnovik.ext.RalnoVikActivity
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent
import fragment.BackTransitionAction
import fragment.Fragment
import fragment.FragmentManager
import fragment.FragmentManagerTask
import fragment.TransitionEffect
import session.SessionTracker
import util.SyntheticHelpers

/**
 * One callback class covers several screens, and type picks the behaviour: 0 for a pack download,
 * 1 for the main screen, 2 for the premium screen, 3 for a fragment manager. The activity field
 * holds the matching object, and each branch casts it back.
 */
class BackPressedCallback : OnBackPressedCallback {
    val type: Int
    val activity: Any

    /**
     * Activity callbacks start enabled. The fragment manager one starts disabled and receives no
     * back events until it is enabled.
     */
    constructor(activity: RalnoVikActivity, type: Int) : super(true) {
        this.type = type
        this.activity = activity
    }

    // Type 3 drives the predictive back handling of a fragment manager
    constructor(fragmentManager: FragmentManager) : super(false) {
        type = 3
        activity = fragmentManager
    }

    /**
     * Only type 3 reacts to a cancelled gesture. Other types keep the base behaviour.
     */
    override fun handleOnBackCancelled() {
        when (type) {
            3 -> {
                val fragmentManager = activity as FragmentManager
                if (FragmentManager.J(3)) {
                    Log.d("FragmentManager", "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager $fragmentManager")
                }
                if (FragmentManager.J(3)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition ${fragmentManager.h}")
                }
                val transition = fragmentManager.h
                if (transition != null) {
                    // Cancelling queues a FragmentManagerTask on the transition before it runs.
                    // The i flag is true only while z and D run, and h is cleared last, so the
                    // next gesture starts without a pending transition.
                    transition.r = false
                    transition.d()
                    val current = fragmentManager.h
                    val task = FragmentManagerTask(fragmentManager, 1)
                    // The task list may still be null here, so it is created on first use.
                    if (current.p == null) {
                        current.p = ArrayList()
                    }
                    current.p.add(task)
                    fragmentManager.h.e(false, true)
                    fragmentManager.i = true
                    fragmentManager.z(true)
                    fragmentManager.D()
                    fragmentManager.i = false
                    fragmentManager.h = null
                }
            }

            else -> super.handleOnBackCancelled()
        }
    }

    override fun handleOnBackPressed() {
        when (type) {
            0 -> {
                val pack = activity as DownloadPack
                // The screen is marked destroyed and its download cancelled before finishing.
                // Nulling downloadJob leaves nothing to cancel on a repeated press.
                pack.destroyed = true
                pack.downloadJob?.cancel(null)
                pack.downloadJob = null
                pack.finish()
            }

            1 -> {
                val mainActivity = activity as MainActivity
                // 3 is the expanded state of a bottom sheet
                if (SessionTracker.sessionTracker.canShowReward()) {
                    mainActivity.skipTutorial()
                } else if (mainActivity.binding.overlay.root.visibility == View.VISIBLE) {
                    mainActivity.binding.overlayButton.callOnClick()
                } else if (mainActivity.binding.firstSheet.bottomSheetBehavior.L == 3) {
                    mainActivity.binding.firstSheet.collapse()
                } else if (mainActivity.binding.secondSheet.bottomSheetBehavior.L == 3) {
                    mainActivity.binding.secondSheet.collapse()
                } else {
                    mainActivity.finish()
                }
            }

            2 -> {
                val premiumActivity = activity as PremiumActivity
                // This logs the same close events as the premium close button, so back and close
                // report alike.
                if (premiumActivity.premiumOffered) {
                    AnalyticsLogger.logEvent(
                        premiumActivity.applicationContext,
                        AnalyticsEvent.premium_close_tutorial
                    )
                } else {
                    AnalyticsLogger.logEvent(premiumActivity.applicationContext, AnalyticsEvent.premium_close)
                }
                premiumActivity.finish()
            }

            else -> {
                val fragmentManager = activity as FragmentManager
                if (FragmentManager.J(3)) {
                    Log.d("FragmentManager", "handleOnBackPressed. PREDICTIVE_BACK = true fragment manager $fragmentManager")
                }
                val localCallback = fragmentManager.j
                val listeners = fragmentManager.n
                // The i flag is set only for the duration of z(true).
                fragmentManager.i = true
                fragmentManager.z(true)
                fragmentManager.i = false
                // There are three outcomes: finish the transition when h is set, otherwise pop the
                // back stack if the manager's callback is enabled, and otherwise pass the press to
                // g.c().
                if (fragmentManager.h != null) {
                    if (!listeners.isEmpty()) {
                        val fragments = LinkedHashSet(FragmentManager.E(fragmentManager.h))
                        for (listener in listeners) {
                            if (listener != null) {
                                throw ClassCastException()
                            }
                            val iterator = fragments.iterator()
                            if (iterator.hasNext()) {
                                iterator.next() as Fragment
                                throw NullPointerException()
                            }
                        }
                    }
                    // Each op's fragment is reset first. Then the controllers complete the back
                    // effects, and only then are fragments with a null G moved on through
                    // g(fragment).k().
                    for (op in fragmentManager.h.a) {
                        val fragment = op.fragment
                        if (fragment != null) {
                            fragment.n = false
                        }
                    }
                    for (controller in fragmentManager.f(arrayListOf(fragmentManager.h), 0, 1)) {
                        val operations = controller.c
                        if (FragmentManager.J(3)) {
                            Log.d("FragmentManager", "SpecialEffectsController: Completing Back ")
                        }
                        controller.k(operations)
                        controller.c(operations)
                    }
                    for (op in fragmentManager.h.a) {
                        val fragment = op.fragment
                        if (fragment != null && fragment.G == null) {
                            fragmentManager.g(fragment).k()
                        }
                    }
                    // Once h is cleared, a later press takes the pop or fallback path instead of
                    // completing this transition again.
                    fragmentManager.h = null
                    fragmentManager.f0()
                    if (FragmentManager.J(3)) {
                        Log.d("FragmentManager", "Op is being set to null")
                        Log.d(
                            "FragmentManager",
                            "OnBackPressedCallback enabled=" + localCallback.isEnabled + " for  FragmentManager " + fragmentManager
                        )
                    }
                } else if (localCallback.isEnabled) {
                    if (FragmentManager.J(3)) {
                        Log.d("FragmentManager", "Calling popBackStackImmediate via onBackPressed callback")
                    }
                    fragmentManager.Q()
                } else {
                    if (FragmentManager.J(3)) {
                        Log.d("FragmentManager", "Calling onBackPressed via onBackPressed callback")
                    }
                    fragmentManager.g.c()
                }
            }
        }
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        when (type) {
            3 -> {
                val fragmentManager = activity as FragmentManager
                // Progress arrives for every frame of a gesture, so these logs use the verbose
                // check J(2) instead of J(3).
                if (FragmentManager.J(2)) {
                    Log.v("FragmentManager", "handleOnBackProgressed. PREDICTIVE_BACK = true fragment manager $fragmentManager")
                }
                // Progress reaches effects only while a transition is held in h. Otherwise the
                // event is ignored.
                if (fragmentManager.h != null) {
                    for (controller in fragmentManager.f(arrayListOf(fragmentManager.h), 0, 1)) {
                        if (FragmentManager.J(2)) {
                            Log.v("FragmentManager", "SpecialEffectsController: Processing Progress ${backEvent.progress}")
                        }
                        val operations = controller.c
                        val effects = ArrayList<TransitionEffect>()
                        for (operation in operations) {
                            effects.addAll(operation.effects)
                        }
                        // Operations can share an effect. Deduplicating through a set gives each
                        // effect a single progress call per event.
                        val distinctEffects = effects.toSet().toList()
                        val size = distinctEffects.size
                        for (i in 0 until size) {
                            distinctEffects[i].onBackProgress(backEvent, controller.a)
                        }
                    }
                    val iterator = fragmentManager.n.iterator()
                    if (iterator.hasNext()) {
                        throw SyntheticHelpers.listenerCastFailure(iterator)
                    }
                }
            }

            else -> super.handleOnBackProgressed(backEvent)
        }
    }

    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        when (type) {
            3 -> {
                val fragmentManager = activity as FragmentManager
                if (FragmentManager.J(3)) {
                    Log.d("FragmentManager", "handleOnBackStarted. PREDICTIVE_BACK = true fragment manager $fragmentManager")
                }
                // w() runs before the BackTransitionAction is queued.
                fragmentManager.w()
                fragmentManager.x(BackTransitionAction(fragmentManager), false)
            }

            else -> super.handleOnBackStarted(backEvent)
        }
    }
}
