/*
 * Shows a grid of packs chosen by the "search" intent extra: either the recently used packs or the
 * pending packs of the named set in PackCatalog. Typing is handed to a SearchTextWatcher that
 * holds the adapter. With no extra, the screen opens with the keyboard up. While resumed, a
 * billing listener is registered. onResume either destroys the ad banner (when w0_2.q() is true)
 * or re-parents the banner view into the root frame and pads the list's bottom by the banner's
 * height. onPause removes the listener and stops preview playback.
 */
package com.calnebex.ralnovik.activities

import app.ui2.PackListAdapter
import app.ads2.AdsRouter
import app.ads2.AdBannerBase
import app.ads2.AdType
import analytics.Placement
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.datastore.preferences.protobuf.w0_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.audio.PackPreviewPlayer
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.RalnoVikActivity
import kotlin.math.max
import app.ui.SearchTextWatcher
import androidx.core.view.doOnLayout

class SearchActivity : RalnoVikActivity(), Placement {

    /**
     * Name reported through the Placement interface for this screen.
     */
    override fun placementName(): String = "view_all_screen"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // The adapter starts empty and is filled below only when the extra is present.
        val listAdapter = PackListAdapter().apply {
            packs = emptyList()
        }

        recyclerView.adapter = listAdapter
        recyclerView.setItemViewCacheSize(2)

        // Column count is screenSize.width / 384 with a floor of 2. For example, 1080 gives 2 (2.8
        // truncated), 1600 gives 4, and 500 gives 1, which is raised to 2.
        recyclerView.layoutManager = GridLayoutManager(
            this,
            max(2, screenSize.width / 384)
        )

        val btnBack = findViewById<View>(R.id.search_ibBack)
        val edSearch = findViewById<EditText>(R.id.search_etSearch)
        val btnClear = findViewById<View>(R.id.search_ibClear)
        btnBack.setOnClickListener { finish() }
        // setText notifies attached TextWatchers, so clearing goes through the same path as
        // typing.
        btnClear.setOnClickListener { edSearch.setText("") }
        edSearch.addTextChangedListener(SearchTextWatcher(btnClear, listAdapter))


        // This is null when there are no extras or no "search" key, and then neither list branch
        // runs.
        val search = (intent.extras?.getString("search"))
            ?.also { searchText ->
                when {
                    // The extra matches this string resource, so the recent packs are shown.
                    // Entries are sorted ascending by their stored value, and associate keeps that
                    // order. For example, {a=5, b=2} becomes [b, a] before each key is looked up
                    // with findPack.
                    searchText == resources.getString(R.string.search_with_search_text)-> listAdapter.apply {
                        packs =
                            AppPrefs.getRecentPacks().orEmpty()
                                .entries
                                .sortedBy { it.value }.associate { it.key to it.value }
                                .keys
                                .map { PackCatalog.findPack(it) }

                    }.also { listAdapter.notifyDataSetChanged() }
                    else -> listAdapter.apply {
                        // Any other text names a set. A missing set or a null pending list yields
                        // an empty list.
                        packs = PackCatalog.packSet[searchText]
                            ?.pending
                            ?.map { PackCatalog.findPack(it) } ?: ArrayList()
                    }.also { listAdapter.notifyDataSetChanged() }
                }
            }

