/*
 * Main menu screen. It inflates its layout by hand, checks every required child view, and shows a
 * pager whose adapter is the lazily built MenuLayout. A banner view from the AdBannerBase held in
 * tutorialController is hung at the bottom of the root TutorialFrameLayout. onResume and onPause
 * are paired: each resume adds the billing listener, the catalog listener and the network
 * callback, and each pause removes them. Each resume also refreshes the pack header and loads
 * audio files, then decides on the review popup, counted exit ads and the pending exit ad from
 * MainActivity flags and AppPrefs counters.
 */
package com.calnebex.ralnovik.activities

import clicklisteners.ClickHandler
import androidx.core.app.ActivityCompat
import helpers.CoroutineHelper
import app.div.view.DivCallbackAdapter
import app.ui.MenuLazyInitLambda
import app.ui.MenuPositionLambda
import app.ui.MenuRunnable
import app.ui.MenuSettingsCoroutine
import app.ui.NetworkMonitor
import app.ui.PageSelectListener
import app.ui.ShowReviewPopupCoroutine
import app.ui.TutorialHintCoroutine
import app.ralnovik.ui.loadAudioFiles
import app.ralnovik.ui.MenuLayout
import app.ui2.MainAdapter
import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.calnebex.ralnovik.components.BottomNavigation
import com.calnebex.ralnovik.components.TutorialFrameLayout
import com.calnebex.ralnovik.components.ViewPager
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout
import com.calnebex.ralnovik.components.radio.NavigationButton
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontTextView
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.ads2.AdType
import app.ads2.AdsRouter
import app.ads2.AdBannerBase
import analytics.Placement
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.calnebex.ralnovik.ViewLookup as ViewFinder
import kotlinx.coroutines.Dispatchers
import java.io.File
import v2.MenuBinding
import java.util.Locale

/**
 * As a Placement it reports the pager's current page as "library", "projects" or "none".
 */
class MenuActivity : RalnoVikActivity(true), Placement {

    lateinit var binding: MenuBinding

    /**
     * Cast to MenuLayout by getPackAdapter; it is the pager's adapter and owns the page views. It
     * is built on first use in onCreate.
     */
    private val packAdapterLazy = lazy(MenuLazyInitLambda(this, 3))

    val isLandscape = lazy(MenuLazyInitLambda(this, 4))

    /**
     * Holds the AdBannerBase whose view is the pack view. getPackView, dismissTutorial, onResume
     * and onDestroy all go through it.
     */
    private val tutorialController = lazy(MenuLazyInitLambda(this, 5))

    /**
     * Cast to TutorialFrameLayout; attachPackView adds the banner, directly or wrapped, to it.
     */
    private val tutorialLayoutLazy = lazy(MenuLazyInitLambda(this, 0))

    val reviewManager = lazy(MenuLazyInitLambda(this, 1))

    val billingManager = lazy(MenuLazyInitLambda(this, 2))

    /**
     * Run after every verified purchase, and also registered as the PackCatalog change listener
     * while resumed.
     */
    val pendingAction = MenuRunnable(this, 0)

    /**
     * When q() returns true, the banner is destroyed first; pendingAction runs either way.
     */
    fun purchaseVerified() {
        if (w0_2.q()) {
            dismissTutorial()
        }

        pendingAction.run()
    }

    /**
     * Filled only when requestReviewFlow in onCreate succeeds, so it stays null until then or
     * after a failure.
     */
    var reviewFactory: ReviewInfo? = null

    /** Registered with the billing connection while resumed: a premium purchase removes the banner. */
    private val purchaseListener: () -> Unit = { runOnUiThread { purchaseVerified() } }

    /**
     * Cached current pack; updateCurrentPack compares its name with the stored name to skip
     * rebuilding.
     */
    var pack: Pack? = null

    /**
     * The parent the pack view was last added to: the tutorial layout on the Yandex path,
     * otherwise the coloured wrapper.
     */
    var packContainer: FrameLayout? = null

