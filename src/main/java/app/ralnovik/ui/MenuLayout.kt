/*
 * Builds the three pages of a menu screen: a pack list, a frame holding an audio file list with a
 * header over it, and an inflated profile page whose rows get click listeners. The `pages` array
 * keeps them in a fixed order (0 pack list, 1 file frame, 2 profile). `removeFile`, `refreshItems`
 * and `applyBottomPadding` all reach back into the pages by that index and cast them, so changing
 * the order or the view types breaks those methods. The file list starts empty and is filled by
 * `syncAudioFiles`, which the constructor launches. `refreshItems` keeps the pack list's adapters
 * in step with `PackCatalog.packSet.scope`.
 */
package app.ralnovik.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ralnovik.ui2.MenuScreen
import app.billing.PackCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui2.AudioFileAdapter
import app.ui2.MainAdapter
import app.ui2.PackAdapter
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.activities.MenuActivity
import com.calnebex.ralnovik.ext.RalnoVikActivity
import helpers.CoroutineHelper
import java.io.File
import ui.ButtonClickListener

class MenuLayout : MenuScreen {

    override val pages: Array<View>

    constructor(activity: RalnoVikActivity) {
        // Pack list page; `refreshItems` reconciles its `MainAdapter` contents with the catalog.
        val mainList = RecyclerView(activity).apply {
            scrollBarSize = 0
            layoutManager = LinearLayoutManager(activity)
            adapter = MainAdapter()
            setItemViewCacheSize(2)
        }

        val filesFrame = FrameLayout(activity).apply {
            // Created but never applied to the frame
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val fileList = RecyclerView(activity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                layoutManager = LinearLayoutManager(activity)
                // Top padding equals the activity's top safe inset, and `clipToPadding` false lets
                // rows scroll into that padding rather than being cut off at it.
                setPadding(0, activity.safeInsets().top, 0, 0)
                clipToPadding = false
                setHasFixedSize(true)
                addItemDecoration(DividerItemDecoration(activity, RecyclerView.VERTICAL))
                adapter = AudioFileAdapter().apply {
                    files = arrayListOf()
                }
            }
            // `fileList` must stay child 0 of the frame, because `removeFile` and
            // `applyBottomPadding` fetch it with `getChildAt(0)`; the header added next draws on
            // top of it.
            addView(fileList)
            val header = View.inflate(activity, R.layout.menu_layout_header_adapter, null)
            addView(header)
            // The list starts empty; `syncAudioFiles` runs on the IO dispatcher inside a coroutine
            // launched on Main for `fileList`, and it receives both the list and the header.
            CoroutineHelper.launch(fileList, Dispatchers.Main) {
                withContext(Dispatchers.IO) { syncAudioFiles(activity, fileList, header) }
            }
        }

        val profile = View.inflate(activity, R.layout.fragment_profile, null).apply {
            findViewById<ViewPager2>(R.id.model)!!.apply {
                offscreenPageLimit = 2
                adapter = SpacerAdapter(activity.resources.getDimensionPixelOffset(R.dimen.space_index_profile))
                // Auto-scroll is first posted nine seconds after construction, with 0 as its
                // starting argument.
                postDelayed(AutoScrollTask(this, 0), 9000)
            }

            findViewById<View>(R.id.profile_premium)!!.setOnClickListener(
                ButtonClickListener(3)
            )
            findViewById<View>(R.id.profile_why_premium)!!.setOnClickListener(
                ButtonClickListener(6)
            )
            findViewById<View>(R.id.profile_settings)!!.setOnClickListener(
                ButtonClickListener(7)
            )
            findViewById<View>(R.id.profile_tutorial)!!.setOnClickListener(
                ButtonClickListener(8)
            )
            // The About and audio-pack-request rows use `ActionClickListener` with the activity,
            // while the other rows pass only a number to `ButtonClickListener`.
            findViewById<View>(R.id.profile_about)!!.setOnClickListener(
                ActionClickListener(activity, 0)
            )
            findViewById<View>(R.id.profile_more_apps)!!.setOnClickListener(
                ButtonClickListener(9)
            )
            findViewById<View>(R.id.profile_vk)!!.setOnClickListener(
                ButtonClickListener(10)
            )
            findViewById<View>(R.id.profile_instagram)!!.setOnClickListener(
                ButtonClickListener(11)
            )
            findViewById<View>(R.id.request_audio_pack)!!.setOnClickListener(
                ActionClickListener(activity, 1)
            )
            findViewById<View>(R.id.profile_youtube)!!.setOnClickListener(
                ButtonClickListener(4)
            )
            findViewById<View>(R.id.profile_tiktok)!!.setOnClickListener(
                ButtonClickListener(5)
            )
        }

        pages = arrayOf(mainList, filesFrame, profile)
    }

