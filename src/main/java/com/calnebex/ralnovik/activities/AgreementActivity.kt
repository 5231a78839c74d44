/*
 * Shows an agreement screen whose views slide and fade in one after another, then keeps a button
 * pulsing while the activity is in the foreground. onCreate binds the inflated layout, counts how
 * many times the screen was created in AppPrefs.agreementShowCount, gives each button an
 * AgreementClickListener with its own index, and staggers the entry animations. onResume sends the
 * user to MenuActivity if AppPrefs.tutorialRun is false. Otherwise it starts an asset copy when
 * the pack's base file is missing and restarts the pulse. animatorJob is shared by
 * startButtonPulse, onPause and onResume, so at most one pulse job is held at a time.
 */
package com.calnebex.ralnovik.activities

import app.ui.AgreementClickListener
import app.ui.AnimatorSetCoroutine
import app.ui.CopyAssetsCoroutine
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.datastore.preferences.protobuf.w0_2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import app.billing.AppPrefs
import app.billing.PackCatalog
import databinding.ActivityAgreementBinding
import app.core2.DelayedInterpolator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import app.dispatch.TaskRunner
import com.calnebex.ralnovik.ViewLookup
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class AgreementActivity : RalnoVikActivity(true) {
    companion object {
        const val INITIAL_STATE = 0

        /**
         * Copies an asset into pDestination in 16 KB chunks. If the asset cannot be opened, the
         * exception is recorded and the method returns before any destination file is created.
         */
        @JvmStatic
        fun copyAssetToFile(
            pContext: Context,
            pAssetName: String,
            pDestination: File
        ) {
            val inputStream: InputStream = try {
                pContext.assets.open(pAssetName)
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return
            }

            try {
                inputStream.use {
                    FileOutputStream(pDestination).use { outputStream ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            // The loop ends as soon as read returns -1 at end of stream, or any
                            // other count of zero or less.
                            val read = inputStream.read(buffer)
                            if (read <= 0) {
                                break
                            }
                            outputStream.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure mid-copy deletes the partial file, so a later run copies it again.
                pDestination.delete()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Assigned once in onCreate; onResume and startButtonPulse read it, so both must run after
     * onCreate.
     */
    lateinit var binding: ActivityAgreementBinding
    /**
     * Backing flag for navigated; onResume reads it directly to decide whether to show the toast.
     */
    var showToast = false

    /** Set by the start button once the tutorial was opened; coming back then shows the skip hint. */
    var navigated: Boolean
        get() = showToast
        set(value) {
            showToast = value
        }

    /**
     * Its baseFile decides in onResume whether the asset copy must run.
     */
    val pack: Pack = PackCatalog.defaultPack
    /**
     * Null means no pulse is running; onPause resets it to null so the next onResume starts a
     * fresh pulse.
     */
    var animatorJob: Job? = null

    fun startButtonPulse() {
        // Both scale axes grow to 1.05 and, after a 500 ms delay, shrink back to 1. With the set's
        // 500 ms duration applied to every child, one cycle is 0 to 500 ms up and 500 to 1000 ms
        // down.
        val pulse1 = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    binding.pulseButton,
                    "scaleX",
                    1f,
                    1.05f
                ),
                ObjectAnimator.ofFloat(
                    binding.pulseButton,
                    "scaleY",
                    1f,
                    1.05f
                ),
                ObjectAnimator.ofFloat(
                    binding.pulseButton,
                    "scaleX",
                    1.05f,
                    1f
                ).apply {
                    interpolator = DelayedInterpolator(0.3)
                    startDelay = 500L
                },
                ObjectAnimator.ofFloat(
                    binding.pulseButton,
                    "scaleY",
                    1.05f,
                    1f
                ).apply {
                    interpolator = DelayedInterpolator(0.3)
                    startDelay = 500L
                }
            )
            duration = 500
        }
        // The AnimatorSet is handed over wrapped in AnimatorSetCoroutine; only the returned Job is
        // kept here.
        val job = w0_2.w(this, AnimatorSetCoroutine(pulse1), Dispatchers.Default, 500L, 4000L)
        // Any earlier job is cancelled before being replaced, so two pulse jobs never stay
        // referenced at once.
        animatorJob?.cancel()
        animatorJob = job
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent; the root is attached later by setContentView.
        val view = layoutInflater.inflate(2131558429, null, false)
        // Each required child view is looked up in turn; the first missing one is reported by its resource name.
        var missingId = 2131361986
        // Each lookup that returns null leaves the block with null, so missingId still holds the
        // id that failed and the exception message names it.
        binding = run bind@{
            val pulseButton = ViewLookup.find(missingId, view) as AppFontButton?
                ?: return@bind null
            missingId = 2131362010
            val messageView = ViewLookup.find(missingId, view) as TextView?
                ?: return@bind null
            missingId = 2131362372
            val acceptButton = ViewLookup.find(missingId, view) as AppFontButton?
                ?: return@bind null
            missingId = 2131362469
            val extraText = ViewLookup.find(missingId, view) as AppFontTextView?
                ?: return@bind null
            missingId = 2131362534
            val declineButton = ViewLookup.find(missingId, view) as AppFontButton?
                ?: return@bind null
            missingId = 2131362620
            val titleText = ViewLookup.find(missingId, view) as AppFontTextView?
                ?: return@bind null
            ActivityAgreementBinding(
                view as LinearLayout,
                pulseButton,
                messageView,
                acceptButton,
                extraText,
                declineButton,
                titleText
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
        // Keeps the screen awake while this layout is shown.
        binding.root.keepScreenOn = true

        setContentView(binding.root)

        val config = AppPrefs.agreementShowCount
        // Incremented on every onCreate, including recreations. For example, a stored value of 3
        // becomes 4 here, which turns on the extra text below.
        config.value += 1

        // The accept, decline, pulse and extra-text views share one listener type, told apart by
        // the indexes 0, 1, 2 and 3.
        binding.acceptButton.setOnClickListener(
            AgreementClickListener(this, 0)
        )
        binding.declineButton.setOnClickListener(
            AgreementClickListener(this, 1)
        )

        // The title starts this far above its resting place, while the message and accept button
        // start this far below theirs.
        val slideDistance = resources.getDimension(R.dimen.slide_distance)

        // Start delays step from 300 ms for the title through 600, 800, 1000 and 1200 ms to 1400
        // ms for the extra text, so the views appear top to bottom.
        binding.titleText.alpha = 0f
        binding.titleText.translationY = -slideDistance
        binding.titleText.animate()
            .setStartDelay(300)
            .alpha(1f)
            .setDuration(500)
            .start()
        // A second animate() call gives the slide its own 600 ms duration and DelayedInterpolator,
        // while the fade keeps its 500 ms.
        binding.titleText.animate()
            .setInterpolator(DelayedInterpolator(0.3))
            .setStartDelay(300)
            .translationY(0f)
            .setDuration(600)
            .start()

        binding.messageView.translationY = slideDistance
        binding.messageView.alpha = 0f
        binding.messageView.animate()
            .alpha(1f)
            .setDuration(500)
            .setStartDelay(600)
            .start()
        binding.messageView.animate()
            .setInterpolator(DelayedInterpolator(0.2))
            .setStartDelay(600)
            .translationY(0f)
            .setDuration(600)
            .start()

        binding.acceptButton.alpha = 0f
        binding.acceptButton.translationY = slideDistance
        binding.acceptButton.animate()
            .setStartDelay(800)
            .alpha(1f)
            .setDuration(500)
            .start()
        binding.acceptButton.animate()
            .setInterpolator(DelayedInterpolator(0.2))
            .setStartDelay(800)
            .translationY(0f)
            .setDuration(600)
            .start()

        binding.declineButton.alpha = 0f
        // The decline button, pulse button and extra text slide up from a fixed 150 px instead of
        // the dimension resource.
        binding.declineButton.translationY = 150f
        binding.declineButton.animate()
            .setStartDelay(1000)
            .alpha(1f)
            .setDuration(500)
            .start()
        binding.declineButton.animate()
            .setInterpolator(DelayedInterpolator(0.2))
            .setStartDelay(1000)
            .translationY(0f)
            .setDuration(600)
            .start()

        binding.pulseButton.alpha = 0f
        binding.pulseButton.translationY = 150f
        binding.pulseButton.animate()
            .setStartDelay(1200)
            .alpha(1f)
            .setDuration(500)
            .start()
        // When the pulse button's slide-in ends, a TaskRunner built with this activity and the
        // value 10 is run.
        binding.pulseButton.animate()
            .setInterpolator(DelayedInterpolator(0.2))
            .setStartDelay(1200)
            .translationY(0f)
            .setDuration(600)
            .withEndAction(TaskRunner(this, 10))
            .start()
        binding.pulseButton.setOnClickListener(
            AgreementClickListener(this, 2)
        )

        // The extra text is only animated in when the count is above 3; otherwise it keeps the
        // visibility set by the layout.
        if (config.value > 3) {
            binding.extraText.alpha = 0f
            binding.extraText.translationY = 150f
            binding.extraText.visibility = View.VISIBLE
            binding.extraText.animate()
                .setStartDelay(1400)
                .alpha(1f)
                .setDuration(500)
                .start()
            binding.extraText.animate()
                .setInterpolator(DelayedInterpolator(0.2))
                .setStartDelay(1400)
                .translationY(0f)
                .setDuration(600)
                .start()
        }
        // The listener is attached even while the text is hidden, so it only takes effect once the
        // view is visible.
        binding.extraText.setOnClickListener(
            AgreementClickListener(this, 3)
        )
    }

    override fun onPause() {
        super.onPause()

        // Stops the pulse while the activity is not in the foreground.
        animatorJob?.cancel()
        animatorJob = null
    }

    override fun onResume() {
        super.onResume()
        // Leaves before the asset check and the pulse, so neither runs when this screen redirects
        // to MenuActivity.
        if (!AppPrefs.tutorialRun.value) {
            startActivity(Intent(this, MenuActivity::class.java))
            finish()
            return
        }
        val dest = pack.baseFile.get(this)
        // The copy runs on Dispatchers.IO and only when the destination is missing, so once the
        // file exists, later resumes skip it.
        if (!dest.exists()) {
            w0_2.v(this, Dispatchers.IO, CopyAssetsCoroutine(this, null))
        }

        // Restarts the pulse only when onPause has cleared the job, so one resume never starts two
        // pulse jobs.
        if (animatorJob == null) startButtonPulse()

        // Once navigated is set, every later resume shows the toast again and reveals the extra
        // text, even if the count is 3 or lower.
        if (showToast) {
            Toast.makeText(
                applicationContext,
                getString(R.string.clickable_text), Toast.LENGTH_SHORT
            ).show()
            binding.extraText.visibility = View.VISIBLE
        }
    }
}
