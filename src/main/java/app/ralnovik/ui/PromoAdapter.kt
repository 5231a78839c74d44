/*
 * RecyclerView adapter for a short promotion list held in an OrderedUniqueSet. The premium entry
 * is always added, and a second entry is added only when a hard-coded package is not installed.
 * The constructor also stores that package's install state in preferences and sends an analytics
 * event each time the state changes. Each entry's PromoType value becomes its view type, and
 * onCreateViewHolder builds a fixed view per type. Binding does nothing because the views carry no
 * per-position data.
 */
package app.ralnovik.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.ralnovik.ui2.PacksLoadingView
import app.billing.AppPrefs
import clicklisteners.ClickHandler
import com.calnebex.ralnovik.R
import app.ui2.GenericViewHolder
import ui.ButtonClickListener

class PromoAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val menuItems = OrderedUniqueSet()

    init {
        val analytics = AnalyticsLogger.instance

        menuItems += PromoType.PREMIUM

        // The Easy Beat check only runs once 30 minutes have passed since the stored time
        if (System.currentTimeMillis() - AppPrefs.firstRunTime.value > 1000 * 60 * 30) {
            val packageManager = context.packageManager

            try {
                // API 33 and newer use the overload taking PackageInfoFlags, and older versions
                // use the int overload. Either call throws NameNotFoundException when the package
                // is absent, which sends control to the catch block.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo("com.calnebex.easybeat", PackageManager.PackageInfoFlags.of(0))
                } else {
                    packageManager.getPackageInfo("com.calnebex.easybeat", 0)
                }

                // lock holds the last known install state: null before any check, true when the
                // package is installed, false when it is absent. Events are sent only when the
                // state differs, so repeated launches with no change log nothing.
                val lock = AppPrefs.lock

                if (lock.value != true) {
                    when (lock.value) {
                        // null means this is the first check, so the first-seen event is logged. A
                        // previous false means the package appeared since then, and the event
                        // chosen depends on the easybeatClicked flag.
                        null -> analytics.trackEvent(context, AnalyticsEvent.easybeat_is_downloaded)
                        else -> {
                            if (AppPrefs.easybeatClicked.value) {
                                analytics.trackEvent(context, AnalyticsEvent.easybeat_was_installed_after_click)
                            } else {
                                analytics.trackEvent(context, AnalyticsEvent.easybeat_was_installed)
                            }
                        }
                    }

                    lock.value = true
                }

                // The package is installed, so the entry is removed; on a set that never held it,
                // this returns false and changes nothing.
                menuItems -= PromoType.EASY_BEAT
            } catch (ignored: PackageManager.NameNotFoundException) {
                val lock = AppPrefs.lock

                if (lock.value != false) {
                    when (lock.value) {
                        null -> analytics.trackEvent(context, AnalyticsEvent.easybeat_is_not_downloaded)
                        else -> {
                            if (AppPrefs.easybeatClicked.value) {
                                analytics.trackEvent(context, AnalyticsEvent.easybeat_was_removed_after_click)
                            } else {
                                analytics.trackEvent(context, AnalyticsEvent.easybeat_was_removed)
                            }
                        }
                    }

                    lock.value = false
                }

                val bannerShown = AppPrefs.easybeatBannerShown

                // The stored flag makes this event fire only the first time this branch runs.
                if (!bannerShown.value) {
                    analytics.trackEvent(context, AnalyticsEvent.easybeat_banner_showed)
                    bannerShown.value = true
                }

                menuItems += PromoType.EASY_BEAT
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Reads from items because LinkedHashSet has no index lookup. Locking on the set matches
        // the @Synchronized methods that change items.
        return (synchronized(menuItems) { menuItems.items[position] } as PromoType).value
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GenericViewHolder(
            when (viewType) {
                // Type 0 inflates the premium layout, type 1 builds a PacksLoadingView, and any
                // other type gets an empty View.
                0 -> {
                    val context = parent.context
                    View.inflate(context, R.layout.item_premium, null).apply {
                        setOnClickListener(ButtonClickListener(2))
                    }
                }

                1 -> {
                    parent.context.run {
                        PacksLoadingView(this).apply {
                            textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            setupPaints()
                            isCropped = false
                            setOnClickListener(ClickHandler(this@run, 8))
                        }
                    }
                }

                else -> View(parent.context)
            }.apply {
                // Views are created without a parent, so they have no layout params; these make
                // each item fill the RecyclerView.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
