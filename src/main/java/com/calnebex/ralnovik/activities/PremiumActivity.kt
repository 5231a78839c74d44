/*
 * Runs the premium subscription screen. onCreate binds the views and logs the screen-shown event
 * unless w0_2.q() is true. It also wires the close, selector and continue buttons and the back
 * callback, works out premiumOffered, and subscribes purchaseListener to the billing connection
 * when no client exists yet. A purchase update and every onResume both run TaskRunner(this, 13) on
 * the UI thread. onResume also starts a button pulse whose job is cancelled in onPause and
 * onDestroy, and onDestroy removes the listener again.
 */
package com.calnebex.ralnovik.activities

import app.ui.BackPressedCallback
import app.ui.PremiumAnimationCoroutine
import app.ui.PremiumClickListener
import analytics.AnalyticsLogger
import analytics.AnalyticsEvent
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.datastore.preferences.protobuf.w0_2
import app.ralnovik.views.PlayerItemViews
import callbacks.DispatchLambda
import com.calnebex.ralnovik.components.PacksBackground
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.core.components.FontTextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import app.dispatch.TaskRunner
import helpers.CoroutineHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import app.billing.AppPrefs
import model.BillingManager
import app.core2.DelayedInterpolator
import com.calnebex.ralnovik.ViewLookup

class PremiumActivity : RalnoVikActivity(true) {

    companion object {
        /**
         * Reads w0_2.i().billing on every access instead of caching it, so each caller gets
         * whatever that returns at that moment.
         */
        @JvmStatic
        val billingManager: BillingManager
            get() = w0_2.i().billing
    }

    /**
     * Holds only the latest pulse job from onResume; onPause, onDestroy and a newer onResume
     * cancel it.
     */
    private var animationJob: Job? = null

    lateinit var binding: PlayerItemViews
    /**
     * Kept in one field so that the lambda instance added to the connection listeners in onCreate
     * is the same one removed in onDestroy. A freshly created lambda would not compare equal and
     * would stay registered.
     */
    private val purchaseListener: () -> Unit = { onPurchaseUpdate() }

    /**
     * True only when the tutorial has run and fewer than two packs were opened: one opened pack
     * gives true, two give false.
     */
    var premiumOffered: Boolean = false

    private fun ViewLookup.findChildViewById(id: Int, root: View): View? = find(id, root)