    fun getPackView(): View {
        return (tutorialController.value as AdBannerBase).getView(this)
    }

    fun attachPackView() {
        // On the first call both the parent and packContainer are null, so the equality alone
        // would pass; the null check makes the view attach.
        if (getPackView().parent == packContainer && packContainer != null) {
            return
        }

        // A View can have only one parent, and addView on a view that already has one throws
        // IllegalStateException.
        if (getPackView().parent != null) {
            val oldParent = getPackView().parent as ViewGroup
            oldParent.removeView(getPackView())
        }

        // Yandex path: the banner keeps its own width and sits bottom-centre directly in the root
        // layout.
        if (AdsRouter.shouldUseYandex()) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            // Translations are zeroed before re-adding, so the view starts from its layout
            // position before the laid-out callback runs.
            getPackView().translationX = 0f
            getPackView().translationY = 0f
            getTutorialLayout().addView(getPackView(), params)
            packContainer = getTutorialLayout()
            CoroutineHelper.whenLaidOut(getPackView(), MenuPositionLambda(this, 0))
        } else {

            // Other networks: a full-width wrapper is pinned to the bottom and the banner is
            // centred inside it.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM

            val res_areaParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            res_areaParams.gravity = Gravity.CENTER

            // A new wrapper is made on each attach along this path.
            val res_area = FrameLayout(this)

            res_area.setBackgroundColor(getColor(2131099699))

            res_area.addView(getPackView(), res_areaParams)

            packContainer = res_area

            getTutorialLayout().addView(res_area, params)

            CoroutineHelper.whenLaidOut(getPackView(), MenuPositionLambda(this, 1))
        }
    }

    fun getPackAdapter(): MenuLayout {
        return packAdapterLazy.value as MenuLayout
    }

    fun getTutorialLayout(): TutorialFrameLayout {
        return tutorialLayoutLazy.value as TutorialFrameLayout
    }

    fun tutorialLayout(): TutorialFrameLayout = getTutorialLayout()

    /** Saved recordings (projects): the files of filesDir/audio, which the projects tab lists. */
    fun projectCount(): Int = File(filesDir, "audio").listFiles()?.size ?: 0

    private fun ViewFinder.findChild(id: Int, root: View): View? = find(id, root)

    /**
     * Does nothing unless the banner currently has a view; otherwise it destroys the banner and
     * pads the pages by the bottom panel's height alone.
     */
    fun dismissTutorial() {
        if ((tutorialController.value as AdBannerBase).hasView()) {
            (tutorialController.value as AdBannerBase).destroy()
            getPackAdapter().applyBottomPadding(binding.bottomPanel.height)
        }
    }

    var networkCallback: NetworkMonitor? = null

    override fun placementName(): String {
        return when (binding.viewPager.currentItem) {
            0 -> {
                "library"
            }

            1 -> {
                "projects"
            }

            else -> {
                "none"
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent; the returned view is the root TutorialFrameLayout that
        // setContentView receives.
        val view = layoutInflater.inflate(2131558432, null, false)
        // Builds the exception thrown when a required child view is missing from the layout
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }
        // Each required child is looked up by id; a missing one throws a NullPointerException
        // naming the resource.
        val topView = ViewFinder.findChild(2131361937, view) as View? ?: throw missingView(2131361937)
        val packImage = ViewFinder.findChild(2131362179, view) as PackImageFrameLayout?
            ?: throw missingView(2131362179)
        val packTitle = ViewFinder.findChild(2131362180, view) as AppFontTextView?
            ?: throw missingView(2131362180)
        // Only its presence is checked; this button is not passed to MenuBinding.
        ViewFinder.findChild(2131362187, view) as NavigationButton? ?: throw missingView(2131362187)
        val root = view as TutorialFrameLayout
        val bottomPanel = ViewFinder.findChild(2131362233, view) as RelativeLayout?
            ?: throw missingView(2131362233)
        val bottomNavigation = ViewFinder.findChild(2131362234, view) as BottomNavigation?
            ?: throw missingView(2131362234)
        val viewPager = ViewFinder.findChild(2131362238, view) as ViewPager?
            ?: throw missingView(2131362238)
        ViewFinder.findChild(2131362251, view) as NavigationButton? ?: throw missingView(2131362251)
        val navigationButton = ViewFinder.findChild(2131362382, view) as NavigationButton?
            ?: throw missingView(2131362382)
        val bottomView = ViewFinder.findChild(2131362571, view) as View? ?: throw missingView(2131362571)

        binding = MenuBinding(
            root, topView, packImage, packTitle, bottomPanel, bottomNavigation,
            viewPager, navigationButton, bottomView
        )
        // Keeps the display on while this screen is shown.
        root.keepScreenOn = true
        setContentView(root)

        if (binding.viewPager.adapter == null) {
            binding.viewPager.adapter = getPackAdapter()
        }

        if (binding.viewPager.animationPager == null) {
            binding.viewPager.animationPager = DivCallbackAdapter(19)
        }

        // Requests the in-app review info now; the rating popup (RateClickListener) launches the flow with it
        (reviewManager.value as ReviewManager).requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) reviewFactory = task.result
        }

        binding.bottomNavigation.setSelectAction(PageSelectListener(this))

        // Deferred until the bottom panel is laid out, since its height reads 0 before layout.
        CoroutineHelper.whenLaidOut(binding.bottomPanel, MenuPositionLambda(this, 2))

        // onResume calls this again, where the early return makes it a no-op if the view hasn't
        // moved.
        attachPackView()

        binding.packTitle.setOnClickListener(ClickHandler(this, 4))

        // A one-time prompt: it needs more than one saved project. The flag is set even below
        // Android 13, where no runtime request is made, so the prompt never comes later.
        if (!AppPrefs.notificationRequested.get()) {
            if (projectCount() > 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        123
                    )
                }

                AppPrefs.notificationRequested.set(true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (tutorialController.value as AdBannerBase).destroy()
    }

    override fun onPause() {
        super.onPause()

        // Undoes what onResume registers: the billing listener, the catalog listener and the
        // network callback.
        w0_2.i().billing.connection.listeners.remove(purchaseListener)
        PackCatalog.changeListeners.remove(pendingAction)

        networkCallback?.also {
            it.connectivityManager.unregisterNetworkCallback(it)
        }
    }

    public override fun onResume() {
        super.onResume()
        // Added on every resume and removed on every pause, so it is registered once while the
        // screen is resumed.
        w0_2.i().billing.connection.listeners.add(purchaseListener)

        // When q() returns false, the banner is reattached and resumed; otherwise it is destroyed.
        if (!w0_2.q()) {
            attachPackView()
            (tutorialController.value as AdBannerBase).resume()

            AdsRouter.resume(this@MenuActivity)
        } else {
            dismissTutorial()
        }

        // The monitor is created once and reused; onPause unregisters it without clearing it.
        if (networkCallback == null) networkCallback = NetworkMonitor(this@MenuActivity)
        networkCallback!!.apply {
            connectivityManager.registerNetworkCallback(
                networkRequest,
                this
            )
        }

        // Picks up a pack chosen on another screen while this one was paused.
        updateCurrentPack()

        // Review popup conditions: arrived from MainActivity, popup not shown before, and at least
        // three saved projects.
        if (MainActivity.openedFromMain) {
            if (!AppPrefs.reviewShown.get()) {
                if (projectCount() >= 3) {
                    w0_2.d(this, ShowReviewPopupCoroutine(this@MenuActivity), 200L)
                }
            }
        }

        // Set only when an exit ad was actually requested; it decides whether exitAdChecks runs
        // now.
        var askedAd = false

        if (!w0_2.q()) {
            // The counter is tested before it is bumped, so attempts fall on counts 0, 4, 8 and so
            // on. A shown ad sets it back to 1, so the next attempt comes four qualifying resumes
            // later. At most 6 counted ads are shown.
            if (MainActivity.openedFromMain && AppPrefs.menuAdsShown.get() < 6) {
                val a = AppPrefs.menuOpenCount
                if (a.get() % 4 == 0) {
                    askedAd = AdsRouter.canShowAds()
                    // An ad not loaded yet is loaded first, so the answer may come after this resume: a
                    // shown ad resets the count and counts; a refused one (within a minute of the last
                    // ad, or none to show) leaves the exit-ad checks to its answer.
                    if (askedAd) AdsRouter.show(AdType.ExitMainActivity, this@MenuActivity) { showedAd ->
                        if (showedAd) {
                            a.set(1)
                            AppPrefs.menuAdsShown.set(AppPrefs.menuAdsShown.get() + 1)
                        } else exitAdChecks()
                    }
                }
                a.set(a.get() + 1)
            }
        }

        // With no ad requested, the exit-ad checks run at once, which also clears openedFromMain.
        if (!askedAd) exitAdChecks()

        val io = Dispatchers.IO

        getPackAdapter().run {
            // loadAudioFiles receives the adapter and is passed with the IO dispatcher.
            w0_2.v(this@MenuActivity, io) { loadAudioFiles(this@run) }
        }

        getPackAdapter().refreshItems(this@MenuActivity)

        val pages = getPackAdapter().pages
        if ((pages[0] as RecyclerView).adapter as MainAdapter? != null) {
            pages[0].context
        }

        PackCatalog.run {
            // pendingAction is added only when the list is empty, so an existing listener of any
            // kind keeps it out.
            if (changeListeners.size < 1) {
                changeListeners.add(pendingAction)
                // Settings are fetched on IO only while the catalog payload has fewer than 15
                // entries.
                if ((payload as Map<*, *>).size < 15) {
                    w0_2.v(this@MenuActivity, io, MenuSettingsCoroutine(this@MenuActivity, null))
                }
            }
        }
    }

    /** Once no counted exit ad shows from this resume: the pending exit ad, and the flag cleared. */
    private fun exitAdChecks() {
        if (!w0_2.q()) {
            if (MainActivity.exitAdPending) {
                AdsRouter.show(AdType.ExitMainActivity, this) {}
                MainActivity.exitAdPending = false
            }
        }

        // Cleared even when q() returns true, so the review popup and counted ads are only
        // considered on the first resume after MainActivity sets the flag again.
        MainActivity.openedFromMain = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Shows the projects hint once after a save, only off the projects page (index 1) and with
        // at least one project. The saved flag is cleared only when the hint is scheduled, so a
        // later focus can still show it.
        if (hasFocus) {
            if (!AppPrefs.projectsTipShown.get() && SaveAudioFileActivity.audioSaved) {
                if (binding.viewPager.currentItem != 1 && projectCount() > 0) {
                    w0_2.d(this, TutorialHintCoroutine(this), 1000L)
                    SaveAudioFileActivity.audioSaved = false
                }
            }
        }
    }

    fun updateCurrentPack() {
        // Returns early when the cached pack's name matches the stored name.
        if (pack != null && pack!!.name == AppPrefs.currentPackName.get()) {
            return
        }

        // A null stored name falls back to the catalog's default pack.
        pack = if (AppPrefs.currentPackName.get() != null) {
            PackCatalog.findPack(AppPrefs.currentPackName.get())
        } else {
            PackCatalog.defaultPack
        }

        // The title reads "name | duration"; for example, a pack named Rain lasting 30 shows "Rain
        // | 30".
        binding.packImage.pack = pack
        (binding.packTitle as TextView).text = "${pack!!.name} | ${pack!!.duration}"
    }
}
