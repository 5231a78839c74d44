/*
 * Shows a screen that offers one paid pack, which can be bought or unlocked by watching a set
 * number of rewarded ads. onCreate collects every view into a PackViewHolder, loads the pack from
 * PackCatalog, restores the stored ad count and tints the controls from the pack's dominant
 * colour. onResume shows a locked state with a repeating countdown while AppPrefs forbids rewards,
 * and opens the pack when its paid state is BOUGHT or another check passes. unlockPack stores the
 * ad count and, once the count reaches the limit, marks the pack BOUGHT. A listener is added to
 * the pack's paid state in onCreate and removed in onDestroy.
 */
package com.calnebex.ralnovik.activities

import app.ads2.AdsRouter
import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import analytics.Placement
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.audio.PackPreviewPlayer
import callbacks.DispatchLambda
import androidx.core.graphics.ColorUtils
import app.pack.ChangeListener
import holders.ViewCallbackHolder
import kotlinx.coroutines.Job
import com.calnebex.ralnovik.ViewLookup
import app.pack.AdStatus
import app.ui.PaidPackClickListener
import app.ui.PaidPackLoadingCoroutine
import app.ui.PaidPackRunnable
import app.ralnovik.views.PackViewHolder
import kotlinx.coroutines.Dispatchers

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.datastore.preferences.protobuf.w0_2