    /**
     * Reached through purchaseListener. runOnUiThread runs the task at once when already on the
     * main thread and posts it otherwise, so a listener call from any thread ends up on the UI
     * thread.
     */
    fun onPurchaseUpdate() {
        runOnUiThread(TaskRunner(this, 13))
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the fade pair replaces the default exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops the billing connection from calling back into a destroyed
        // activity.
        billingManager.connection.listeners.remove(purchaseListener)
        animationJob?.cancel()
        animationJob = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout and binds its views, failing on the first missing one
        val view = layoutInflater.inflate(2131558434, null, false)
        // Holds the ID currently being looked up, so the exception below names exactly the view
        // that was missing.
        var id = 2131361954
        binding = run bind@{
            val headerText = ViewLookup.findChildViewById(id, view) as AppFontTextView? ?: return@bind null
            id = 2131362042
            val dividerView = ViewLookup.findChildViewById(id, view) ?: return@bind null
            id = 2131362248
            val descriptionText = ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362249
            // Some lookups are only checked and their result dropped: the view must exist, but
            // PlayerItemViews does not receive it.
            ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362340
            ViewLookup.findChildViewById(id, view) as PacksBackground? ?: return@bind null
            id = 2131362369
            ViewLookup.findChildViewById(id, view) as LinearLayout? ?: return@bind null
            id = 2131362378
            val progressBar = ViewLookup.findChildViewById(id, view) as ProgressBar? ?: return@bind null
            id = 2131362448
            ViewLookup.findChildViewById(id, view) as AppFontTextView? ?: return@bind null
            id = 2131362452
            val selector = ViewLookup.findChildViewById(id, view) as SelectorLinearLayout? ?: return@bind null
            id = 2131362514
            val continueButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131362560
            ViewLookup.findChildViewById(id, view) as AppFontTextView? ?: return@bind null
            id = 2131362562
            val closeButton = ViewLookup.findChildViewById(id, view) as ImageButton? ?: return@bind null
            id = 2131362585
            val firstFeatureText = ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362618
            val secondFeatureText = ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362619
            val thirdFeatureText = ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362627
            val fourthFeatureText = ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            id = 2131362628
            ViewLookup.findChildViewById(id, view) as FontTextView? ?: return@bind null
            // The root is cast to RelativeLayout, so a different root type throws
            // ClassCastException rather than the missing-view error.
            PlayerItemViews(
                view as RelativeLayout, headerText, dividerView, descriptionText, progressBar, selector,
                continueButton, closeButton, firstFeatureText, secondFeatureText, thirdFeatureText, fourthFeatureText
            )
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Keeps the display on while this screen's root is attached.
        binding.root.keepScreenOn = true
        setContentView(binding.root)

        if (!w0_2.q()) {
            AnalyticsLogger.logEvent(this, AnalyticsEvent.subs_screen_showed)
        }

        binding.closeButton.setOnClickListener(
            PremiumClickListener(this, 0)
        )

        // The close button is not handled directly; CoroutineHelper.whenLaidOut passes it to
        // DispatchLambda(this, 11).
        CoroutineHelper.whenLaidOut(binding.closeButton) { DispatchLambda(this, 11)(it) }

        premiumOffered = AppPrefs.tutorialRun.value && AppPrefs.openedPacks.value.size < 2

        onBackPressedDispatcher.addCallback(
            BackPressedCallback(this, 2)
        )

        binding.run {
            selector.setOnClickListener(
                PremiumClickListener(this@PremiumActivity, 1)
            )
            continueButton.setOnClickListener(
                PremiumClickListener(this@PremiumActivity, 2)
            )
            // Waits for the billing connection when it is not ready yet
            if (billingManager.connection.client == null) {
                billingManager.connection.listeners.add(purchaseListener)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        animationJob?.cancel()
        animationJob = null
    }

    override fun onResume() {
        super.onResume()

        // Same task as onPurchaseUpdate, so the screen is refreshed on every return and not only
        // after a purchase event.
        runOnUiThread(TaskRunner(this, 13))

        // Builds one pulse of the continue button. Both axes grow from 1 to 1.05 during the first
        // 500 ms. The shrink animators, delayed by 500 and eased by DelayedInterpolator(0.3), then
        // bring them back to 1 between 500 and 1000 ms.
        AnimatorSet().let {
            val scaleUpX = ObjectAnimator.ofFloat(binding.continueButton, "scaleX", 1f, 1.05f)
            val scaleUpY = ObjectAnimator.ofFloat(binding.continueButton, "scaleY", 1f, 1.05f)

            val scaleDownX = ObjectAnimator.ofFloat(binding.continueButton, "scaleX", 1.05f, 1f)
            val scaleDownY = ObjectAnimator.ofFloat(binding.continueButton, "scaleY", 1.05f, 1f)

            scaleDownX.interpolator = DelayedInterpolator(0.3)
            scaleDownY.interpolator = DelayedInterpolator(0.3)

            scaleDownX.startDelay = 500
            scaleDownY.startDelay = 500

            it.playTogether(scaleUpX, scaleUpY, scaleDownX, scaleDownY)
            // The set's duration overrides each child's own duration but keeps their start delays,
            // which is what places the shrink after the grow.
            it.duration = 500

            PremiumAnimationCoroutine(this, it, null).let { coroutine ->
                val job = w0_2.w(this, coroutine, Dispatchers.Default, 500L, 2000L)
                animationJob?.cancel()
                animationJob = job
            }
        }
    }

}
