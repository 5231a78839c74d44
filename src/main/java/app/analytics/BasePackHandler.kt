/*
 * Builds a pack catalogue from PackBase.json in the app's files directory. A subclass's
 * parseStyles turns the file text into a ScopedStateMap. readPackArray reads one style object from
 * JSON and hands each parsed Pack to storePack. storePack enqueues the pack name under the style
 * in both the map's state and its scope's state, and keeps the first Pack seen per name in the
 * payload map. loadPackBase installs the parsed map as PackCatalog.packSet, carrying the old
 * listener over, or deletes the file when parsing returns null.
 */
package app.analytics

import android.content.Context
import android.os.Build
import android.util.JsonReader
import android.util.JsonToken
import androidx.datastore.preferences.protobuf.w0_2
import app.billing.PackCatalog
import app.pack.ScopedStateMap
import app.pack.AdStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calnebex.ralnovik.RalnoVik
import com.calnebex.ralnovik.ext.Pack
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Base of the pack catalogue (kind 4): payload is a ConcurrentHashMap of packs keyed by name.
 */
abstract class BasePackHandler {

    /**
     * Only kind 3 changes toString; the no-arg constructor sets kind 4.
     */
    @JvmField
    val kind: Int

    /**
     * The pack methods cast this to ConcurrentHashMap<String, Pack>, which only the no-arg
     * constructor supplies.
     */
    @JvmField
    var payload: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor() {
        kind = 4
        payload = ConcurrentHashMap<String, Pack>()
    }

    @Throws(IOException::class)
    abstract fun parseStyles(context: Context, name: String): ScopedStateMap?

    fun storePack(styleName: String, pack: Pack, styles: ScopedStateMap) {
        // changed becomes true only when the style state accepts the name. Only then is the name
        // also enqueued in the scope state, and the preload and map insert below run.
        var changed = false
        val uniqueStyle = styles.getOrCreateState(styleName, styles, this)
        val packName = pack.name
        if (uniqueStyle.enqueue(packName)) {
            styles.getOrCreateState(styleName, styles.scope, this)
                .enqueue(packName)
            changed = true
        }
        if (changed && pack.paidState.value == AdStatus.PAID) {
            RalnoVik.appContext
            // When the name is already in payload, the stored Pack is preferred over the argument
            // for the preload.
            w0_2.i().preloadSoundBank(((payload as ConcurrentHashMap<String, Pack>)[packName] ?: pack).midFileLazy.value)
        }
        if (changed) {
            @Suppress("UNCHECKED_CAST")
            val packMap = payload as ConcurrentHashMap<String, Pack>
            // Both branches keep an existing entry under the name instead of replacing it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packMap.putIfAbsent(packName, pack)
            } else {
                if (!packMap.containsKey(packName)) {
                    packMap[packName] = pack
                }
            }
        }
    }

    @Throws(IOException::class)
    fun readPackArray(context: Context, reader: JsonReader, styles: ScopedStateMap): JsonToken {
        reader.beginObject()
        var packToken: JsonToken

        reader.nextName()
        val styleName = reader.nextString()
        val uniqueStyle = styles.getOrCreateState(styleName, styles, this)
        // If the second field is not "span", its name has already been consumed and serves as the
        // key of the pack array.
        if (reader.nextName() == "span") {
            styles.getOrCreateState(styleName, styles.scope, this).limit = reader.nextInt()
            reader.nextName()
        }
        reader.beginArray()
        packToken = reader.peek()
        while (packToken != JsonToken.END_ARRAY) {
            reader.beginObject()
            // A malformed pack, such as a wrong value type or an unknown AdStatus name, is
            // recorded to Crashlytics and its remaining fields are skipped, which keeps the reader
            // aligned for endObject.
            val pack: Pack? = try {
                reader.nextName()
                val fileName = reader.nextString()
                reader.nextName()
                val srcID = reader.nextInt()
                reader.nextName()
                val statusStr = reader.nextString()
                val status = AdStatus.valueOf(statusStr)
                Pack(fileName, styleName, srcID, status)
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                null
            }
            if (pack != null) {
                pack.updatePurchaseState(context)
                storePack(styleName, pack, styles)
                packToken = reader.peek()
                if (JsonToken.NAME == packToken) {
                    reader.nextName()
                    // A date that fails to parse is recorded to Crashlytics and leaves the stored
                    // Pack's date unchanged.
                    try {
                        ((payload as ConcurrentHashMap<String, Pack>)[pack.name] ?: pack).date = SimpleDateFormat("dd.MM.yy", Locale.ENGLISH)
                            .parse(reader.nextString())
                    } catch (ex: ParseException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }
            } else {
                while (reader.hasNext()) {
                    reader.skipValue()
                }
            }
            reader.endObject()
            packToken = reader.peek()
        }
        reader.endArray()
        reader.endObject()
        packToken = reader.peek()
        return packToken
    }

    @Synchronized
    fun loadPackBase(context: Context) {
        val packBaseFile = File(context.filesDir, "PackBase.json")
        val content: String?
        if (packBaseFile.exists()) {
            content = FileReader(packBaseFile)
                .use { it.readText() }
        } else {
            content = null
        }
        val text = content
            ?.takeIf { it.isNotEmpty() }
        if (text != null) {
            val set = parseStyles(context, text)
            if (set == null) {
                packBaseFile.delete()
            } else {
                // The new map takes over the current listener before replacing packSet, and that
                // listener then runs once.
                set.adoptListener(PackCatalog.packSet.listener)
                PackCatalog.packSet = set
                set.listener.run()
            }
        }
    }

    override fun toString(): String {
        // Kind 3 prints the payload inside "{ID3Tag. values: … }"; every other kind falls back to
        // the default toString.
        return when (kind) {
            3 -> {
                StringBuffer("{ID3Tag. ").append("values: " + payload).append(" }").toString()
            }

            else -> {
                super.toString()
            }
        }
    }
}
