/*
 * Holds the app's persisted settings as one typed pref object per key. Each pref reads
 * SharedPreferences lazily through getPreferences and posts its writes to the shared handler. Two
 * caches are stored as a string set of names plus one comma-joined string of values: recent pack
 * open times, and per-pack rewarded-ads counts. Both are read back by pairing the set's iteration
 * order with the tokens. Names passed to postEvent are kept encrypted in rewardPacks and checked
 * by hasReward.
 */
package app.billing

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import actions.EmptyAction
import app.ads2.AdsRouter
import app.settings.SettingsStore
import app.sync.PrefsLock
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.RalnoVik
import java.util.HashSet
import java.util.StringTokenizer
import java.util.concurrent.ConcurrentHashMap

object AppPrefs {

    // region Booleans

    @JvmField
    val firstRun          = BooleanPref(this, "first_run",           true)
    /**
     * The default is the clock when AppPrefs initialises. Because the getter writes back a result
     * equal to its default, the first read with nothing stored persists that time, and later runs
     * read it back instead of a fresh clock value.
     */
    @JvmField
    val firstRunTime      = LongPref   (this, "first_run_time",      System.currentTimeMillis())
    @JvmField
    val reviewShown       = BooleanPref(this, "is_review_showed",    false)
    @JvmField
    val lastShowTime      = LongPref   (this, "last_show_time",      0L)

    // endregion

    // region Ints

    @JvmField
    val notificationsShowCount = IntPref(this, "notifications_show_count", 0)
    @JvmField
    val premiumShowCounter = IntPref(this, "premium_show_counter", 1)
    @JvmField
    val premiumShowCount   = IntPref(this, "premium_show_count",   0)
    @JvmField
    val agreementShowCount = IntPref(this, "agreement_count_showed", 0)
    @JvmField
    val tutorialRun        = BooleanPref(this, "tutorial_run",     true)
    @JvmField
    val tutorialLevel      = IntPref(this, "tutorial_level",       0)

    // endregion

    // region Static config

    @JvmField
    val notificationDelays = arrayOf(
        72000000L, 72000000L, 72000000L,
        144000000L, 144000000L
    )

    // endregion

    // region Misc flags

    @JvmField
    val notificationRequested = BooleanPref(this, "notification_requested", false)
    @JvmField
    val easybeatClicked       = BooleanPref(this, "easybeat_is_clicked",    false)
    @JvmField
    val easybeatBannerShown   = BooleanPref(this, "easybeat_banner_is_showed", false)

    // endregion

    // region Effects flags

    @JvmField
    val effectsPanelTipShown      = BooleanPref(this, "effects_panel_tip_showed",  false)
    @JvmField
    val proTipShown               = BooleanPref(this, "pro_tip_showed",            false)
    @JvmField
    val fxTipShown                = BooleanPref(this, "fx_tip_showed",             false)
    @JvmField
    val projectsTipShown          = BooleanPref(this, "projects_tip_showed",       false)
    @JvmField
    val effectsHoldPressed        = BooleanPref(this, "effects_hold_button_pressed", false)
    @JvmField
    val effectsCircleDragged      = BooleanPref(this, "effects_circle_dragged",    false)
    @JvmField
    val effectsGroupClicked       = BooleanPref(this, "effects_group_clicked",     false)
    @JvmField
    val effectsPanelOpened        = BooleanPref(this, "effects_panel_opened",      false)
    @JvmField
    val effectsPanelClosed        = BooleanPref(this, "effects_panel_closed",      false)

    // endregion

    @JvmField
    val lock = PrefsLock()

    /** The name of the pack opened last (null before the first). */
    @JvmField
    val currentPackName = StringPref(this, "current_pack_name", null)
    @JvmField
    val menuOpenCount = IntPref(this, "menu_open_count", 0)
    @JvmField
    val menuAdsShown = IntPref(this, "menu_ads_shown", 0)

    // region Runtime caches / helpers

    private var prefs: SharedPreferences? = null

    private val threadLazy = lazy(EmptyAction<Any>(22))

    /**
     * Created on the first getHandler call. Every pref setter posts to it, so posted work runs in
     * posting order on the handler's thread.
     */
    private val handler = lazy(EmptyAction<Any>(23))

    /**
     * Maps a pack name to the millisecond time it was opened; stays null until getRecentPacks
     * first loads it.
     */
    private var recentPacks: ConcurrentHashMap<String, Long>? = null

    /**
     * Maps a pack name to its count; filled by loadAdsNumbers on the first getAdsNumber or
     * setAdsNumber call.
     */
    private var adsNumbers: ConcurrentHashMap<String, Int>? = null

    // endregion

    // region Booleans

    /* Pad flags */
    @JvmField
    val padLongPressed = BooleanPref(this, "pad_is_long_pressed", false)

    @JvmField
    val padEdited = BooleanPref(this, "pad_is_edited", false)

    @JvmField
    val vibrationEnabled = BooleanPref(this, "vibration_launchpad_enable", true)

    @JvmField
    val smartCleanEnabled = BooleanPref(this, "smart_clean_enable", true)

    @JvmField
    val settingsStore = SettingsStore(this)

    // endregion

    // region Static packs

    val openedPacks = StringSetPref(this, "opened_packs", HashSet())
    /**
     * Its default is openedPacks' set at the moment AppPrefs initialises.
     */
    val downloadedPacks = StringSetPref(this, "downloaded_packs", openedPacks.value)
    val rewardPacks = StringSetPref(this, "reward_packs", HashSet())
    val trackUnlocked = StringSetPref(this, "track_unlocked", HashSet())
    val lastRewardTime = LongPref(this, "last_reward_time", 0L)

