/*
 * Shows one pack from PackCatalog, picked by the "pack" intent extra, in a transparent-backed
 * a_pack layout recolored from the pack's dominant color. onCreate collects required child views
 * into a PackItemViews binding. It wires the top and bottom frames to AdPackClickListener with
 * indexes 0 and 1. Lifecycle callbacks pause and stop the TimeCounterLoader and stop preview
 * audio. On resume the pack is launched and the screen closed once w0_2.q() is true or adShown is
 * set; otherwise the views return to their initial state.
 */
package com.calnebex.ralnovik.activities

import app.ads2.AdsRouter
import analytics.Placement
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.datastore.preferences.protobuf.w0_2
import app.billing.ConsentManager
import app.billing.PackCatalog
import app.audio.PackPreviewPlayer
import com.calnebex.ralnovik.ViewLookup
import androidx.core.graphics.ColorUtils
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.BlurPackImageFrameLayout
import com.calnebex.ralnovik.components.TimeCounterLoader
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontTextView
import app.dispatch.TaskRunner
import holders.ViewCallbackHolder
import app.ui.AdPackClickListener
import app.ralnovik.views.PackItemViews

class AdPack : RalnoVikPackActivity(), Placement {
    val loadingCallback = ViewCallbackHolder(this, 6)

    /**
     * Assigned from PackCatalog in onCreate once the extra is present, and read by startPattern.
     */
    lateinit var pack: Pack

    val dismissingCallback = TaskRunner(this, 9)

    override fun placementName(): String = "AdPack"

    /**
     * When true, the next onResume launches the pack through startPattern instead of resetting the
     * views.
     */
    var adShown = false

    lateinit var binding: PackItemViews

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.a_pack, null, false)

        // Looks up a child view that the layout must contain
        fun requireView(id: Int): View = ViewLookup.find(id, view)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val nameView = requireView(R.id.name_view) as AppFontTextView
        val coverImage = requireView(R.id.cover_image) as ImageView
        val countView = requireView(R.id.count_view) as AppFontTextView
        val authorView = requireView(R.id.author_view) as AppFontTextView
        val root = view as BlurPackImageFrameLayout
        val titleView = requireView(R.id.title_view) as AppFontTextView
        val topFrame = requireView(R.id.top_frame) as FrameLayout
        requireView(R.id.info_container) as LinearLayout
        val bottomFrame = requireView(R.id.bottom_frame) as FrameLayout
        val ownerView = requireView(R.id.owner_view) as AppFontTextView
        val dateView = requireView(R.id.date_view) as AppFontTextView
        val infoLayout = requireView(R.id.info_layout) as LinearLayout
        val timeLoader = requireView(R.id.time_loader) as TimeCounterLoader
        val packView = requireView(R.id.pack_view) as PackView
        val sizeView = requireView(R.id.size_view) as AppFontTextView
        val badgeImage = requireView(R.id.badge_image) as ImageView
        // The root layout fills two positions of the binding, so blurredCover.setPack below acts
        // on the root itself.
        binding = PackItemViews(
            root, nameView, coverImage, authorView, sizeView, root, countView, topFrame,
            bottomFrame, titleView, ownerView, infoLayout, timeLoader, packView, dateView, badgeImage
        )
        // Companion flag, so it is visible to every AdPack instance once any binding has been
        // built.
        bindingReady = true
        root.keepScreenOn = true
        setContentView(root)

        // Consent is requested only when AdsRouter.shouldUseYandex() returns false.
        if (!AdsRouter.shouldUseYandex()) {
            ConsentManager.requestConsent(this, null)
        }

        val extras = intent.extras
        val packId: String? = extras?.getString("pack", null)

        if (packId == null) {
            // Closing before pack is assigned keeps the lateinit property unread on this path.
            finish()
            return
        }
        pack = PackCatalog.findPack(packId)
        val count = pack.dominantColor
        val luminance = ColorUtils.calculateLuminance(count)
        // For example, luminance 0.5 gives white content, while 0.7 makes content use the dominant
        // color itself.
        val contentColor = if (luminance < 0.67) Color.WHITE else count
        // Tinting happens only above 0.15. At 0.5 both frames take the dominant color and the
        // listed views turn white, including badge, date and owner. At 0.7 those three keep their
        // layout colors. At 0.1 none of this block runs.
        if (luminance > 0.15) {
            (binding.topFrame.background as RippleDrawable).setColor(
                ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(count))
            )
            binding.topFrame.backgroundTintList = ColorStateList.valueOf(count)
            binding.bottomFrame.backgroundTintList = ColorStateList.valueOf(count)
            binding.timeLoader.setForegroundColor(contentColor)
            binding.timeLoader.setTextColor(contentColor)
            binding.countView.setTextColor(contentColor)
            binding.authorView.setTextColor(contentColor)
            binding.nameView.setTextColor(contentColor)
            binding.coverImage.setColorFilter(contentColor)
            if (contentColor == Color.WHITE) {
                binding.badgeImage.setColorFilter(contentColor)
                binding.dateView.setTextColor(contentColor)
                binding.ownerView.setTextColor(contentColor)
            }
        }
        binding.packView.pack = pack
        binding.sizeView.text = pack.title

        // Formats the version with the BPM suffix, so version 120 shows "120 BPM".
        binding.titleView.text = String.format("%d %s", pack.version, "BPM")
        binding.blurredCover.setPack(pack)

        binding.topFrame.setOnClickListener(AdPackClickListener(this, 0))
        binding.bottomFrame.setOnClickListener(AdPackClickListener(this, 1))
        if (window != null) {
            window.decorView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loader is stopped here as well as in resetViews, so it does not outlive the
        // activity.
        binding.timeLoader.stop()
    }

    override fun onPause() {
        super.onPause()
        // Preview playback is stopped whenever the screen pauses, and the loader is paused rather
        // than stopped so it can continue.
        PackPreviewPlayer.stop()
        binding.timeLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        // Either condition launches the pack and finishes; otherwise the top frame is shown again
        // with the info hidden.
        if (w0_2.q() || adShown) {
            startPattern()
        } else {
            resetViews()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Any loss of window focus resets the views the same way a non-launching resume does.
        if (!hasFocus) {
            resetViews()
        }
    }

    /**
     * Restores the initial layout state: info hidden, loader stopped, top frame visible.
     */
    fun resetViews() {
        binding.infoLayout.visibility = View.GONE
        binding.timeLoader.stop()
        binding.topFrame.visibility = View.VISIBLE
    }

    fun startPattern() {
        // Passes the pack and the inherited openPlacement, openCurrency and isTutorial values to
        // launchPack, then finishes so this screen closes after the launch.
        launchPack(
            pack,
            openPlacement,
            openCurrency,
            isTutorial
        )
        finish()
    }

    companion object {
        /**
         * Set true in onCreate after the binding exists and never cleared by this class.
         */
        var bindingReady = false
    }
}
