/*
 * Keeps the pack catalogue. Built-in Pack entries are registered into packSet at start, and
 * findPack looks packs up by name in the payload map of BasePackHandler. initSamples starts a
 * request with two PackCallback instances. parseStyles streams a JSON array into a fresh
 * ScopedStateMap, then puts the first ten packs in sorted order into the localized featured state.
 * It preloads sound banks for paid packs and adds each pack to the live map. loadPacks notifies
 * changeListeners only after loadPackBase returns.
 */
package app.billing

import android.content.Context
import android.os.Build
import android.util.JsonReader
import android.util.JsonToken
import androidx.datastore.preferences.protobuf.w0_2
import app.analytics.BasePackHandler
import app.analytics.NameSortComparator
import app.audio.RequestState
import app.pack.ScopedStateMap
import app.pack.AdStatus
import app.pack.Pack2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.Pack
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap

object PackCatalog : BasePackHandler(), RequestState {

    // region Static data

    @JvmStatic
    val defaultPack = Pack("Sahara", "Drill", 140, AdStatus.FREE)

    @JvmField val packs = arrayOf(
        Pack("Crystallized", "Future Bass", 128, AdStatus.PAID),
        Pack("Bomb", "Trap", 155, AdStatus.PAID),
        Pack("Horn", "Phonk", 128, AdStatus.PAID),
        Pack("Obscure", "EDM", 124, AdStatus.PAID),
        Pack("Pixel", "EDM", 128, AdStatus.PAID),
        Pack("Sublime", "SynthWave", 100, AdStatus.PAID),
        Pack("More", "Other", 140, AdStatus.AD),
        Pack("Sun Road", "Other", 124, AdStatus.PAID),
        Pack("Ambition", "Lo-Fi", 92, AdStatus.AD),
        Pack("Beta", "Tech House", 124, AdStatus.PAID),
        Pack("Innocence", "SynthWave", 80, AdStatus.AD),
        Pack("Escape", "Hip-Hop", 92, AdStatus.AD),
        Pack("Razor", "SynthWave", 100, AdStatus.PAID),
        Pack("The Future", "SynthWave", 87, AdStatus.AD),
        Pack("Disarm", "Hyper Pop", 180, AdStatus.AD),
        Pack("Halloween 2.0", "Trap", 140, AdStatus.AD),
        Pack("Aero", "SynthWave", 95, AdStatus.AD),
        Pack("Infinity 2.0", "SynthWave", 120, AdStatus.PAID),
        Pack("Fighter", "Trap", 120, AdStatus.AD)
    )

    @JvmField val extraPacks = arrayOf(
        Pack("Sneakers", "Hip-Hop", 110, AdStatus.AD),
        Pack("Tribe", "Trap", 145, AdStatus.AD),
        Pack("Sakura", "Other", 120, AdStatus.AD)
    )

    // endregion

    // region Runtime

    var packSet = ScopedStateMap()

    /**
     * defaultPack is registered too, besides being findPack's fallback.
     */
    init {
        storePack(defaultPack.name, defaultPack, packSet)
        packs.forEach { storePack(it.name, it, packSet) }
        extraPacks.forEach { storePack(it.name, it, packSet) }
    }

    @JvmField
    var loaded = false

    private var featuredTitle: String? = null
    private var sortedPacks: List<Pack2>? = null
    private var packValues: MutableList<Pack2>? = null
    private var packCount = 0

    // endregion

    // region Public lookup

    fun findPack(name: String?): Pack {
        // A null name, or one missing from payload, yields defaultPack; for example,
        // findPack("Nope") returns the Sahara pack.
        var found: Pack2 = defaultPack
        if (name != null) {
            val stored = (payload as ConcurrentHashMap<String, Pack2>)[name]
            if (stored != null) {
                found = stored
            }
        }
        return found as Pack
    }

    // endregion

    /** Told (notify(null)) each time the catalogue has been (re)loaded. */
    val changeListeners = app.pack.ChangeListener()