    /**
     * The add runs later on the handler, so a hasReward call straight after may still return
     * false. addItem persists and emits only when the encrypted name is new.
     */
    fun postEvent(context: Context, name: String) {
        getHandler().post { rewardPacks.addItem(AppUtils.encrypt(context, name)) }
    }

    /**
     * Matches only if AppUtils.encrypt returns the same text for the same name as when postEvent
     * stored it.
     */
    fun hasReward(context: Context, name: String): Boolean {
        return rewardPacks.value.contains(AppUtils.encrypt(context, name))
    }

    /**
     * Loads the cache on first use and returns 0 for a pack with no stored count. The context is
     * used for decryption, while the preferences come from RalnoVik.appContext.
     */
    fun getAdsNumber(context: Context?, packName: String): Int {
        if (adsNumbers == null) {
            adsNumbers = loadAdsNumbers(context, getPreferences(RalnoVik.appContext))
        }
        val number = adsNumbers!![packName]
        if (number != null) {
            return number
        }
        return 0
    }

    /** Stores a paid pack's rewarded-ads count, encrypted like [loadAdsNumbers] reads it. */
    fun setAdsNumber(context: Context?, packName: String, count: Int) {
        val numbers = adsNumbers ?: loadAdsNumbers(context, getPreferences(RalnoVik.appContext)).also { adsNumbers = it }
        numbers[packName] = count
        // Read back pairs the set's iteration order with the values, so both follow one HashSet's order.
        val names = HashSet(numbers.keys)
        val values = names.joinToString(",") { numbers[it].toString() }
        getPreferences(RalnoVik.appContext).edit()
            .putStringSet("ads_numbers_keys", names)
            .putString("ads_numbers_values", AppUtils.encrypt(RalnoVik.appContext, values))
            .apply()
    }

    // endregion

    // region Helpers

    /* Lazy getters for runtime fields */
    @JvmStatic
    fun getHandler(): Handler = handler.value as Handler

    /**
     * The time since lastRewardTime must exceed 2,700,000 ms (45 minutes), unless
     * AdsRouter.shouldUseYandex() is true, which makes the threshold 0. For example, 30 minutes
     * after a reward this returns false on the first route and true on the second.
     */
    @JvmStatic
    fun canShowReward(): Boolean =
        System.currentTimeMillis() - lastRewardTime.value >
                2700_000L * (if (!AdsRouter.shouldUseYandex()) 1L else 0L)

    /**
     * Builds the cache once. Later calls return the same map, so stored keys changed outside
     * addRecentPack are not seen.
     */
    fun getRecentPacks(): ConcurrentHashMap<String, Long>? {
        if (recentPacks == null) {
            val preferences = getPreferences(RalnoVik.appContext)

            val packs = ConcurrentHashMap<String, Long>()

            val namesSet = preferences.getStringSet("recent_packs_names", null)
            if (namesSet != null) {
                val timesString = preferences.getString("recent_packs_times", null)
                // Each name in the set's iteration order takes one time token, matching how
                // addRecentPack joined them.
                val timesStringTokenizer = StringTokenizer(timesString, ",")

                for (name in namesSet) {
                    val time = timesStringTokenizer.nextToken()
                    packs[name] = time.toLong()
                }
            }

            recentPacks = packs
        }

        return recentPacks
    }

    // An opened pack goes to the recent list with the time it was opened
    fun addRecentPack(name: String) {
        // getRecentPacks always fills recentPacks before returning, so the result is non-null.
        val packs = getRecentPacks()!!
        packs[name] = System.currentTimeMillis()
        // The times are joined in the iteration order of this one snapshot set. For example, names
        // {A, B} opened at 5 and 9 store "5,9", which getRecentPacks pairs back in the same order.
        val names = HashSet(packs.keys)
        getPreferences(RalnoVik.appContext).edit()
            .putStringSet("recent_packs_names", names)
            .putString("recent_packs_times", names.joinToString(",") { packs[it].toString() })
            .apply()
    }

    /**
     * The first context supplied fixes the instance; later calls return it and ignore their
     * argument. The file name comes from the preferences string resource.
     */
    fun getPreferences(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                context.resources.getString(R.string.preferences),
                Context.MODE_PRIVATE
            )
        }

        return prefs!!
    }

    /**
     * First tries the encrypted format: keys come from the string set, and values are decrypted
     * from one comma-joined string and paired in set order. Any exception there (a null context or
     * values string, a decrypt failure, a bad number) leads to a second pass, which parses the
     * stored string as plain text into the same map.
     */
    private fun loadAdsNumbers(context: Context?, preferences: SharedPreferences): ConcurrentHashMap<String, Int> {
        val numbers = ConcurrentHashMap<String, Int>()

        try {
            val namesSet = preferences.getStringSet("ads_numbers_keys", null)

            if (namesSet != null) {
                val numbersString = preferences.getString("ads_numbers_values", null)
                val numbersStr = AppUtils.decrypt(context!!, numbersString!!)
                val numbersStringTokenizer = StringTokenizer(numbersStr, ",")

                for (name in namesSet) {
                    val number = numbersStringTokenizer.nextToken()
                    numbers[name] = number.toInt()
                }
            }
        } catch (e: Exception) {
            // Fall back to the values stored without encoding
            val namesSet = preferences.getStringSet("ads_numbers_keys", null)

            if (namesSet != null) {
                val numbersString = preferences.getString("ads_numbers_values", null)

                // If keys exist but there is no values string, the map stays empty.
                if (numbersString != null) {
                    val numbersStringTokenizer = StringTokenizer(numbersString, ",")

                    for (name in namesSet) {
                        val number = numbersStringTokenizer.nextToken()
                        numbers[name] = number.toInt()
                    }
                }
            }
        }

        return numbers
    }

    // endregion
}