import com.android.billingclient.api.ProductDetails
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.BlurPackImageFrameLayout
import com.calnebex.ralnovik.components.TimeCounterLoader
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontTextView

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class PaidPack : RalnoVikPackActivity(), Placement {

    companion object {
        /**
         * Shared across instances; onCreate sets it to true.
         */
        @JvmField
        var isActive = false

        /**
         * Computed once, when the class is first used: 8 when AdsRouter.shouldUseYandex() returns
         * true, otherwise 10.
         */
        @JvmField
        val maxRewardCount: Int = if (AdsRouter.shouldUseYandex()) 8 else 10
    }

    lateinit var binding: PackViewHolder
    lateinit var pack: Pack
    /**
     * Number of ads already counted for this pack, read from AppPrefs in onCreate and compared
     * with maxRewardCount in unlockPack.
     */
    var rewardCount: Int = 0
    /**
     * Set in onResume only while rewards are blocked, and cancelled in onPause so the repeating
     * countdown stops when the screen is hidden.
     */
    var countdownJob: Job? = null

    val packEventListener = ViewCallbackHolder(this, 8)
    val sellListener = PaidPackRunnable(this, 0)
    /**
     * Added to the pack's paid-state listeners in onCreate and removed in onDestroy, so it stays
     * attached only while this activity exists.
     */
    val packUpdateListener = PaidPackRunnable(this, 1)

    /**
     * Name this screen reports through the Placement interface.
     */
    override fun placementName(): String = "PaidPack"

    /** The pack this screen offers (its name came in the "pack" extra). */
    private val name: String get() = packName

    /**
     * Local wrapper that passes the lookup straight to ViewLookup.find for the inflated root.
     */
    private fun ViewLookup.findChild(id: Int, root: View): View? = find(id, root)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = layoutInflater.inflate(R.layout.activity_paid_pack, null, false)
        // Every required view must be present; the id that was not found is kept for the error.
        var missingId = R.id.reward_text
        // Each lookup updates missingId before it runs, so a null result leaves the failing id
        // behind for the exception below.
        val binding = run {
            val rewardText = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.reward_icon
            val rewardIcon = ViewLookup.findChild(missingId, root) as ImageView? ?: return@run null
            missingId = R.id.buy_label
            val buyLabel = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.footer_label
            val footerLabel = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.progress_container
            val progressContainer = ViewLookup.findChild(missingId, root) as LinearLayout? ?: return@run null
            val cover = root as BlurPackImageFrameLayout
            missingId = R.id.time_bpm
            val bpmText = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.buy_button
            val buyButton = ViewLookup.findChild(missingId, root) as FrameLayout? ?: return@run null
            missingId = R.id.buttons_container
            ViewLookup.findChild(missingId, root) as LinearLayout? ?: return@run null
            missingId = R.id.download_button
            val downloadButton = ViewLookup.findChild(missingId, root) as FrameLayout? ?: return@run null
            missingId = R.id.button_label
            val buttonLabel = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.button_icon
            val buttonIcon = ViewLookup.findChild(missingId, root) as ImageView? ?: return@run null
            missingId = R.id.overlay
            val overlay = ViewLookup.findChild(missingId, root) as LinearLayout? ?: return@run null
            missingId = R.id.loader
            val loader = ViewLookup.findChild(missingId, root) as TimeCounterLoader? ?: return@run null
            missingId = R.id.lock_icon
            val lockIcon = ViewLookup.findChild(missingId, root) as ImageView? ?: return@run null
            missingId = R.id.price_text
            val priceText = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.mini
            val packView = ViewLookup.findChild(missingId, root) as PackView? ?: return@run null
            missingId = R.id.title
            val titleText = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            missingId = R.id.subtitle
            val subtitleText = ViewLookup.findChild(missingId, root) as AppFontTextView? ?: return@run null
            PackViewHolder(
                cover,
                rewardText,
                rewardIcon,
                buyLabel,
                footerLabel,
                progressContainer,
                cover,
                bpmText,
                buyButton,
                downloadButton,
                buttonLabel,
                buttonIcon,
                overlay,
                loader,
                lockIcon,
                priceText,
                packView,
                titleText,
                subtitleText
            )
        }
        // Turns the id of the first missing view into its resource name, so the error names the
        // layout entry rather than a number.
        if (binding == null) {
            val resourceName = root.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }
        this.binding = binding
        binding.root.setKeepScreenOn(true)
        setContentView(binding.root)
        isActive = true
        // The pack is found by the name from the "pack" extra and stored in the lateinit field
        // before any method reads it.
        val pack = PackCatalog.findPack(name).also { this.pack = it }
        (pack.paidState.listeners as ChangeListener).add(packUpdateListener)
        val color = pack.dominantColor
        rewardCount = AppPrefs.getAdsNumber(this, name)
        // A count of zero leaves the label as it is; with 3 ads stored and a limit of 10, " 3/10"
        // is appended to the existing text.
        if (rewardCount > 0) {
            binding.rewardText.text = "${binding.rewardText.text} $rewardCount/$maxRewardCount"
        }
        val priceText = binding.priceText
        val downloadButton = binding.downloadButton
        val button = binding.buyButton
        val loader = binding.loader

        // Dark pack colours get white text and icons; nearly black ones leave the default styling.
        val lum = ColorUtils.calculateLuminance(color)
        // -1 is the ARGB int for opaque white, so a luminance of 0.5 gives white text, while 0.8
        // keeps the pack colour itself as the text colour.
        val textColorSafe = if (lum < 0.67) -1 else color

        // Colours with luminance 0.15 or less skip this whole block and keep the layout's own
        // tints; for example, 0.1 changes nothing.
        if (lum > 0.15) {
            (button.background as RippleDrawable).setColor(
                ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_enabled)),
                    intArrayOf(color)
                )
            )
            // The ripple, the buy button tint and the download button tint all use the pack
            // colour, so the two buttons match.
            button.backgroundTintList = ColorStateList.valueOf(color)
            downloadButton.backgroundTintList = ColorStateList.valueOf(color)
            loader.setForegroundColor(textColorSafe)
            loader.setTextColor(textColorSafe)
            binding.buyLabel.setTextColor(textColorSafe)
            binding.footerLabel.setTextColor(textColorSafe)
            binding.rewardText.setTextColor(textColorSafe)
            binding.rewardIcon.setColorFilter(textColorSafe)
            binding.lockIcon.setColorFilter(textColorSafe)
            binding.subtitleText.setTextColor(textColorSafe)

            // The button icon, price and label turn white only on darker colours; on light ones
            // (luminance 0.67 or more) they keep their default colours.
            if (textColorSafe == -1) {
                binding.buttonIcon.setColorFilter(textColorSafe)
                priceText.setTextColor(textColorSafe)
                binding.buttonLabel.setTextColor(textColorSafe)
            }
        }


        binding.packView.pack = pack
        binding.titleText.text = pack.title
        // Shows pack.version followed by "BPM"; for example, 120 gives "120 BPM".
        binding.bpmText.text = String.format("%d %s", pack.version, "BPM")
        binding.cover.setPack(pack)
        // Adds a space and the one-time purchase price to the label's existing text, or "???" when
        // the product has no details or no one-time offer.
        priceText.text = priceText.text.toString() + " " +
                ((pack.billing().productState.details as ProductDetails?)?.oneTimePurchaseOfferDetails?.formattedPrice ?: "???")

        button.setOnClickListener(PaidPackClickListener(this, 0))

        downloadButton.setOnClickListener(PaidPackClickListener(this, 1))

        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        (pack.paidState.listeners as ChangeListener).remove(packUpdateListener)
        binding.loader.stop()
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview sound, the countdown job and the loader so nothing keeps running while
        // the screen is not in the foreground.
        PackPreviewPlayer.stop()
        countdownJob?.cancel(null)
        binding.loader.pause()
    }

    override fun onResume() {
        super.onResume()
        // Runs first so the overlay and loader start hidden on each return, before the lock state
        // below may change other views.
        resetLayout()

        // Locked state: shows the lock icon and subtitle, hides the progress row and reward icon,
        // which is the reverse of what unlockPack shows.
        if (!AppPrefs.canShowReward()) {
            binding.lockIcon.visibility = View.VISIBLE
            binding.subtitleText.visibility = View.VISIBLE
            binding.progressContainer.visibility = View.GONE
            binding.rewardIcon.visibility = View.GONE
            val loadingCoroutine = PaidPackLoadingCoroutine(binding, this)
            // Repeats every second until the job is cancelled in onPause.
            countdownJob = w0_2.w(this, loadingCoroutine, Dispatchers.Default, 0L, 1000L)
        }
        // Checked after the lock setup; when it passes, openPack finishes this activity at once.
        if (w0_2.i().g() || pack.paidState.value == AdStatus.BOUGHT) {
            openPack()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Any loss of window focus puts the buy button back and hides the overlay and loader.
        if (!hasFocus) {
            resetLayout()
        }
    }

    /**
     * Hides the overlay, stops the loader and shows the buy button; called from onResume and on
     * focus loss.
     */
    fun resetLayout() {
        binding.overlay.visibility = View.GONE
        binding.loader.stop()
        binding.buyButton.visibility = View.VISIBLE
    }

    /**
     * Passes the inherited openPlacement, openCurrency and isTutorial values through, then
     * finishes so Back does not return to this offer.
     */
    fun openPack() {
        launchPack(
            pack,
            openPlacement,
            openCurrency,
            isTutorial
        )
        finish()
    }

    /**
     * Switches the views from the locked layout to the progress layout and writes the current
     * count, e.g. the watch_to_open text followed by " 4/10".
     */
    fun unlockPack() {
        binding.lockIcon.visibility = View.GONE
        binding.subtitleText.visibility = View.GONE
        binding.progressContainer.visibility = View.VISIBLE
        binding.rewardIcon.visibility = View.VISIBLE
        binding.rewardText.text = "${getString(R.string.watch_to_open)} $rewardCount/$maxRewardCount"

        // The name and count are copied into locals so the posted task stores the values from this
        // call even if rewardCount changes before it runs.
        val packName = name
        val count = rewardCount
        val callback = DispatchLambda(binding, 10)
        // The count is stored off the main thread; the pack card shows it afterwards.
        AppPrefs.getHandler().post {
            AppPrefs.setAdsNumber(this, packName, count)
            runOnUiThread { callback(count) }
        }

        // Only at or above the limit: logs the reward, posts the event, records the reward time
        // and sets the paid state to BOUGHT, in that order.
        if (rewardCount >= maxRewardCount) {
            try {
                AnalyticsLogger.trackEvent(this, AnalyticsEvent.paid_pack_rewarded,
                    Pair("pack_name", name))
                AppPrefs.postEvent(this, name)
                AppPrefs.lastRewardTime.set(System.currentTimeMillis())
                pack.paidState.value = AdStatus.BOUGHT
            } catch (e: BadPaddingException) {
                e.printStackTrace()
            } catch (e: InvalidKeyException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
            }
        }
    }
}