        // With no extra, the field is emptied and focused, and the keyboard is forced open.
        if (search == null) {
            edSearch.setText("")
            edSearch.requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                edSearch, InputMethodManager.SHOW_FORCED
            )
        }
    }

    /**
     * The keyboard is hidden through the focused view's window token before closing. This is
     * skipped when nothing has focus.
     */
    override fun finish() {
        if (currentFocus != null)
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(
                    currentFocus!!.windowToken, 0
                )
        super.finish()
    }

    /**
     * This is a Lazy object rather than a delegate, so callers read it through .value.
     */
    val rootFrame = lazy { findViewById<FrameLayout>(R.id.search_root_frame) }

    /**
     * The parent that the banner view was placed in by onResume. It stays null until the first
     * placement, and it lets later resumes skip re-parenting.
     */
    private var overlayContainer: FrameLayout? = null

    /**
     * Up navigation closes the screen the same way the back button does.
     */
    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Added here and removed in onPause, so billing updates reach this screen only while it is
        // resumed.
        w0_2.i().billing.connection.listeners.add(billingListener)

        // When w0_2.q() is true, a banner that has a view is destroyed and the list loses its
        // bottom padding.
        if (w0_2.q()) {
            if (legacySearchBanner.value.hasView()) {
                legacySearchBanner.value.destroy()
                setBottomPadding(0)
            }
        } else {
            // Если панель не в той же корневой вьюхе — перенести
            if (getSearchView().parent != overlayContainer || overlayContainer == null) {
                (getSearchView().parent as ViewGroup?)?.removeView(getSearchView())

                val isY = AdsRouter.shouldUseYandex()
                if (isY) {
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }

                    // Центрируем панель вручную
                    getSearchView().let {
                        // Translations are reset so that only the layout gravity positions the
                        // banner.
                        it.translationX = 0f
                        it.translationY = 0f
                    }

                    // добавляем panel напрямую в rootFrame, без "смещённого контейнера"
                    rootFrame.value.addView(getSearchView(), params)
                    // Recording rootFrame makes the parent check above pass on the next resume, so
                    // the view is not moved again.
                    overlayContainer = rootFrame.value
                } else {
                    // Otherwise the banner sits centred inside a full-width, bottom-aligned
                    // container tinted with track_alpha.
                    val containerParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        }
                    val childParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER
                        }

                    overlayContainer =
                            FrameLayout(this).apply {
                                setBackgroundColor(getColor(R.color.track_alpha))
                                addView(getSearchView(), childParams)
                            }
                            .also { rootFrame.value.addView(it, containerParams) }
                }

                // The padding waits for layout because the banner's height is only known once it
                // has been measured.
                getSearchView().doOnLayout { setBottomPadding(it.height) }
            }

            // The banner is resumed on every resume, whether or not it was just moved.
            legacySearchBanner.value.resume()
            AdsRouter.showBannerMenu(this)
        }
    }

    override fun onPause() {
        super.onPause()
        w0_2.i().billing.connection.listeners.remove(billingListener)
        // Preview playback is stopped so that audio does not continue after the screen leaves the
        // foreground.
        PackPreviewPlayer.stop()
    }

    fun setBottomPadding(value: Int){
        // With clipToPadding off, rows can scroll through the padded area beneath the banner while
        // the last row can still scroll clear of it.
        recyclerView.setClipToPadding(false)
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            value
        )
        return
    }

    companion object {
        const val INITIAL_STATE = 0
    }

    /**
     * Resolved on first use, which must come after setContentView.
     */
    val recyclerView by lazy { findViewById<RecyclerView>(R.id.search_rvResult) }
    /**
     * The ad is fetched on the first .value access, and the cast throws ClassCastException if it
     * is not an AdBannerBase.
     */
    val legacySearchBanner = lazy { AdsRouter.getAd(AdType.BannerMenu) as AdBannerBase }

    val searchBannerView by lazy { findViewById<View>(R.id.search_banner) }

    /** Registered with the billing connection while resumed. */
    private val billingListener: () -> Unit = { runOnUiThread { onSearchStateChanged() } }

    /**
     * Repeats onResume's banner-removal check. The billing listener calls it on the UI thread.
     */
    fun onSearchStateChanged() {
        if (w0_2.q()) {
            if (legacySearchBanner.value.hasView()) {
                legacySearchBanner.value.destroy()
                setBottomPadding(0)
            }
        }
    }

    /**
     * Returns the banner's view by calling getView(this) afresh on each call.
     */
    fun getSearchView() = legacySearchBanner.value.getView(
        this
    )

}