    override fun removeFile(file: File, activity: MenuActivity) {
        // Returns silently if page 1 is not a `FrameLayout`, or if its first child is not a
        // `RecyclerView` with an adapter.
        val fileListFrame = pages[1] as? FrameLayout ?: return
        val audioAdapter = with(fileListFrame.getChildAt(0)) {
            when (this) {
                is RecyclerView -> adapter as AudioFileAdapter?
                else -> null
            }
        } ?: return
        val fileIndex = audioAdapter.files.indexOf(file)
        // `indexOf` gives -1 for a file not in the list, and this range check rejects it.
        if (fileIndex !in 0 until audioAdapter.files.size) return
        audioAdapter.files.removeAt(fileIndex)
        audioAdapter.notifyItemRemoved(fileIndex)
        // Rows after the removed one each moved up by one position, so they are rebound starting
        // at `fileIndex`.
        audioAdapter.notifyItemRangeChanged(fileIndex, audioAdapter.files.size)
        // Once the last file is gone, `loadAudioFiles` for this layout is passed to `w0_2.v`
        // together with the activity and the IO dispatcher.
        if (audioAdapter.files.isEmpty())
            w0_2.v(activity, Dispatchers.IO) {
                loadAudioFiles(this@MenuLayout)
            }
    }

    override fun refreshItems(context: Context) {

        // When `w0_2.i().g()` is true, the profile header text changes and the why-premium row is
        // hidden; nothing here restores them when it is false.
        val hasGoogle = w0_2.i().g()
        if (hasGoogle) {
            (pages[2].findViewById<TextView>(R.id.email)!!)
                .setText(R.string.profile_header)
            pages[2].findViewById<View>(R.id.profile_why_premium)!!
                .setVisibility(View.GONE)
        }

        val mainAdapter = (pages[0] as RecyclerView).adapter as MainAdapter? ?: return
        val mainAdapters = mainAdapter.adapters

        // Sync the adapters with the pack list when their counts differ
        if (mainAdapters.size != PackCatalog.packSet.scope.size) {
            // On a count mismatch, for example 3 adapters and 4 packs, adapters whose pack is no
            // longer among the values are dropped. One `PackAdapter` is then added for each pack
            // no adapter holds by identity, the whole list is redrawn, and the per-pack checks
            // below are skipped.
            val packs = PackCatalog.packSet.scope.values
            mainAdapters.removeAll { it.packSource !in packs }
            mainAdapters.addAll(packs.filter { pack ->
                mainAdapters.none { it.packSource === pack }
            }.map {
                PackAdapter(it)
            })
            mainAdapter.notifyDataSetChanged()
            return
        }

        // Visits every adapter without stopping early. An adapter is refreshed only when its
        // pack's `pending` size differs from its `packNames` size, and the result is true if any
        // adapter was refreshed.
        val shouldNotify = mainAdapters.fold(false) { processed, packAdapter ->
            val updatedPack = PackCatalog.packSet.scope[packAdapter.packSource.name]?.takeIf { it.pending.size != packAdapter.packNames.size } ?: return@fold processed
            packAdapter.packNames = updatedPack.pending.toTypedArray()
            packAdapter.packSource = updatedPack
            packAdapter.notifyDataSetChanged()
            return@fold true
        }
        if (!shouldNotify) return

        // Needs at least two adapters. Index 1 is refreshed again from the pack keyed by the
        // `album_uploads_title` string, and the method returns if no such pack exists.
        val adapter = mainAdapters[1]
        val newPack = PackCatalog.packSet.scope[context.resources.getString(R.string.album_uploads_title)] ?: return
        adapter.packNames = newPack.pending.toTypedArray()
        adapter.packSource = newPack
        adapter.notifyDataSetChanged()
    }

    /**
     * Applies the same bottom padding to all three pages so content can scroll clear of the
     * navigation bar; the cast requires the profile layout's root to be a `ScrollView`.
     */
    override fun applyBottomPadding(navbarBottom: Int) {
        (pages[0] as RecyclerView).apply {
            clipToPadding = false
            setPadding(paddingLeft, paddingTop, paddingRight, navbarBottom)
        }
        with(pages[1] as FrameLayout) {
            with(getChildAt(0) as RecyclerView) {
                clipToPadding = false
                setPadding(paddingLeft, paddingTop, paddingRight, navbarBottom)
            }
        }
        (pages[2] as ScrollView).apply {
            clipToPadding = false
            setPadding(paddingLeft, paddingTop, paddingRight, navbarBottom)
        }
    }
}
