package app.billing

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import app.actions.EmptyAction
import app.ads2.AdsRouter
import app.settings.SettingsStore
import app.sync.PrefsLock
import com.facebook.n_2
import com.calnebex.ralnovik.R
import com.calnebex.core.CalnebexActivity
import java.util.HashSet
import java.util.StringTokenizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide preference registry. Each field reads its key lazily on first access.
 */
object AppPrefs {

    // region Booleans

    @JvmField
    val firstRun          = BooleanPref(this, "first_run",           true)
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

    // region Runtime caches / helpers

    private var prefs: SharedPreferences? = null

    private val threadLazy = lazy(EmptyAction(22))

    private val handler = lazy(EmptyAction(23))

    private var recentPacks: ConcurrentHashMap<String, Long>? = null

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
     * Its default is read from opened_packs during initialisation. It is the very set openedPacks
     * holds at that moment, not a copy.
     */
    val downloadedPacks = StringSetPref(this, "downloaded_packs", openedPacks.getValue())
    val rewardPacks = StringSetPref(this, "reward_packs", HashSet())
    val trackUnlocked = StringSetPref(this, "track_unlocked", HashSet())
    val lastRewardTime = LongPref(this, "last_reward_time", 0L)

    fun postEvent(context: Context, name: String) {
        getHandler().post(n_2(context, name, 1))
    }

    fun hasReward(context: Context, name: String): Boolean {
        // Reward names are stored encrypted, so the name is encrypted before the lookup.
        return rewardPacks.getValue().contains(PrefsCipher.encrypt(context, name))
    }

    fun getAdsNumber(context: Context?, packName: String): Int {
        // Loaded once and cached, so later changes in preferences are not re-read. A pack with no
        // entry counts as 0.
        if (adsNumbers == null) {
            adsNumbers = loadAdsNumbers(context, getPreferences(CalnebexActivity.r!!))
        }
        val number = adsNumbers!![packName]
        if (number != null) {
            return number
        }
        return 0
    }

    // endregion

    // region Helpers

    /* Lazy getters for runtime fields */
    @JvmStatic
    fun getHandler(): Handler = handler.value as Handler

    @JvmStatic
    fun canShowReward(): Boolean =
        System.currentTimeMillis() - lastRewardTime.getValue() >
                /**
                 * The cooldown is 2,700,000 ms (45 minutes) since the last reward. When
                 * shouldUseYandex() is true the multiplier is 0, so any elapsed time above zero
                 * passes.
                 */
                2700_000L * (if (!AdsRouter.shouldUseYandex()) 1L else 0L)

    fun getRecentPacks(): ConcurrentHashMap<String, Long>? {
        if (recentPacks == null) {
            val preferences = getPreferences(CalnebexActivity.r!!)

            val packs = ConcurrentHashMap<String, Long>()

            // Names pair with comma-separated times in iteration order. A missing times string or
            // too few tokens throws here, since nothing is caught.
            val namesSet = preferences.getStringSet("recent_packs_names", null)
            if (namesSet != null) {
                val timesString = preferences.getString("recent_packs_times", null)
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

    fun getPreferences(context: Context): SharedPreferences {
        // Built once from the first context; later contexts are ignored. The file name comes from
        // a string resource.
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                context.resources.getString(R.string.preferences),
                Context.MODE_PRIVATE
            )
        }

        return prefs!!
    }

    private fun loadAdsNumbers(context: Context?, preferences: SharedPreferences): ConcurrentHashMap<String, Int> {
        val numbers = ConcurrentHashMap<String, Int>()

        // Values are normally stored encrypted. Any failure here, including a null context or
        // absent values, falls through to the plain reading below.
        try {
            val namesSet = preferences.getStringSet("ads_numbers_keys", null)

            if (namesSet != null) {
                val numbersString = preferences.getString("ads_numbers_values", null)
                val numbersStr = PrefsCipher.decrypt(context!!, numbersString!!)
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

                if (numbersString != null) {
                    val numbersStringTokenizer = StringTokenizer(numbersString, ",")

                    // Failures in this fallback are not caught and reach the caller.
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