    /** Loads the catalogue saved by the last fetch (PackBase.json), then tells changeListeners. */
    fun loadPacks(context: Context) {
        loadPackBase(context)
        changeListeners.notify(null)
    }

    // region Streaming interface

    suspend fun initSamples(context: Context) {
        // loaded is set before the suspending request and cleared after it, so a call made while a
        // request is in flight returns at once instead of starting a second one.
        if (!loaded) {
            loaded = true
            requestPackList(
                context,
                w0_2.n(),
                PackCallback(context, 0),
                PackCallback(context, 1)
            )
            loaded = false
        }
    }

    @Throws(IOException::class)
    override fun parseStyles(context: Context, text: String): ScopedStateMap? {
        val live = payload as ConcurrentHashMap<String, Pack2>
        val replacement = ScopedStateMap()
        // The localized featured title is read once and then reused by later parses.
        if (featuredTitle == null) {
            featuredTitle = context.resources.getString(R.string.featured_styles)
        }

        val scope = replacement.scope
        replacement.getOrCreateState("Featured", scope, this)
        replacement.getOrCreateState(featuredTitle!!, scope, this)

        var streamError = false
        JsonReader(StringReader(text)).use { reader ->
            // Tolerate malformed JSON
            reader.isLenient = true
            // Any exception while reading is recorded to Crashlytics and makes the method return
            // null, so the caller never gets a half-filled map.
            try {
                reader.beginArray()
                var token = reader.peek()
                // readPackArray returns the next token, so the loop ends when it reports
                // END_ARRAY.
                while (token != JsonToken.END_ARRAY) {
                    token = readPackArray(context, reader, replacement)
                }
                reader.endArray()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                streamError = true
            }
        }

        if (streamError) return null

        if (featuredTitle != null) {
            // The sorted list is rebuilt only when the live map's size differs from the last sort.
            // For example, going from 22 packs to 23 triggers a resort, while swapping one pack
            // and keeping 22 reuses the old order.
            if (packCount != live.size) {
                val values = live.values.toMutableList()
                packValues = values
                sortedPacks = values.sortedWith(NameSortComparator(11))
                packCount = live.size
            }

            if (packValues != null) {
                // Put the first ten sorted packs at the top of the featured list
                for (i in 0 until 10) {
                    // Fewer than ten sorted packs end the method here with replacement; for
                    // example, with 7 packs, i = 7 returns.
                    if (i >= sortedPacks!!.size) return replacement

                    val title = featuredTitle!!
                    val pack = sortedPacks!![i]
                    val add = pack.name

                    // canAdd on the featured state decides, with this one flag, whether the pack
                    // is inserted, preloaded and added to live.
                    val contains = replacement.getOrCreateState(title, replacement, this).canAdd(add)
                    if (contains) {
                        val featured = replacement.getOrCreateState(title, replacement.scope, this)
                        val stack = featured.pending

                        if (!stack.contains(add)) {
                            // Places the name at its rank when the list is long enough; for
                            // example, rank 5 in a list of 3 names is appended at index 3.
                            if (i < stack.size) {
                                stack.add(i, add)
                            } else {
                                stack.add(add)
                            }

                            // onChange runs only when a name was actually inserted.
                            featured.onChange.run()
                        }
                    }

                    if (contains && pack is Pack) {
                        val paidState = pack.paidState
                        // Only PAID packs have their sound bank preloaded, from midFileLazy's
                        // value.
                        if (paidState.value == AdStatus.PAID) {
                            w0_2.i().preloadSoundBank(pack.midFileLazy.value)
                        }
                    }

                    if (contains) {
                        // Both branches add the pack only when its name is absent; the manual
                        // check covers devices below API 24.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            live.putIfAbsent(add, pack);
                        } else {
                            if (!live.containsKey(add)) {
                                live[add] = pack
                            }
                        }
                    }
                }
            }
        }

        return replacement
    }

    // endregion
}
